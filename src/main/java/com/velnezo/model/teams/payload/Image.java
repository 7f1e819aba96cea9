/*
 * Represents an image element by url and alternative text, with type fixed to Image. Field
 * visibility ANY lets Jackson read the private fields directly, and setterVisibility NONE keeps
 * setters out of detection.
 */
package com.velnezo.model.teams.payload;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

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
public class Image extends AbstractBodyItem{
    private String url;
    /**
     * The builder supplies an empty altText when none is given.
     */
    @Builder.Default
    private String altText = "";

    /**
     * Assigns only url; altText is not set by this constructor.
     */
    public Image(String url) {
        this.url = url;
    }

    @Override
    public String getType() {
        return "Image";
    }
}
