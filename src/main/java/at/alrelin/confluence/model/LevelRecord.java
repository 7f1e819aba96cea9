/*
 * Lets global settings and GitLab configurations each report a GLOBAL or PERSONAL level.
 */
package at.alrelin.confluence.model;

public interface LevelRecord {


    GitLabConfiguration.Level getLevel();
}
