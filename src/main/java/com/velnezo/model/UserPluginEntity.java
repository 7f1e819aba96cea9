/*
 * Contract for entities that hold their users both as keys and as User objects.
 */
package com.velnezo.model;

import java.util.List;

public interface UserPluginEntity {

	List<String> getUserKeys();

	void setUserKeys(List<String> userKeys);

	List<User> getUsers();

	void setUsers(List<User> users);
}
