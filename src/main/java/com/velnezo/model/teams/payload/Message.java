/*
 * Teams webhook payload with a fixed type "message" and a list of attachments. The constructor
 * starts it with one attachment, and the no-argument constructor leaves the list empty.
 */
package com.velnezo.model.teams.payload;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Teams webhook message with one Adaptive Card attachment
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class Message {
    /**
     * This is final and initialized, so there is no setter and every message has this type.
     */
    private final String type = "message";
    private List<Attachment> attachments = new ArrayList<>();

    public Message(Attachment attachment) {
        attachments.add(attachment);
    }
}
