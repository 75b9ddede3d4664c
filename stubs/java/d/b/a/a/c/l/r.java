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

    // ---- JOSE / 3-D Secure crypto helpers (com.stripe.android.stripe3ds2.security.EcdhKeyGenerator, EcKeyPairGenerator, AesJweEncrypter) ----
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

    /** A frame from src to dst with its sync byte set (last block, with its checksum). */
    public static app.protocol.Frame a(int src, int dst, int type, int cmd, byte[] payload) {
        app.protocol.Frame frame = new app.protocol.Frame();
        frame.length = (byte) payload.length;
        frame.source = (byte) src;
        frame.destination = (byte) dst;
        frame.type = (byte) type;
        frame.command = (byte) cmd;
        frame.payload = payload;
        frame.sync = (byte) 0xE0;
        frame.sync = a(frame)[0];
        return frame;
    }

    /** Parses a frame; its payload is never null. */
    public static app.protocol.Frame a_6(byte[] bytes) {
        app.protocol.Frame frame = new app.protocol.Frame();
        frame.sync = bytes[0];
        frame.length = bytes[1];
        frame.source = bytes[2];
        frame.destination = bytes[3];
        frame.type = bytes[4];
        frame.command = bytes[5];
        frame.payload = java.util.Arrays.copyOfRange(bytes, 6, Math.min(bytes.length, 6 + (bytes[1] & 0xFF)));
        return frame;
    }

    /** The frame's bytes, with the checksum in the low 5 bits of byte 0. */
    public static byte[] a(app.protocol.Frame frame) {
        byte[] bytes = frame.toBytes();
        bytes[0] = (byte) ((frame.sync & 0xE0) | app.protocol.PacketUtil.checksum(bytes, bytes.length - 1));
        return bytes;
    }

    /** Unsigned little-endian 16 bits at the start of a payload, -1 when shorter. */
    public static int a(byte[] payload) {
        return payload.length < 2 ? -1 : (payload[0] & 0xFF) | (payload[1] & 0xFF) << 8;
    }

    /** A request with no payload from the phone (3) to the device (5). */
    public static byte[] a(int cmd) {
        return a(a(3, 5, 0, cmd, new byte[0]));
    }


    // ---- end of frame helpers ----


    // ---- alert helper (StoreFragment) ----

    /** A simple alert with a title, a message and an OK button. */
    public static void a(int titleRes, int messageRes, android.content.Context context) {
        new android.app.AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    // ---- end of alert helper ----


    // ---- network check (DeviceProvisioner) ----

    /** True when the active network is connected (DeviceProvisioner then reads the battery). */
    public static boolean a(android.content.Context context) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // ---- end of network check ----
}
