/*
 * Two independent reflection helpers with no shared state: one scans the class path under a
 * package and loads the classes that carry an annotation, the other walks a class and its
 * superclasses and collects the names of annotated fields.
 */
package com.velnezo.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;

public class JavaUtils {

    /**
     * @return the concrete classes of the package (and its sub-packages) annotated with the annotation
     */
    public static List<Class<?>> getClassesWithAnnotation(String packageName, Class<? extends Annotation> annotation) {
        // The same loader feeds the scan and the later name resolution, so names are resolved
        // through the loader that found them.
        ClassLoader classLoader = JavaUtils.class.getClassLoader();
        // false drops Spring's default component filters, so only the annotation filter below
        // selects classes; that filter also matches annotations used as meta-annotations.
        ClassPathScanningCandidateComponentProvider provider = new ClassPathScanningCandidateComponentProvider(false);
        provider.setResourceLoader(new DefaultResourceLoader(classLoader));
        provider.addIncludeFilter(new AnnotationTypeFilter(annotation));
        // A bean class name that cannot be loaded makes resolveClassName throw
        // IllegalArgumentException.
        return provider.findCandidateComponents(packageName).stream()
                .map(beanDefinition -> ClassUtils.resolveClassName(beanDefinition.getBeanClassName(), classLoader))
                .collect(Collectors.toList());
    }

    /**
     * @return names of the fields of the class and its superclasses annotated with the annotation
     */
    public static Set<String> getAnnotatedProperties(Class<?> clazz, Class<? extends Annotation> annotation) {
        // Insertion order lists the subclass's fields first, and a field name redeclared in a
        // superclass is kept once.
        Set<String> properties = new LinkedHashSet<>();
        for (Class<?> current = clazz; current != null && current != Object.class; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                if (field.isAnnotationPresent(annotation)) {
                    properties.add(field.getName());
                }
            }
        }
        return properties;
    }
}
