/*
 * Produces a P-256 EC key pair, first from the platform's default provider and then, on any
 * security error, from the Bouncy Castle provider. If both attempts fail, the error from the
 * second becomes an unchecked SDKRuntimeException.
 */
package com.stripe.android.stripe3ds2.security;

import com.stripe.android.stripe3ds2.exceptions.SDKRuntimeException;

import com.nimbusds.jose.crypto.bc.BouncyCastleProviderSingleton;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;

/**
 * {@link EphemeralKeyPairGenerator} that generates EC key pairs.
 */
public final class EcKeyPairGenerator implements EphemeralKeyPairGenerator {
    /**
     * Generates an EC key pair.
     *
     * @return the {@link KeyPair} instance
     */
    @Override
    public final KeyPair generate() {
        try {
            final KeyPairGenerator keyGen = KeyPairGenerator.getInstance(ALGORITHM);
            // secp256r1 and P-256 name the same curve; the fallback uses the NIST name with the
            // Bouncy Castle provider.
            final ECGenParameterSpec params = new ECGenParameterSpec("secp256r1");
            keyGen.initialize(params);
            return keyGen.generateKeyPair();
        } catch (GeneralSecurityException error) {
            // Reached when the default providers lack EC or this curve; the first error is dropped
            // and only the second is reported.
            try {
                // retry with an explicit provider
                final KeyPairGenerator keyGen = KeyPairGenerator.getInstance(ALGORITHM, BouncyCastleProviderSingleton.getInstance());
                final ECGenParameterSpec params = new ECGenParameterSpec("P-256");
                keyGen.initialize(params, new SecureRandom());
                return keyGen.generateKeyPair();
            } catch (GeneralSecurityException error2) {
                throw new SDKRuntimeException(new RuntimeException(error2));
            }
        }
    }

    /**
     * Resolves to "EC", the JCA algorithm name taken from KeyAlgorithm.
     */
    public static final String ALGORITHM = KeyAlgorithm.EC.toString();
}
