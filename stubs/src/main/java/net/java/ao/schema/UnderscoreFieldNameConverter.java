// Stand-in for ActiveObjects' UnderscoreFieldNameConverter: getFooBar/setFooBar/isFooBar -> FOO_BAR, getID -> ID.
package net.java.ao.schema;

import java.lang.reflect.Method;
import java.util.List;

public class UnderscoreFieldNameConverter implements FieldNameConverter {

    private final Case fieldNameCase;

    /**
     * Ignores the resolvers, which ActiveObjects uses to derive names.
     */
    public UnderscoreFieldNameConverter(Case fieldNameCase, List<FieldNameResolver> resolvers) {
        this.fieldNameCase = fieldNameCase;
    }

    @Override
    public String getName(Method method) {
        String name = method.getName().replaceFirst("^(get|set|is)", "");
        name = name.replaceAll("([a-z0-9])([A-Z])", "$1_$2");
        return fieldNameCase == Case.UPPER ? name.toUpperCase() : name;
    }
}
