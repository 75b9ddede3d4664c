/*
 * Key algorithm names; EC.toString() yields "EC" for KeyPairGenerator lookups.
 */
package com.stripe.android.stripe3ds2.security;

/**
 * Key algorithms; the name is the JCA algorithm name.
 */
public enum KeyAlgorithm {
    EC
}
