/*
 * Gives an entity a readable and replaceable list of source keys.
 */
package com.velnezo.model;

import java.util.List;

public interface SourcePluginEntity {
  List<String> getSourceKeys();

  void setSourceKeys(List<String> sourceKeys);
}
