/*
 * Builds one Hibernate Validator when Spring creates this bean and publishes it through a static
 * getter. The provider resolver hands back Hibernate Validator directly instead of looking for
 * providers on the class path. The parameter interpolator replaces {name} placeholders in messages
 * without evaluating expressions. Constraint validators are made by Spring's bean factory, so they
 * can have injected dependencies.
 */
package at.alrelin.confluence.components;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorFactory;
import jakarta.validation.Validation;
import jakarta.validation.Validator;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.hibernate.validator.HibernateValidator;
import org.hibernate.validator.messageinterpolation.ParameterMessageInterpolator;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

/**
 * Holds the plug-in's Validator; its constraint validators are created and autowired by the plug-in's Spring context
 */
@Named("validationConfiguration")
public class ValidationConfiguration {
    /**
     * It is static so code without injection can reach it. Each construction of this bean replaces
     * it.
     */
    private static Validator validator;

    @Inject
    public ValidationConfiguration(AutowireCapableBeanFactory beanFactory) {
        validator = Validation.byProvider(HibernateValidator.class)
                .providerResolver(() -> List.of(new HibernateValidator()))
                .configure()
                .messageInterpolator(new ParameterMessageInterpolator())
                .constraintValidatorFactory(new ConstraintValidatorFactory() {
                    @Override
                    public <T extends ConstraintValidator<?, ?>> T getInstance(Class<T> key) {
                        // createBean builds and autowires the validator class, which lets
                        // validators such as AdminPermissionValidator receive their dependencies.
                        return beanFactory.createBean(key);
                    }

                    @Override
                    public void releaseInstance(ConstraintValidator<?, ?> instance) {
                        // This lets Spring run destroy callbacks when the validator factory
                        // releases a validator.
                        beanFactory.destroyBean(instance);
                    }
                })
                .buildValidatorFactory()
                .getValidator();
    }

    /**
     * This returns null until the Spring context has created this bean.
     */
    public static Validator getValidator() {
        return validator;
    }
}
