/*
 * One Teams message attachment: a fixed Adaptive Card content type and the card itself.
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
@ToString
@NoArgsConstructor
@AllArgsConstructor
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class Attachment {
    /**
     * Lombok's setter and all-args constructor skip an initialized final field, so the constructor
     * takes only content.
     */
    private final String contentType = "application/vnd.microsoft.card.adaptive";
    private MicrosoftTeamsActiveCardMessage content;
}
