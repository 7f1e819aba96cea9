// Stand-in for Confluence's PermissionManager, UserAccessor and SAL's UserManager: answers from the host's users file.
package stubs.host;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.user.User;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import lombok.SneakyThrows;

public class HostUsers implements PermissionManager, UserAccessor, UserManager {

    private final List<HostUser> users;

    private HostUsers(List<HostUser> users) {
        this.users = users;
    }

    @SneakyThrows
    public static HostUsers load() {
        return new HostUsers(new ObjectMapper().readValue(HostUsers.class.getResource("/host-users.json"),
                new TypeReference<List<HostUser>>() {
                }));
    }

    public HostUser byName(String name) {
        return users.stream().filter(user -> user.getName().equals(name)).findFirst().orElse(null);
    }

    public HostUser byKey(String key) {
        return users.stream().filter(user -> user.getKey().getStringValue().equals(key)).findFirst().orElse(null);
    }

    @Override
    public boolean isConfluenceAdministrator(User user) {
        // Both administrator checks follow the single admin flag, whereas Confluence grants
        // Confluence and system administration separately.
        return user instanceof HostUser && ((HostUser) user).isAdmin();
    }

    @Override
    public boolean isSystemAdministrator(User user) {
        return user instanceof HostUser && ((HostUser) user).isAdmin();
    }

    @Override
    public List<String> getGroupNames(User user) {
        // A user not loaded from the users file fails this cast, unlike Confluence, which accepts
        // any user.
        return ((HostUser) user).getGroups();
    }

    @Override
    public UserKey getRemoteUserKey() {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        return user == null ? null : user.getKey();
    }

    @Override
    public boolean isSystemAdmin(UserKey userKey) {
        HostUser user = byKey(userKey.getStringValue());
        return user != null && user.isAdmin();
    }

    @Override
    public HostUser getUserProfile(UserKey userKey) {
        return byKey(userKey.getStringValue());
    }
}
