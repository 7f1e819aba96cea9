package com.velnezo.component;

import com.velnezo.ao.entity.PluginEntity;
import com.velnezo.model.DestinationValidatorHolder;
import com.velnezo.model.LevelPluginEntity;
import com.velnezo.model.User;
import com.velnezo.service.DestinationValidator;

/**
 * Permission and level checks, keyed either by source key or by a source object from
 * getSourceByKey.
 */
public interface ValidationHelper extends DestinationValidatorHolder {

  User getCurrentUser();

  boolean isGlobalAdmin(User user);

  void validateLevel(PluginEntity entity);

  String getGlobalKey();

  /**
   * Case-insensitive match against the global key. A null sourceKey gives false, but a null global
   * key throws NullPointerException.
   */
  default boolean isGlobalSourceKey(String sourceKey) {
    return getGlobalKey().equalsIgnoreCase(sourceKey);
  }

  Object getSourceByKey(String sourceKey);

  /**
   * @return true, if provided user is source admin, otherwise false
   */
  boolean isSourceAdmin(Object source, User user);

  <T extends LevelPluginEntity> boolean isPersonalLevel(T levelPluginEntity);

  /**
   * Checks owner of level.
   *
   * @return true, if provided user is the owner of level, otherwise false
   */
  <T extends LevelPluginEntity> boolean isOwner(T levelPluginEntity, User user);

  /**
   * Takes the source object, unlike isGlobalSourceKey, which compares the key string.
   */
  boolean isGlobalLevel(Object source);

  /**
   * @return true, if provided level is in provided source, otherwise false
   */
  <T extends LevelPluginEntity> boolean isSourceLevel(T levelPluginEntity, String sourceKey);

  /**
   * Validator for destinations, separate from the per-source permission checks below.
   */
  DestinationValidator getDestinationValidator();

  /**
   * @return true, if provided user has read permissions for the source, otherwise false
   */
  boolean hasReadPermissions(Object source, User user);

  /**
   * Throws an exception if current user doesn't have read permissions for the source
   */
  void checkReadPermissions(Object source);

  /**
   * Throws an exception if current user doesn't have write permissions for the source
   */
  void checkWritePermissions(Object source);

  /**
   * Throws an exception if current user doesn't have delete permissions for the source
   */
  void checkDeletePermissions(Object source);

  /**
   * Checks if provided user has delete permissions for provided key
   */
  boolean hasSourceDeletePermissions(String sourceKey, User user);

  /**
   * Checks if provided user has write permissions for provided key
   */
  boolean hasSourceWritePermissions(String sourceKey, User user);

  /**
   * Checks if provided user has read permissions for provided key
   */
  boolean hasSourceReadPermissions(String sourceKey, User user);
}
