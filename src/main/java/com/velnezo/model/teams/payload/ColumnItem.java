/*
 * Describes one element inside a column; it is a text block by default, but its type, url and
 * altText fields let it stand for other element kinds. Builder-made instances start left-aligned
 * and visible, and the JSON names for subtle and visible become isSubtle and isVisible.
 */
package com.velnezo.model.teams.payload;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.springframework.util.StringUtils;

@Getter
@Setter
@ToString(callSuper = true)
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonAutoDetect(
        fieldVisibility = Visibility.ANY,
        getterVisibility = Visibility.DEFAULT,
        isGetterVisibility = Visibility.NONE,
        setterVisibility = Visibility.NONE
)
public class ColumnItem extends AbstractBodyItem {
    @Builder.Default
    private String horizontalAlignment = "Left";
    private String text;
    @JsonProperty("isSubtle")
    private Boolean subtle;
    private String spacing;
    private String size;
    private String color;
    private String weight;
    private String width;
    private boolean wrap;
    private String id;
    /**
     * Lombok generates isVisible for this primitive, and isGetterVisibility NONE hides that from
     * Jackson, so the field itself is written, under the name isVisible.
     */
    @Builder.Default
    @JsonProperty("isVisible")
    private boolean visible = true;
    private String type;
    private String url;
    private String altText;

    /**
     * Sets only text; every other field keeps what the no-arg constructor leaves.
     */
    public ColumnItem(String text) {
        this();
        this.text = text;
    }

    @Override
    public String getType() {
        // StringUtils.isEmpty treats both null and "" as empty, so an unset or blank type is
        // written as TextBlock, while a type of "Image" is returned unchanged.
        return StringUtils.isEmpty(type) ? "TextBlock" : type;
    }
}
