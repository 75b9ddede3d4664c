/*
 * Encrypts JWE content with a caller-supplied AES key under the "dir" algorithm, so no key is
 * wrapped and the encrypted-key part stays null. encrypt checks the header's algorithm and the key
 * length, compresses the payload if the header asks for it, and builds an IV with IvGenerator. It
 * hands the key, IV and AAD to the library's AES-CBC or AES-GCM routine, then base64url-encodes
 * the IV, ciphertext and tag into JWECryptoParts. The IV's last byte is fixed at construction and
 * every other IV byte is zero.
 */
package com.stripe.android.stripe3ds2.security;

import com.nimbusds.jose.Algorithm;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWECryptoParts;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.KeyLengthException;
import com.nimbusds.jose.crypto.impl.AAD;
import com.nimbusds.jose.crypto.impl.AESCBC;
import com.nimbusds.jose.crypto.impl.AESGCM;
import com.nimbusds.jose.crypto.impl.AlgorithmSupportMessage;
import com.nimbusds.jose.crypto.impl.AuthenticatedCipherText;
import com.nimbusds.jose.crypto.impl.ContentCryptoProvider;
import com.nimbusds.jose.crypto.impl.DeflateHelper;
import com.nimbusds.jose.crypto.impl.DirectCryptoProvider;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.ByteUtils;
import com.nimbusds.jose.util.Container;

import java.security.Provider;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

/**
 * Implementation of {@link DirectCryptoProvider} that uses AES. Constructed using a CEK and the last byte of the IVs.
 */
public final class AesJweEncrypter extends DirectCryptoProvider {
    /**
     * Written into the final byte of every IV this instance builds, so the IV depends only on this
     * value and the encryption method.
     */
    public final byte ivLastByte;
    /**
     * Used only by the GCM branch; the CBC branch takes its cipher and MAC providers from the
     * inherited JCA context.
     */
    public final Provider provider;

    /**
     * Creates a new AES-based {@link DirectCryptoProvider}.
     *
     * @param cek the CEK
     * @param lastByte last byte of the generated IVs
     * @param provider provider used for the GCM encryption
     */
    public AesJweEncrypter(byte[] cek, byte lastByte, Provider provider) throws KeyLengthException {
        // The superclass keeps this key and getKey() returns it in encrypt; the superclass
        // constructor can reject a key length it does not accept by throwing KeyLengthException.
        super(new SecretKeySpec(cek, "AES"));
        this.ivLastByte = lastByte;
        this.provider = provider;
    }

    public final JWECryptoParts encrypt(JWEHeader header, byte[] clearText) throws JOSEException {
        final Algorithm alg = header.getAlgorithm();

        // Only direct encryption is handled, and any other alg fails before any encryption work
        // starts.
        if (!alg.equals(JWEAlgorithm.DIR)) {
            throw new JOSEException("Invalid algorithm " + alg);
        }

        EncryptionMethod enc = header.getEncryptionMethod();

        final int retrievedKeyLength = ByteUtils.bitLength(getKey().getEncoded());

        // The CEK must match the method's required size exactly: A128GCM needs 128 bits and
        // A128CBC_HS256 needs 256 bits, so a 16-byte key works only with GCM.
        if (enc.cekBitLength() != retrievedKeyLength) {
            throw new KeyLengthException(enc.cekBitLength(), enc);
        }

        final int requiredCekBitLength = enc.cekBitLength();
        if (requiredCekBitLength != ByteUtils.bitLength(getKey().getEncoded())) {
            throw new KeyLengthException(
                    "The Content Encryption Key (CEK) length for " + enc +
                            " must be " + enc.cekBitLength() + " bits");
        }

        // Generate the IV
        final byte[] iv;

        // DEFLATE is applied only when the header's zip parameter asks for it; otherwise the clear
        // text passes through unchanged.
        final byte[] plainText = DeflateHelper.applyCompression(header, clearText);

        final AuthenticatedCipherText authCipherOutput;
        // The AAD is computed from the header, so the header must not change after this point or
        // the tag check on decryption fails.
        final byte[] aad = AAD.compute(header);
        if (header.getEncryptionMethod().equals(EncryptionMethod.A128CBC_HS256)) {
            // 128 bits gives a 16-byte IV, the AES block size that CBC needs; for example,
            // lastByte 0x05 gives fifteen zero bytes followed by 0x05.
            iv = IvGenerator.generate(128, ivLastByte);
            authCipherOutput = AESCBC.encryptAuthenticated(
                    getKey(),
                    iv,
                    plainText,
                    aad,
                    getJCAContext().getContentEncryptionProvider(),
                    getJCAContext().getMACProvider());
        } else if (header.getEncryptionMethod().equals(EncryptionMethod.A128GCM)){
            // GCM takes a 96-bit IV: eleven zero bytes followed by ivLastByte.
            iv = IvGenerator.generate(96, ivLastByte);
            authCipherOutput = AESGCM.encrypt(
                    getKey(),
                    new Container<byte[]>(iv),
                    plainText,
                    aad,
                    provider);

        } else {
            // Any method other than the two handled above ends here, and the message lists the
            // supported set.
            throw new JOSEException(
                    AlgorithmSupportMessage.unsupportedEncryptionMethod(
                            header.getEncryptionMethod(),
                            ContentCryptoProvider.SUPPORTED_ENCRYPTION_METHODS));
        }

        // The encrypted-key part is null because under dir the CEK is shared in advance and never
        // transmitted.
        return new JWECryptoParts(
                header,
                null,
                Base64URL.encode(iv),
                Base64URL.encode(authCipherOutput.getCipherText()),
                Base64URL.encode(authCipherOutput.getAuthenticationTag()));
    }

    /**
     * Builds a zero-filled array of the given bit length whose last byte is set.
     */
    public static final class IvGenerator {
        /**
         * bitLength is divided by 8 with truncation. A value below 8 gives an empty array, and
         * writing its last byte then throws ArrayIndexOutOfBoundsException.
         */
        public static byte[] generate(int bitLength, byte lastByte) {
            final byte[] result = new byte[bitLength / 8];
            Arrays.fill(result, (byte) 0);
            result[result.length - 1] = lastByte;
            return result;
        }
    }
}
