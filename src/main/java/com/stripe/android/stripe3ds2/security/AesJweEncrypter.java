package com.stripe.android.stripe3ds2.security;

import d.b.a.a.c.l.r;
import d.c.a.n;
import d.c.a.v;

import java.security.Provider;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

/**
 * Implementation of {@link d.c.a.y.b_2} that uses AES. Constructed using a CEK and the last byte of the IVs.
 */
public final class AesJweEncrypter extends d.c.a.y.b_2 {
    public final byte ivLastByte;
    public final Provider provider;

    /**
     * Creates a new AES-based {@link d.c.a.y.b_2}.
     *
     * @param cek the CEK
     * @param lastByte last byte of the generated IVs
     * @param provider provider used for the GCM encryption
     */
    public AesJweEncrypter(byte[] cek, byte lastByte, Provider provider) throws v {
        super(new SecretKeySpec(cek, "AES"));
        this.ivLastByte = lastByte;
        this.provider = provider;
    }

    @Override
    public final d.c.a.k encrypt(n header, byte[] clearText) throws d.c.a.f_2 {
        final d.c.a.a_2 alg = header.getAlgorithm();

        if (!alg.equals(d.c.a.j.j)) {
            throw new d.c.a.f_2("Invalid algorithm " + alg);
        }

        d.c.a.e_2 enc = header.p;

        final int retrievedKeyLength = r.b(getKey().getEncoded());

        if (enc.c != retrievedKeyLength) {
            throw new v(enc.c, enc);
        }

        final int requiredCekBitLength = enc.c;
        if (requiredCekBitLength != r.b(getKey().getEncoded())) {
            throw new v(
                    "The Content Encryption Key (CEK) length for " + enc +
                            " must be " + enc.c + " bits");
        }

        // Generate the IV
        final byte[] iv;

        final byte[] plainText = r.a(header, clearText);

        final d.c.a.y.f.a_2 authCipherOutput;
        final byte[] aad = r.a(header);
        if (header.p.equals(d.c.a.e_2.d_4)) {
            iv = IvGenerator.generate(128, ivLastByte);
            authCipherOutput = r.a(
                    getKey(),
                    iv,
                    plainText,
                    aad,
                    getJCAContext_2().getCipherProvider(),
                    getJCAContext_2().getMacProvider());
        } else if (header.p.equals(d.c.a.e_2.j)){
            iv = IvGenerator.generate(96, ivLastByte);
            authCipherOutput = r.a(
                    getKey(),
                    new d.c.a.b0.d_2<byte[]>(iv),
                    plainText,
                    aad,
                    provider);

        } else {
            throw new d.c.a.f_2(
                    r.a(
                            header.p,
                            d.c.a.y.f.g_2.SUPPORTED_ENCRYPTION_METHODS));
        }

        return new d.c.a.k(
                header,
                null,
                d.c.a.b0.c_2.a(iv),
                d.c.a.b0.c_2.a(authCipherOutput.a),
                d.c.a.b0.c_2.a(authCipherOutput.b));
    }

    /**
     * Builds a zero-filled array of the given bit length whose last byte is set.
     */
    public static final class IvGenerator {
        public static byte[] generate(int bitLength, byte lastByte) {
            final byte[] result = new byte[bitLength / 8];
            Arrays.fill(result, (byte) 0);
            result[result.length - 1] = lastByte;
            return result;
        }
    }
}
