// Stand-in for Atlassian User's User: the supertype of Confluence users.
package com.atlassian.user;

public interface User {
}
