/*
 * An Adaptive Card with fixed type, default version and schema url, fallback text, and body and
 * action lists that start empty. Built from a title, it uses that title as the fallback text.
 */
package com.velnezo.model.teams.payload;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Adaptive Card, the content of an {@link Attachment}
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class MicrosoftTeamsActiveCardMessage {
    private final String type = "AdaptiveCard";
    private String version = "1.4";
    /**
     * "$schema" is not a Java identifier, so the JSON name is set here.
     */
    @JsonProperty("$schema")
    private String schema = "http://adaptivecards.io/schemas/adaptive-card.json";
    private String fallbackText;
    private List<AbstractBodyItem> body = new ArrayList<>();
    private List<AbstractAction> actions = new ArrayList<>();

    /**
     * Only the fallback text is set, so body and actions are filled afterwards.
     */
    public MicrosoftTeamsActiveCardMessage(String title) {
        this.fallbackText = title;
    }
}
