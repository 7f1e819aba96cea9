/*
 * Class-level Bean Validation constraint whose check is done by AdminPermissionValidator on the
 * whole annotated object. A failure reports the fixed message.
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
@Constraint(validatedBy = AdminPermissionValidator.class)
public @interface AdminPermissionConstraint {
    /**
     * It has no {parameter}, so the interpolator leaves it unchanged.
     */
    String message() default "Only Confluence administrators can manage global settings";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
