/*
 * Records one audited event as a Lombok bean that Jackson reads and writes, holding its tag, event
 * type, target details, configuration and error text. Equality and hash code use only the id,
 * which getKey also exposes.
 */
package com.velnezo.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.velnezo.ao.entity.PluginEntity;
import com.velnezo.util.JsonDateSerializer;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@Builder(toBuilder = true)
@AllArgsConstructor
@NoArgsConstructor
@ToString
@EqualsAndHashCode(of = "id", doNotUseGetters = true)
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageAudit implements PluginEntity {
  private Integer id;
  @JsonSerialize(using = JsonDateSerializer.class)
  @JsonProperty("createdAt")
  private Date lastModified;
  private String tag;
  private String eventType;
  @Builder.Default
  private Map<String, Serializable> targetDetails = new LinkedHashMap<>();
  private Configuration configuration;
  private String error;

  @Override
  public String getKey() {
    // A null id becomes the text "null".
    return String.valueOf(id);
  }

  /**
   * Stores the first ten stack frames of the exception as the error text.
   */
  public void setException(Exception e) {
    // Keeps only frame text, not the exception type or message: three frames give three lines, and
    // no frames give an empty string.
    String error = Stream.of(e.getStackTrace())
        .limit(10)
        .map(StackTraceElement::toString)
        .collect(Collectors.joining("\n"));
    this.setError(error);
  }

  @Data
  @AllArgsConstructor
  @NoArgsConstructor
  @ToString
  @EqualsAndHashCode(of = "id")
  @JsonAutoDetect
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Configuration {
    private Integer id;
    private String name;
    private String url;
  }
}
