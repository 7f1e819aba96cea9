/*
 * A card action that opens a url. It carries a title and url, and its type is always
 * "Action.OpenUrl".
 */
package com.velnezo.model.teams.payload;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class OpenUrlAction extends AbstractAction {
    private String title;
    private String url;

    /**
     * Jackson serializes this getter, so every action of this class is written with this constant
     * type and no field stores it.
     */
    @Override
    public String getType() {
        return "Action.OpenUrl";
    }
}
