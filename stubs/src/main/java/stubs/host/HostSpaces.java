// Stand-in for Confluence's SpaceManager: answers from the host's spaces file.
package stubs.host;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpacesQuery;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

public class HostSpaces implements SpaceManager {

    private final List<Space> spaces;

    @SneakyThrows
    public HostSpaces() {
        spaces = new ObjectMapper().readValue(HostSpaces.class.getResource("/host-spaces.json"),
                new TypeReference<List<Space>>() {
                });
    }

    @Override
    public List<Space> getAllSpaces(SpacesQuery query) {
        // Only the query's space keys filter here; unlike Confluence, its other criteria, such as
        // user permission or space type, are ignored.
        if (query.getSpaceKeys().isEmpty()) {
            return spaces;
        }
        return spaces.stream().filter(space -> query.getSpaceKeys().contains(space.getKey())).collect(Collectors.toList());
    }
}
