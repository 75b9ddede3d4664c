/*
 * Contract for deriving a shared secret key from the other party's EC public key, the SDK's EC
 * private key and a directory-server identifier.
 */
package com.stripe.android.stripe3ds2.security;

import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

import javax.crypto.SecretKey;

/**
 * Derives the shared CEK from the other party's public key and the SDK's private key.
 */
public interface DiffieHellmanKeyGenerator {
    SecretKey generate(ECPublicKey publicKey, ECPrivateKey privateKey, String directoryServerId);
}
