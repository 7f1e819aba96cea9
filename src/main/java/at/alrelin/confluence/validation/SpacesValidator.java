/*
 * Rejects GlobalSettings whose allowed and forbidden space collections share any element; if
 * either collection is null or empty, nothing can conflict and the settings pass.
 */
package at.alrelin.confluence.validation;

import at.alrelin.confluence.model.GlobalSettings;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
public class SpacesValidator implements ConstraintValidator<SpacesConstraint, GlobalSettings> {
    @Override
    public boolean isValid(GlobalSettings configuration, ConstraintValidatorContext context) {
        // CollectionUtils.isNotEmpty treats null as empty, so unset lists never fail this check.
        if (CollectionUtils.isNotEmpty(configuration.getAllowedSpaces()) && CollectionUtils.isNotEmpty(configuration.getForbiddenSpaces())) {
            return !CollectionUtils.containsAny(configuration.getAllowedSpaces(), configuration.getForbiddenSpaces());
        }
        return true;
    }
}
