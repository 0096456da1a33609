package app.media.codec;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import kotlin.io.FilesKt;

/**
 * TLS for the cast socket: the app presents its own identity (files/identity/identity.pem, the
 * certificate and private key the core's server uses too) and trusts only the peer certificate
 * whose SHA-256 digest equals the fingerprint of the offer, as PinnedConnections does for HTTPS.
 */
public final class SslContextFactory {
    private static final Pattern PEM_BLOCK =
            Pattern.compile("-----BEGIN ([A-Z0-9 ]+)-----([A-Za-z0-9+/=\\s]+)-----END \\1-----");

    private SslContextFactory() {
    }

    public static SSLContext createSslContext(Context context, String fingerprint) throws Exception {
        // 64 hex characters, the 32 bytes of a SHA-256 digest; colons and upper case are accepted.
        String hex = fingerprint.replace(":", "").toLowerCase(Locale.ROOT);
        if (!hex.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // Each pair of hex characters becomes one byte, so "0a" becomes 10.
        byte[] expected = new byte[32];
        for (int i = 0; i < 32; i++) {
            expected[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }

        File file = new File(context.getFilesDir(), "identity/identity.pem");
        String pem = new String(FilesKt.readBytes(file), StandardCharsets.US_ASCII);
        CertificateFactory certificates = CertificateFactory.getInstance("X.509");
        ArrayList<Certificate> chain = new ArrayList<>();
        String keyType = null;
        byte[] keyDer = null;
        Matcher matcher = PEM_BLOCK.matcher(pem);
        while (matcher.find()) {
            byte[] der = Base64.decode(matcher.group(2).replaceAll("\\s", ""), Base64.DEFAULT);
            String type = matcher.group(1);
            if (type.equals("CERTIFICATE")) {
                chain.add(certificates.generateCertificate(new ByteArrayInputStream(der)));
            } else if (type.endsWith("PRIVATE KEY") && keyDer == null) {
                keyType = type;
                keyDer = der;
            }
        }
        if (chain.isEmpty() || keyDer == null) {
            throw new IllegalStateException("Identity certificate or key missing");
        }
        X509Certificate leaf = (X509Certificate) chain.get(0);
        byte[] pkcs8 = keyType.equals("PRIVATE KEY") ? keyDer : wrapPkcs8(leaf, keyDer);
        String algorithm = leaf.getPublicKey().getAlgorithm();
        PrivateKey key = KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        char[] password = new char[0];
        keyStore.setKeyEntry("identity", key, password, chain.toArray(new Certificate[0]));
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);

        // Trusts only a peer certificate whose SHA-256 digest equals the fingerprint, in either
        // direction; the cast socket is a server asking for the peer's client certificate.
        X509TrustManager trustManager = new X509TrustManager() {
            private void checkPinned(X509Certificate[] peerChain) throws CertificateException {
                if (peerChain == null || peerChain.length == 0) {
                    throw new CertificateException("Missing certificate");
                }
                byte[] actual;
                try {
                    actual = MessageDigest.getInstance("SHA-256").digest(peerChain[0].getEncoded());
                } catch (java.security.NoSuchAlgorithmException e) {
                    throw new CertificateException(e);
                }
                if (!MessageDigest.isEqual(actual, expected)) {
                    throw new CertificateException("Peer certificate changed");
                }
            }

            @Override
            public void checkClientTrusted(X509Certificate[] peerChain, String authType) throws CertificateException {
                checkPinned(peerChain);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] peerChain, String authType) throws CertificateException {
                checkPinned(peerChain);
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), new TrustManager[]{trustManager}, null);
        return sslContext;
    }

    /**
     * A PKCS#1 RSA or SEC1 EC key becomes PKCS#8: version 0, the algorithm identifier taken from
     * the certificate's public key, and the key as an octet string.
     */
    private static byte[] wrapPkcs8(X509Certificate certificate, byte[] key) {
        byte[] spki = certificate.getPublicKey().getEncoded();
        // SubjectPublicKeyInfo is SEQUENCE { AlgorithmIdentifier, BIT STRING }: skip the outer
        // header and copy the first element whole.
        int offset = 1 + lengthOfLength(spki, 1);
        int algLength = 1 + lengthOfLength(spki, offset + 1) + readLength(spki, offset + 1);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(new byte[]{0x02, 0x01, 0x00}, 0, 3);
        body.write(spki, offset, algLength);
        body.write(0x04);
        writeLength(body, key.length);
        body.write(key, 0, key.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x30);
        writeLength(out, body.size());
        byte[] content = body.toByteArray();
        out.write(content, 0, content.length);
        return out.toByteArray();
    }

    // Bytes taken by the DER length at pos: 1 for short form, 1 + n for long form.
    private static int lengthOfLength(byte[] der, int pos) {
        int first = der[pos] & 0xff;
        return first < 0x80 ? 1 : 1 + (first & 0x7f);
    }

    private static int readLength(byte[] der, int pos) {
        int first = der[pos] & 0xff;
        if (first < 0x80) {
            return first;
        }
        int length = 0;
        for (int i = 1; i <= (first & 0x7f); i++) {
            length = (length << 8) | (der[pos + i] & 0xff);
        }
        return length;
    }

    private static void writeLength(ByteArrayOutputStream out, int length) {
        if (length < 0x80) {
            out.write(length);
        } else if (length < 0x100) {
            out.write(0x81);
            out.write(length);
        } else if (length < 0x10000) {
            out.write(0x82);
            out.write(length >> 8);
            out.write(length);
        } else {
            out.write(0x83);
            out.write(length >> 16);
            out.write(length >> 8);
            out.write(length);
        }
    }
}
