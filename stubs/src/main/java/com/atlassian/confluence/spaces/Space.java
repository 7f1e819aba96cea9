// Stand-in for Confluence's Space: a space's key and name.
package com.atlassian.confluence.spaces;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class Space {

    private String key;
    private String name;
}
