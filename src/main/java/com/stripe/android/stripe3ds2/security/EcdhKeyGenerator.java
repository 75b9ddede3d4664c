/*
 * Computes the ECDH shared secret of the two keys and feeds it through Concat KDF with SHA-256 to
 * get a 256-bit key. The directory server id is the only party-specific input to the derivation.
 * Library failures are rethrown as an unchecked SDKRuntimeException.
 */
package com.stripe.android.stripe3ds2.security;

import com.stripe.android.stripe3ds2.exceptions.SDKRuntimeException;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.crypto.impl.ConcatKDF;
import com.nimbusds.jose.crypto.impl.ECDH;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.IntegerUtils;
import com.nimbusds.jose.util.StandardCharset;

import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

import javax.crypto.SecretKey;

/**
 * {@link DiffieHellmanKeyGenerator} based on ECDH.
 */
public final class EcdhKeyGenerator implements DiffieHellmanKeyGenerator {
    /**
     * Derives a shared CEK (content encryption key).
     *
     * @param otherPublicKey the other party's EC public key
     * @param sdkEcPrivateKey SDK's EC private key
     * @param directoryServerId identifier passed to the key derivation
     * @return the derived key
     */
    @Override
    public final SecretKey generate(ECPublicKey otherPublicKey,
                             ECPrivateKey sdkEcPrivateKey,
                             String directoryServerId) {
        try {
            // The argument order is: shared secret; output length 256 bits; empty length-prefixed
            // algorithm ID and PartyUInfo; PartyVInfo holding the id's UTF-8 bytes; SuppPubInfo
            // holding 256 as a 4-byte big-endian int; and an empty SuppPrivInfo. The base64url
            // encode and decode is a round trip, so the raw bytes are used. Changing any input
            // changes the key, so both sides must agree. A null directoryServerId throws
            // NullPointerException, which is not caught here.
            return new ConcatKDF("SHA-256")
                    .deriveKey(
                            ECDH.deriveSharedSecret(otherPublicKey, sdkEcPrivateKey, null),
                            256,
                            ConcatKDF.encodeDataWithLength((byte[]) null),
                            ConcatKDF.encodeDataWithLength((byte[]) null),
                            ConcatKDF.encodeDataWithLength(Base64URL.encode(directoryServerId.getBytes(StandardCharset.UTF_8)).decode()),
                            IntegerUtils.toBytes(256),
                            new byte[0]
                    );
        } catch (JOSEException error) {
            throw new SDKRuntimeException(new RuntimeException(error));
        }
    }
}
