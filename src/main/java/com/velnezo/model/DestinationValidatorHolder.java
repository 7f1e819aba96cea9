/*
 * Lets a DestinationValidator be handed to an object through a setter.
 */
package com.velnezo.model;

import com.velnezo.service.DestinationValidator;

public interface DestinationValidatorHolder {
    void setDestinationValidator(DestinationValidator destinationValidator);
}
