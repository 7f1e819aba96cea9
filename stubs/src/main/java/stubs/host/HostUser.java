// Stand-in for a Confluence user: one entry of the host's users file.
package stubs.host;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserProfile;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class HostUser implements ConfluenceUser, UserProfile {

    private final UserKey key;
    private final String name;
    private final String fullName;
    private final String email;
    private final List<String> groups;
    private final boolean admin;

    @JsonCreator
    public HostUser(@JsonProperty("key") String key,
                    @JsonProperty("name") String name,
                    @JsonProperty("fullName") String fullName,
                    @JsonProperty("email") String email,
                    @JsonProperty("groups") List<String> groups,
                    @JsonProperty("admin") boolean admin) {
        this.key = new UserKey(key);
        this.name = name;
        this.fullName = fullName;
        this.email = email;
        this.groups = groups;
        this.admin = admin;
    }

    @Override
    public String getUsername() {
        return name;
    }
}
