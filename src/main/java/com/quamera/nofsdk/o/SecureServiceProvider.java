package com.quamera.nofsdk.o;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * The SDK's key service: the device's key agreement with the host, and the key store of the keys
 * that it gives. The cryptography runs on the named JCA provider.
 */
public abstract class SecureServiceProvider {

    public static final String KEY_AGREEMENT = "ECDH";

    public final String provider;

    public final SecureRandom secureRandom = new SecureRandom();

    public SecureServiceProvider(String provider) {
        this.provider = provider;
    }

    public abstract byte[] export(String algo, SecretKey keyToWrap) throws Exception;

    /**
     * This device's public key for the key agreement (X.509).
     */
    public abstract byte[] getA();

    public abstract SecretKey getSKBProtectedAES(byte[] aesKeyBytes);

    public abstract SecretKey importKeyBytes(String algo, byte[] raw) throws Exception;

    /**
     * Agrees the WBK with the host's public key and checks it against the host's check value.
     */
    public abstract void initializeWBK(byte[] publicKey, String kcvHex) throws Exception;

    public abstract Key retrieve(String alias) throws Exception;

    public abstract void store(String alias, SecretKey key) throws Exception;

    /**
     * Encrypts hex data and gives the result in hex; no IV for a mode that takes none.
     */
    public String encrypt(String hexData, String transformation, Key key, byte[] iv) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance(transformation, provider);
        if (iv == null) {
            cipher.init(Cipher.ENCRYPT_MODE, key);
        } else {
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        }
        return Codec.toHex(cipher.doFinal(Codec.fromHex(hexData)));
    }

    public PublicKey getPublicKeyFromBytes(String algo, byte[] encoded) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
        return KeyFactory.getInstance(algo, provider).generatePublic(new X509EncodedKeySpec(encoded));
    }

    public byte[] getRandom(int length) {
        byte[] random = new byte[length];
        secureRandom.nextBytes(random);
        return random;
    }

    /**
     * Digests the whole stream, then closes it.
     */
    public byte[] messageDigestFileInputStream(String algo, InputStream input) throws NoSuchAlgorithmException, IOException {
        MessageDigest digest = MessageDigest.getInstance(algo);
        try (InputStream in = input) {
            byte[] buffer = new byte[8192];
            for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
                digest.update(buffer, 0, read);
            }
        }
        return digest.digest();
    }

    /**
     * The salt and the digest of salt and digest, in hex, so that the host can check it.
     */
    public String saltDigest(String algo, byte[] digest, byte[] salt) throws NoSuchAlgorithmException {
        MessageDigest salted = MessageDigest.getInstance(algo);
        salted.update(salt);
        return Codec.toHex(salt) + Codec.toHex(salted.digest(digest));
    }
}
