package com.stripe.android.stripe3ds2.security;

import com.stripe.android.stripe3ds2.exceptions.SDKRuntimeException;

import d.b.a.a.c.l.r;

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
            return new d.c.a.y.f.d_2("SHA-256")
                    .a(
                            r.a(otherPublicKey, sdkEcPrivateKey, null),
                            256,
                            d.c.a.y.f.d_2.a((byte[]) null),
                            d.c.a.y.f.d_2.a((byte[]) null),
                            d.c.a.y.f.d_2.a(d.c.a.b0.c_2.a(directoryServerId.getBytes(d.c.a.b0.f_2.a)).b()),
                            r.d(256),
                            new byte[0]
                    );
        } catch (d.c.a.f_2 error) {
            throw new SDKRuntimeException(new RuntimeException(error));
        }
    }
}
