/*
 * Holds one GitLab connection record: server URL, API key, host type, owner user key, title, an
 * enabled flag, and whether the record is global or personal. Annotations bind it to a persistence
 * converter and to Jackson mapping that ignores unknown properties. Bean validation runs a level
 * permission check in both the save and get groups, and requires the API key, the level, the host
 * type and a non-empty, well-formed server URL. Lombok generates the accessors, except
 * getServerUrl, which is hand-written to normalise the stored URL.
 */
package at.alrelin.confluence.model;

import at.alrelin.confluence.ao.converters.GitLabConfigurationConverter;
import at.alrelin.confluence.beans.GitlabConnection;
import at.alrelin.confluence.validation.LevelPermissionConstraint;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velnezo.model.ConfigurationLevel;
import com.velnezo.v2.ao.Persistence;
import com.velnezo.v2.model.IdModel;
import com.velnezo.v2.validation.ValidationGroups;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.URL;

@Persistence(entityType = GitLabConfiguration.TYPE, converter = GitLabConfigurationConverter.class)
@JsonIgnoreProperties(ignoreUnknown = true)
@LevelPermissionConstraint(groups = {ValidationGroups.Save.class, ValidationGroups.Get.class})
@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
@EqualsAndHashCode(exclude = {"title", "enabled", "level", "userKey", "apiKey", "serverUrl", "hostType"})
@ToString(callSuper = true)
@JsonAutoDetect
public class GitLabConfiguration implements IdModel, Cloneable, LevelRecord {
    public static final String TYPE = "GITLAB_CONFIGURATION";

    public static final String ALL_SPACES = "05f11044-da77-41a8-ac66-a9388ffd0925";

    public GitLabConfiguration() {}

    // Only this field takes part in equals and hashCode, because every other field is excluded, so
    // two records with the same id are equal whatever else they hold.
    Integer id;

    String title = "GitLab Connection";
    boolean enabled = true;

    @NotNull
    Level level = Level.GLOBAL;

    String userKey;
    @NotNull
    String apiKey;

    @NotEmpty
    @URL
    String serverUrl;

    @NotNull
    GitlabConnection.HostType hostType = GitlabConnection.HostType.SERVER;

    public String getServerUrl() {
        // A blank value is returned as is, so null stays null. Otherwise the value is trimmed and
        // one trailing slash is removed: " x/ " gives "x", but "x//" gives "x/", because
        // replaceAll does not rescan its own output.
        return StringUtils.isBlank(serverUrl) ? serverUrl : serverUrl.trim().replaceAll("/$", "");
    }

    public enum Level implements ConfigurationLevel {
        GLOBAL,
        PERSONAL;
    }

    @Override
    @SneakyThrows
    public GitLabConfiguration clone() {
        // Object.clone copies each field reference as it is; @SneakyThrows hides
        // CloneNotSupportedException, which cannot occur because the class implements Cloneable.
        return (GitLabConfiguration) super.clone();
    }
}
