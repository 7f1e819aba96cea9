// Stand-in for ActiveObjects' FieldNameResolver: only passed to UnderscoreFieldNameConverter.
package net.java.ao.schema;

public interface FieldNameResolver {
}
