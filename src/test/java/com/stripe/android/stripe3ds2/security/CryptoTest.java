/*
 * Tests the key agreement and encryption used for the 3DS2 messages. Generated EC key pairs use a
 * 256-bit curve, and ECDH gives the same 32-byte key from either side, depending on its third
 * string argument. AesJweEncrypter produces direct-encryption JWE parts that the Nimbus
 * DirectDecrypter opens again, with an IV of zero bytes ending in the counter byte given to the
 * constructor. Wrong algorithms, methods and key lengths end in JOSEException or
 * KeyLengthException.
 */
package com.stripe.android.stripe3ds2.security;

import static org.junit.Assert.*;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWECryptoParts;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.KeyLengthException;
import com.nimbusds.jose.crypto.DirectDecrypter;

import java.security.KeyPair;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class CryptoTest {
    private static final byte[] TEXT = "{\"acsTransID\":\"t\"}".getBytes();

    @Test
    public void ecdhGivesTheSameKeyOnBothSides() {
        KeyPair a = new EcKeyPairGenerator().generate();
        KeyPair b = new EcKeyPairGenerator().generate();
        assertEquals(256, ((ECPublicKey) a.getPublic()).getParams().getCurve().getField().getFieldSize());
        // Each side passes the peer's public key and its own private key; swapping roles must give
        // identical bytes.
        SecretKey ab = new EcdhKeyGenerator().generate((ECPublicKey) b.getPublic(), (ECPrivateKey) a.getPrivate(), "ds1");
        SecretKey ba = new EcdhKeyGenerator().generate((ECPublicKey) a.getPublic(), (ECPrivateKey) b.getPrivate(), "ds1");
        assertArrayEquals(ab.getEncoded(), ba.getEncoded());
        assertEquals(32, ab.getEncoded().length);
        // Same keys, different third argument: the derived key changes, so that string takes part
        // in the derivation.
        SecretKey other = new EcdhKeyGenerator().generate((ECPublicKey) b.getPublic(), (ECPrivateKey) a.getPrivate(), "ds2");
        assertFalse(Arrays.equals(ab.getEncoded(), other.getEncoded()));
    }

    private static void roundTrip(int keyBytes, EncryptionMethod enc, int ivBytes) throws Exception {
        // The same filled key goes to the encrypter and to the decrypter. A128CBC_HS256 takes 32
        // bytes and A128GCM 16.
        byte[] cek = new byte[keyBytes];
        Arrays.fill(cek, (byte) 9);
        JWEHeader header = new JWEHeader(JWEAlgorithm.DIR, enc);
        JWECryptoParts parts = new AesJweEncrypter(cek, (byte) 7, null).encrypt(header, TEXT);
        byte[] iv = new byte[ivBytes];
        // The expected IV is all zeros with the counter 7 in its last byte: 16 bytes for CBC and
        // 12 for GCM.
        iv[ivBytes - 1] = 7;
        assertArrayEquals(iv, parts.getInitializationVector().decode());
        // Direct mode has no encrypted key, hence the null; the decrypter also checks the tag, so
        // a successful decrypt shows the parts form standard JWE.
        byte[] clear = new DirectDecrypter(new SecretKeySpec(cek, "AES")).decrypt(header, null,
                parts.getInitializationVector(), parts.getCipherText(), parts.getAuthenticationTag());
        assertArrayEquals(TEXT, clear);
    }

    @Test
    public void encryptsDirectJweThatDecrypts() throws Exception {
        roundTrip(32, EncryptionMethod.A128CBC_HS256, 16);
        roundTrip(16, EncryptionMethod.A128GCM, 12);
    }

    private static String failure(byte[] cek, JWEAlgorithm alg, EncryptionMethod enc) {
        try {
            new AesJweEncrypter(cek, (byte) 1, null).encrypt(new JWEHeader(alg, enc), TEXT);
            return null;
        } catch (JOSEException e) {
            return e.getClass().getSimpleName() + ": " + e.getMessage();
        }
    }

    @Test
    public void rejectsWrongAlgorithmKeyLengthOrMethod() {
        // Only direct encryption is accepted, so A256KW fails with a plain JOSEException.
        assertTrue(failure(new byte[32], JWEAlgorithm.A256KW, EncryptionMethod.A128CBC_HS256).startsWith("JOSEException: Invalid algorithm"));
        // A 16-byte key is too short for A128CBC_HS256, which needs 32.
        assertTrue(failure(new byte[16], JWEAlgorithm.DIR, EncryptionMethod.A128CBC_HS256).startsWith("KeyLengthException: "));
        assertTrue(failure(new byte[24], JWEAlgorithm.DIR, EncryptionMethod.A192GCM)
                .contains("Unsupported JWE encryption method"));
        try {
            // A 10-byte key is rejected by the constructor itself, before any encrypt call.
            new AesJweEncrypter(new byte[10], (byte) 1, null);
            fail();
        } catch (KeyLengthException expected) {
        }
    }
}
