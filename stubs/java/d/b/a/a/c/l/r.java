/*
 * Stand-in for the shrunk helper class d.b.a.a.c.l.r that the code calls: one final class of
 * static helpers, written from its callers. Its sections serve different parts of the app.
 */
package d.b.a.a.c.l;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.crypto.impl.*;

import java.security.Provider;

import javax.crypto.SecretKey;

public final class r {

    private r() {
    }

    // ---- JOSE / 3-D Secure crypto helpers (com.stripe.android.stripe3ds2.a.k, l, m) ----
    // They hand on to nimbus-jose-jwt (and bcprov for the provider).

    public static SecretKey a(java.security.interfaces.ECPublicKey publicKey,
                              java.security.interfaces.ECPrivateKey privateKey, Provider provider)
            throws d.c.a.f_2 {
        try {
            return ECDH.deriveSharedSecret(publicKey, privateKey, provider);
        } catch (JOSEException e) {
            throw new d.c.a.f_2(e);
        }
    }

    public static byte[] d(int value) {
        return ConcatKDF.encodeIntData(value);
    }

    public static Provider a() {
        return com.nimbusds.jose.crypto.bc.BouncyCastleProviderSingleton.getInstance();
    }

    public static int b(byte[] bytes) {
        return com.nimbusds.jose.util.ByteUtils.bitLength(bytes);
    }

    public static byte[] a(d.c.a.n header, byte[] clearText) throws d.c.a.f_2 {
        try {
            return DeflateHelper.applyCompression(header.real, clearText);
        } catch (JOSEException e) {
            throw new d.c.a.f_2(e);
        }
    }

    public static byte[] a(d.c.a.n header) {
        return AAD.compute(header.real);
    }

    public static d.c.a.y.f.a_2 a(SecretKey key, byte[] iv, byte[] plainText, byte[] aad,
                                  Provider ceProvider, Provider macProvider) throws d.c.a.f_2 {
        try {
            return new d.c.a.y.f.a_2(
                    AESCBC.encryptAuthenticated(key, iv, plainText, aad, ceProvider, macProvider));
        } catch (JOSEException e) {
            throw new d.c.a.f_2(e);
        }
    }

    public static d.c.a.y.f.a_2 a(SecretKey key, d.c.a.b0.d_2<byte[]> iv, byte[] plainText,
                                  byte[] aad, Provider provider) throws d.c.a.f_2 {
        try {
            return new d.c.a.y.f.a_2(AESGCM.encrypt(key, iv, plainText, aad, provider));
        } catch (JOSEException e) {
            throw new d.c.a.f_2(e);
        }
    }

    public static String a(d.c.a.e_2 enc, java.util.Collection<d.c.a.e_2> supported) {
        java.util.List<com.nimbusds.jose.EncryptionMethod> real = new java.util.ArrayList<>();
        for (d.c.a.e_2 e : supported) {
            real.add((com.nimbusds.jose.EncryptionMethod) e.real);
        }
        return AlgorithmSupportMessage.unsupportedEncryptionMethod(
                (com.nimbusds.jose.EncryptionMethod) enc.real, real);
    }

    // ---- end of crypto helpers ----


    // ---- frame helpers (app.device.ProtocolDevice) ----


    // ---- end of frame helpers ----


    // ---- alert helper (StoreFragment) ----


    // ---- end of alert helper ----


    // ---- network check (DeviceProvisioner) ----


    // ---- end of network check ----
}
