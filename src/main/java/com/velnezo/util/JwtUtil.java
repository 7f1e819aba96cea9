/*
 * Adds the BouncyCastle security provider to the JCA providers by reflection, so nothing fails
 * when the library is absent; if a provider is already registered as BC, it is left alone.
 */
package com.velnezo.util;

import java.security.Provider;
import java.security.Security;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class JwtUtil {

    private static final String BOUNCY_CASTLE_PROVIDER = "org.bouncycastle.jce.provider.BouncyCastleProvider";

    /**
     * Registers the BouncyCastle JCA provider when it is on the class path; never fails
     */
    public static void enableBouncyCastleIfPossible() {
        try {
            if (Security.getProvider("BC") == null) {
                Class<?> providerClass = Class.forName(BOUNCY_CASTLE_PROVIDER, true, JwtUtil.class.getClassLoader());
                Security.addProvider((Provider) providerClass.getDeclaredConstructor().newInstance());
                log.debug("BouncyCastle provider registered");
            }
        } catch (Exception | LinkageError e) {
            // LinkageError is caught as well, because a broken or partial BouncyCastle jar fails
            // with errors rather than exceptions.
            log.debug("BouncyCastle provider is not available: {}", e.toString());
        }
    }
}
