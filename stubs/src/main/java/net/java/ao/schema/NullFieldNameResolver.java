// Stand-in for ActiveObjects' NullFieldNameResolver: only passed to UnderscoreFieldNameConverter.
package net.java.ao.schema;

public class NullFieldNameResolver implements FieldNameResolver {
}
