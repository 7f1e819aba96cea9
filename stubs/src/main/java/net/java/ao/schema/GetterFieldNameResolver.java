// Stand-in for ActiveObjects' GetterFieldNameResolver: only passed to UnderscoreFieldNameConverter.
package net.java.ao.schema;

public class GetterFieldNameResolver implements FieldNameResolver {
}
