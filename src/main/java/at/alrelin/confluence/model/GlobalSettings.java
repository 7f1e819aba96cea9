/*
 * Holds the global settings: a request timeout, allowed and forbidden space-key lists, an
 * autoconversion switch, and per-macro settings. Validation checks admin permission on save and
 * get, and checks the space lists on save. isAllowedSpace combines the two lists into one yes/no
 * decision for a space key. getLevel is fixed at GLOBAL, so the record meets the LevelRecord
 * contract it shares with GitLab configurations.
 */
package at.alrelin.confluence.model;

import at.alrelin.confluence.ao.converters.GlobalSettingsConverter;
import at.alrelin.confluence.validation.AdminPermissionConstraint;
import at.alrelin.confluence.validation.SpacesConstraint;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velnezo.v2.ao.Persistence;
import com.velnezo.v2.model.IdModel;
import com.velnezo.v2.validation.ValidationGroups;

import jakarta.validation.constraints.Positive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Data;
import lombok.SneakyThrows;
import lombok.experimental.FieldDefaults;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect
@AdminPermissionConstraint(groups = {ValidationGroups.Save.class, ValidationGroups.Get.class})
@SpacesConstraint(groups = {ValidationGroups.Save.class})
@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
@Persistence(entityType = GlobalSettings.TYPE, converter = GlobalSettingsConverter.class)
public class GlobalSettings implements IdModel, Cloneable, LevelRecord {
    public static final String TYPE = "GLOBAL_SETTINGS";

    public static final int DEFAULT_TIMEOUT_IN_SECONDS = 30;

    Integer id;

    // The @Positive constraint rejects zero and negative values when validation runs.
    @Positive
    int requestTimeout = DEFAULT_TIMEOUT_IN_SECONDS;

    List<String> allowedSpaces = new ArrayList<>();
    List<String> forbiddenSpaces = new ArrayList<>();

    boolean autoconversionEnabled = true;
    /**
     * Map for specific plugin settings, keyed by macro and then by setting name.
     */
    Map<String, Map<String, String>> macroSettings = new HashMap<>();

    // A blank key is always allowed. A non-empty allow list admits only the keys it contains, and
    // then the forbidden list rejects any key it contains, so a key on both lists is refused. A
    // null or empty list restricts nothing. Example: allowed [A, B] and forbidden [B] give A true,
    // B false and C false.
    public boolean isAllowedSpace(String spaceKey) {
        if (StringUtils.isBlank(spaceKey)) {
            return true;
        }

        if (CollectionUtils.isNotEmpty(allowedSpaces) && !allowedSpaces.contains(spaceKey)) {
            return false;
        }

        // This is true when forbiddenSpaces is null or empty, or does not contain the key.
        return !CollectionUtils.isNotEmpty(forbiddenSpaces) || !forbiddenSpaces.contains(spaceKey);
    }

    @Override
    @SneakyThrows
    public GlobalSettings clone() {
        // super.clone shares the list objects, so each list is copied next, and a null list
        // becomes an empty one in the copy.
        GlobalSettings cloned = (GlobalSettings) super.clone();
        cloned.allowedSpaces = new ArrayList<>(allowedSpaces == null ? Collections.emptyList() : allowedSpaces);
        cloned.forbiddenSpaces = new ArrayList<>(forbiddenSpaces == null ? Collections.emptyList() : forbiddenSpaces);
        return cloned;
    }

    @Override
    public GitLabConfiguration.Level getLevel() {
        return GitLabConfiguration.Level.GLOBAL;
    }
}
