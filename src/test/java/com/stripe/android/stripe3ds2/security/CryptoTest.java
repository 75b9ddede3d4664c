package com.stripe.android.stripe3ds2.security;

import static org.junit.Assert.*;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWECryptoParts;
import com.nimbusds.jose.crypto.DirectDecrypter;

import java.security.KeyPair;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import d.c.a.e_2;
import d.c.a.f_2;
import d.c.a.j;
import d.c.a.n;

public class CryptoTest {
    private static final byte[] TEXT = "{\"acsTransID\":\"t\"}".getBytes();

    @Test
    public void ecdhGivesTheSameKeyOnBothSides() {
        KeyPair a = new EcKeyPairGenerator().generate();
        KeyPair b = new EcKeyPairGenerator().generate();
        assertEquals(256, ((ECPublicKey) a.getPublic()).getParams().getCurve().getField().getFieldSize());
        SecretKey ab = new EcdhKeyGenerator().generate((ECPublicKey) b.getPublic(), (ECPrivateKey) a.getPrivate(), "ds1");
        SecretKey ba = new EcdhKeyGenerator().generate((ECPublicKey) a.getPublic(), (ECPrivateKey) b.getPrivate(), "ds1");
        assertArrayEquals(ab.getEncoded(), ba.getEncoded());
        assertEquals(32, ab.getEncoded().length);
        SecretKey other = new EcdhKeyGenerator().generate((ECPublicKey) b.getPublic(), (ECPrivateKey) a.getPrivate(), "ds2");
        assertFalse(Arrays.equals(ab.getEncoded(), other.getEncoded()));
    }

    private static void roundTrip(int keyBytes, e_2 enc, int ivBytes) throws Exception {
        byte[] cek = new byte[keyBytes];
        Arrays.fill(cek, (byte) 9);
        n header = new n(j.j, enc);
        JWECryptoParts parts = new AesJweEncrypter(cek, (byte) 7, null).encrypt(header, TEXT).real;
        byte[] iv = new byte[ivBytes];
        iv[ivBytes - 1] = 7;
        assertArrayEquals(iv, parts.getInitializationVector().decode());
        byte[] clear = new DirectDecrypter(new SecretKeySpec(cek, "AES")).decrypt(header.real, null,
                parts.getInitializationVector(), parts.getCipherText(), parts.getAuthenticationTag());
        assertArrayEquals(TEXT, clear);
    }

    @Test
    public void encryptsDirectJweThatDecrypts() throws Exception {
        roundTrip(32, e_2.d_4, 16);
        roundTrip(16, e_2.j, 12);
    }

    private static String failure(byte[] cek, j alg, e_2 enc) {
        try {
            new AesJweEncrypter(cek, (byte) 1, null).encrypt(new n(alg, enc), TEXT);
            return null;
        } catch (f_2 e) {
            return e.getClass().getSimpleName() + ": " + e.getMessage();
        }
    }

    @Test
    public void rejectsWrongAlgorithmKeyLengthOrMethod() {
        assertTrue(failure(new byte[32], new j(JWEAlgorithm.A256KW), e_2.d_4).startsWith("f_2: Invalid algorithm"));
        assertTrue(failure(new byte[16], j.j, e_2.d_4).startsWith("v: "));
        assertTrue(failure(new byte[24], j.j, new e_2(EncryptionMethod.A192GCM))
                .contains("Unsupported JWE encryption method"));
        try {
            new AesJweEncrypter(new byte[10], (byte) 1, null);
            fail();
        } catch (d.c.a.v expected) {
        }
    }
}
