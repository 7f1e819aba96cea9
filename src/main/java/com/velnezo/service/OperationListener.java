/*
 * Callback given the affected configuration after a create, update or delete.
 */
package com.velnezo.service;

public interface OperationListener {

    enum OperationType {
        CREATE, UPDATE, DELETE
    }

    void onOperationPerformed(Object configuration, OperationType operationType);
}
