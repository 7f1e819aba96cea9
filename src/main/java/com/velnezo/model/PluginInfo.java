/*
 * Carries a plugin's key, name, summary and links for JSON exchange, ignoring unknown properties
 * when read.
 */
package com.velnezo.model;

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
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
@AllArgsConstructor
@NoArgsConstructor
public class PluginInfo {
  private String pluginKey;
  private String name;
  private String summary;
  private String url;
  private String logoUrl;

  /**
   * Sets only the key and leaves every other field null.
   */
  public PluginInfo(String pluginKey) {
    this.pluginKey = pluginKey;
  }
}
