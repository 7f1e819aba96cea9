// Stand-in for Confluence's SpaceManager: looks up spaces.
package com.atlassian.confluence.spaces;

import java.util.List;

public interface SpaceManager {

    List<Space> getAllSpaces(SpacesQuery query);
}
