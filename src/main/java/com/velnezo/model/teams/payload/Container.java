/*
 * Groups any body elements, including nested containers, under an optional id with spacing, style
 * and bleed settings. Its type is fixed to Container.
 */
package com.velnezo.model.teams.payload;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString(callSuper = true)
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class Container extends AbstractBodyItem {
    /**
     * Typed as the base class so that any element kind can be nested; the builder starts it as an
     * empty list when it is not set.
     */
    @Builder.Default
    private List<AbstractBodyItem> items = new ArrayList<>();
    private String spacing;
    private String style;
    private boolean bleed;
    private String id;
    /**
     * Visible unless the builder or setVisible says otherwise; it is written to JSON as isVisible.
     */
    @Builder.Default
    @JsonProperty("isVisible")
    private boolean visible = true;

    @Override
    public String getType() {
        return "Container";
    }
}
