/*
 * Class-level Bean Validation constraint checked by LevelPermissionValidator against the whole
 * annotated configuration object. A failure reports the message below.
 */
package at.alrelin.confluence.validation;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = LevelPermissionValidator.class)
public @interface LevelPermissionConstraint {
    String message() default "User doesn't have permissions for this configuration";

    /**
     * groups and payload are the members the Bean Validation spec requires of every constraint.
     */
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
