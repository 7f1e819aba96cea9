// Stand-in for ActiveObjects' RelationalFieldNameResolver: only passed to UnderscoreFieldNameConverter.
package net.java.ao.schema;

public class RelationalFieldNameResolver implements FieldNameResolver {
}
