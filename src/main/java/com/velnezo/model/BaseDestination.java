package com.velnezo.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Webhook destination: either the url itself ({@code useUrl}) or the id of a managed url configuration
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseDestination {
    private Integer urlId;
    private boolean useUrl;
    private String url;
}
