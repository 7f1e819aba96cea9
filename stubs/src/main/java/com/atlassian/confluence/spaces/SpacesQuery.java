// Stand-in for Confluence's SpacesQuery: which spaces SpaceManager.getAllSpaces answers.
package com.atlassian.confluence.spaces;

import java.util.LinkedHashSet;
import java.util.Set;

import lombok.Getter;

@Getter
public class SpacesQuery {

    private final Set<String> spaceKeys;

    private SpacesQuery(Set<String> spaceKeys) {
        this.spaceKeys = spaceKeys;
    }

    public static Builder newQuery() {
        return new Builder();
    }

    public static class Builder {

        private final Set<String> spaceKeys = new LinkedHashSet<>();

        public Builder withSpaceKeys(Iterable<String> spaceKeys) {
            spaceKeys.forEach(this.spaceKeys::add);
            return this;
        }

        public SpacesQuery build() {
            return new SpacesQuery(spaceKeys);
        }
    }
}
