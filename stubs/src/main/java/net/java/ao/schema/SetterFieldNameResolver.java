// Stand-in for ActiveObjects' SetterFieldNameResolver: only passed to UnderscoreFieldNameConverter.
package net.java.ao.schema;

public class SetterFieldNameResolver implements FieldNameResolver {
}
