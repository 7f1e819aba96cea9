// Stand-in for ActiveObjects' FieldNameConverter: column name of an entity method.
package net.java.ao.schema;

import java.lang.reflect.Method;

public interface FieldNameConverter {

    String getName(Method method);
}
