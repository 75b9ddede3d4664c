/*
 * Contract for producing the SDK's key pair; the EC implementation creates a new pair on every
 * call.
 */
package com.stripe.android.stripe3ds2.security;

import java.security.KeyPair;

/**
 * Generates the SDK's ephemeral key pair.
 */
public interface EphemeralKeyPairGenerator {
    KeyPair generate();
}
