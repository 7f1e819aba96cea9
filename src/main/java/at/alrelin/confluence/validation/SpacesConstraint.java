/*
 * Class-level constraint checked by SpacesValidator on the whole annotated object. Its default
 * message states the rule: one space may not be both allowed and forbidden.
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
@Constraint(validatedBy = SpacesValidator.class)
public @interface SpacesConstraint {
    String message() default "The same space can not be allowed and forbidden";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
