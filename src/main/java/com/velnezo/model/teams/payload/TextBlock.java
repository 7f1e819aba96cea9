/*
 * Represents a standalone text element of type TextBlock; its JSON writes the subtle flag under
 * the name isSubtle.
 */
package com.velnezo.model.teams.payload;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonAutoDetect(
        fieldVisibility = Visibility.ANY,
        getterVisibility = Visibility.DEFAULT,
        isGetterVisibility = Visibility.NONE,
        setterVisibility = Visibility.NONE
)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TextBlock extends AbstractBodyItem {
    private String text;
    private String size = "Medium"; //Small, Default, Medium, Large, ExtraLarge
    @JsonProperty("isSubtle")
    private boolean subtle = true;
    private String weight;
    /**
     * Lombok makes isWrap for this primitive; with isGetterVisibility NONE, Jackson writes the
     * field itself as wrap.
     */
    private boolean wrap;

    /**
     * Field initializers run before this body, so the result has size Medium and subtle true.
     */
    public TextBlock(String text) {
        this.text = text;
    }

    @Override
    public String getType() {
        return "TextBlock";
    }
}
