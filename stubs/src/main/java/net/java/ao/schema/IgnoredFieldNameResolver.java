// Stand-in for ActiveObjects' IgnoredFieldNameResolver: only passed to UnderscoreFieldNameConverter.
package net.java.ao.schema;

public class IgnoredFieldNameResolver implements FieldNameResolver {
}
