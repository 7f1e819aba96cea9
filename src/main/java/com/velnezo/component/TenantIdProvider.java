/*
 * Supplies a tenant identifier as a string.
 */
package com.velnezo.component;

public interface TenantIdProvider {

    String getTenantId();
}
