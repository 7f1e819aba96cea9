// Stand-in for ActiveObjects' IsAFieldNameResolver: only passed to UnderscoreFieldNameConverter.
package net.java.ao.schema;

public class IsAFieldNameResolver implements FieldNameResolver {
}
