// Stand-in for ActiveObjects' name case of UnderscoreFieldNameConverter.
package net.java.ao.schema;

/**
 * Only UPPER is here; ActiveObjects also has LOWER.
 */
public enum Case {
    UPPER
}
