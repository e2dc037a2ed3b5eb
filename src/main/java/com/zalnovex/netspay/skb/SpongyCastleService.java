/*
 * Sets up the device's SpongyCastle-backed key store and its one-time shared-key setup with a
 * server. initialize registers the provider and holds a single instance. getA lazily creates a
 * P-256 key pair. initializeWBK later combines that pair's private key with the server's public
 * key to derive an AES-128 key, checks it against a server check value, and stores it. store and
 * retrieve keep secret keys in a private file-backed KeyStore whose file name and password are
 * random hex values held in preferences, with a KeyCache in front of reads. export and
 * importKeyBytes use a key's check value as its alias, so bytes returned by export later find the
 * same key.
 */
package com.zalnovex.netspay.skb;

import android.content.Context;

import com.zalnovex.nets.hcesdk.exception.ServiceNotInitializedException;
import com.quamera.nofsdk.o.Codec;
import com.quamera.nofsdk.o.KeyCache;
import com.quamera.nofsdk.o.Logger;
import com.quamera.nofsdk.o.SecureServiceProvider;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class SpongyCastleService extends SecureServiceProvider {

	public static String LOGTAG = SpongyCastleService.class.getName();

	/**
	 * Byte lengths for AES keys; AES_128 also sizes the random keystore password and file name.
	 */
	public static final int AES_128 = 16;
	public static final int AES_256 = 32;


	/**
	 * The same platform default type is used by store and retrieve, so a file written by one loads
	 * in the other.
	 */
	public static final String KEYSTORE_TYPE = KeyStore.getDefaultType();
	public Context context;
	public KeyPair myKeyPair;
	/**
	 * Set once by initialize and then reused, so a Context passed to later initialize calls is
	 * ignored.
	 */
	public static SpongyCastleService INSTANCE;
	public KeyStore keyStore;

	public SpongyCastleService(Context context) {
		super("SC");
		this.context = context;
	}

	/**
	 * Only the first call inserts the BouncyCastle provider, at position 1, making it the most
	 * preferred JCA provider; later calls just return the existing instance.
	 */
	public static SpongyCastleService initialize(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new SpongyCastleService(context);
			Security.insertProviderAt(new BouncyCastleProvider(), 1);
		}

		return INSTANCE;
	}

	/**
	 * Fails until initialize has run at least once.
	 */
	public static SpongyCastleService getInstance() throws ServiceNotInitializedException {
		if (INSTANCE == null) {
			throw new ServiceNotInitializedException();
		}
		return INSTANCE;
	}

	@Override
	public byte[] export(String algo, SecretKey keyToWrap) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		Logger.debug(LOGTAG, "export algo is " + algo);
		// The alias is the hex check value of the key, such as 32 hex characters for an AES key,
		// and the returned bytes are that same value, which importKeyBytes turns back into the
		// alias.
		String kcv = getFullKcv(algo, keyToWrap);

		store(kcv, keyToWrap);
		return Codec.hexToBytes(kcv);
	}

	@Override
	public byte[] getA() {
		// The pair is created only on the first call, so every later call returns the same public
		// key, in its standard encoded form; initializeWBK needs this pair to exist.
		if (myKeyPair == null)
			try {
				KeyPairGenerator keyGen = KeyPairGenerator.getInstance(KEY_AGREEMENT, provider);
				keyGen.initialize(new ECGenParameterSpec("prime256v1"));
				myKeyPair = keyGen.generateKeyPair();
			} catch (NoSuchAlgorithmException | NoSuchProviderException e) {
				Logger.debug(LOGTAG, e);
			} catch (Exception e) {
				Logger.debug(LOGTAG, e);
			}

		return myKeyPair.getPublic().getEncoded();
	}

	@Override
	public SecretKey getSKBProtectedAES(byte[] aesKeyBytes) {
		// Wraps the raw bytes as an AES key without checking their length.
		return new SecretKeySpec(aesKeyBytes, "AES");
	}

	@Override
	public SecretKey importKeyBytes(String algo, byte[] raw) throws SKBException, IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
		// Hex-encodes the bytes to rebuild the alias that export stored the key under.
		return (SecretKey) retrieve(Codec.toHex(raw));
	}

	@Override
	@SneakyThrows
	public void initializeWBK(byte[] publicKey, String kcvHex) throws SKBException, WBKAlreadyInitializedException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// A stored preference flag makes this setup run successfully at most once per install.
		String initialized =  Codec.getPref(context, "CONFIG_SKB_SERVICE", "KEY_WBK_INITIALIZED", null);
		//already initialized WBK in skb
		if(initialized != null){
			throw new WBKAlreadyInitializedException("Already initialized");
		}
		//existing mykeypair must not be null at this point
		if(myKeyPair == null)
			throw new SKBException("Invalid State.");

		PublicKey serverUserPublicKey = getPublicKeyFromBytes("EC", publicKey);

		KeyAgreement keyAgreement = KeyAgreement.getInstance(KEY_AGREEMENT, provider);
		keyAgreement.init(myKeyPair.getPrivate());
		keyAgreement.doPhase(serverUserPublicKey, true);
		// On P-256 the agreed secret is 32 bytes; only the first 16 become the AES-128 key.
		byte[] secretBytes = keyAgreement.generateSecret();
		SecretKey aesSecret = getPeerAesSecret(secretBytes, AES_128);
		// 64 zero bytes are encrypted in CBC mode with a zero IV. Only the first six characters of
		// the result are compared, case-insensitively, with the server's kcvHex.
		byte[] kcv = new byte[64];

		String kcvResult = encrypt(Codec.toHex(kcv), "AES/CBC/NoPadding", aesSecret, new byte[16]).substring(0, 6);
		if (kcvHex.toUpperCase(Locale.US).equalsIgnoreCase(kcvResult)){
			Logger.debug(LOGTAG, "KCV OK");

		}
		else{
			Logger.debug(LOGTAG, "KCV ERROR");
			// @SneakyThrows lets this checked exception escape; on a mismatch the key is not
			// stored and the flag stays unset.
			throw new Exception("Key check value fails");
		}

		// The key is stored before the flag is set, so if storing throws, a later call can run the
		// whole setup again.
		store("ALIAS_WBK", aesSecret);
		Codec.setPref(context, "CONFIG_SKB_SERVICE", "KEY_WBK_INITIALIZED", "TRUE");
	}

	@Override
	public Key retrieve(String tkAlias) throws SKBException, IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
		// Checks the cache first. On a miss, the keystore file is loaded once and kept in the
		// field for later lookups.
		Key retrievedKey = KeyCache.get(tkAlias);
		if (retrievedKey == null) {
			// The password and file-name preferences are only written by store, so calling
			// retrieve before any store throws SKBException.
			String ksPwd = Codec.getPref(context, "CONFIG_SKB_SERVICE", "KEY_KS_PWD", null);
			if (ksPwd == null) {
				throw new SKBException("ks pwd null");
			}

			if (keyStore == null) {
				Logger.debug(LOGTAG, "Keystore is null, going to load");
				keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
				String fileName = Codec.getPref(context, "CONFIG_SKB_SERVICE", "KEY_KS_FILE", null);
				if (fileName == null) {
					throw new SKBException("ksf null");
				}
				FileInputStream insKs = context.openFileInput(fileName);
				try {
					keyStore.load(insKs, ksPwd.toCharArray());
				} finally {
					insKs.close();
				}
			}
			else{
				Logger.debug(LOGTAG, "Keystore is not null, okay, going to get key");
			}
			if (keyStore != null) {
				// The entry password equals the keystore password, matching how store writes
				// entries.
				retrievedKey = keyStore.getKey(tkAlias, ksPwd.toCharArray());
			}
			else
				throw new SKBException("Keystore is null!");

			KeyCache.cache.put(tkAlias, retrievedKey);
		}
		else{
			Logger.debug(LOGTAG, "cached key found.");
		}

		return retrievedKey;
	}

	@Override
	public synchronized void store(String alias, SecretKey key) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

		if (keyStore == null) {
			keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
		}


		String ksPwd = Codec.getPref(context, "CONFIG_SKB_SERVICE", "KEY_KS_PWD", null);
		FileOutputStream outs = null;
		if (ksPwd == null) {
			// On the first store, 16 random bytes become a 32-character hex password that is kept
			// for all later loads.
			byte[] pwd = new byte [AES_128];
			secureRandom.nextBytes(pwd);
			ksPwd = Codec.toHex(pwd);
			Codec.setPref(context, "CONFIG_SKB_SERVICE", "KEY_KS_PWD", ksPwd);
		}

		FileInputStream insKs = null;
		String fileName = Codec.getPref(context, "CONFIG_SKB_SERVICE", "KEY_KS_FILE", null);
		if (fileName == null) {
			// With no file yet, a random 32-character hex name is chosen and load(null, null)
			// creates an empty keystore, which must happen before setKeyEntry.
			byte[] name = new byte [AES_128];
			secureRandom.nextBytes(name);
			fileName = Codec.toHex(name);
			Codec.setPref(context, "CONFIG_SKB_SERVICE", "KEY_KS_FILE", fileName);
			keyStore.load(null, null);
			Logger.debug(LOGTAG, "create new KS");
		}
		else{
			insKs = context.openFileInput(fileName);
			try {
				keyStore.load(insKs, ksPwd.toCharArray());
				Logger.debug(LOGTAG, "existing ks");
			} finally {
				insKs.close();
			}
		}

		// A null certificate chain is passed because the entry is a secret key, not a private key.
		keyStore.setKeyEntry(alias, key, ksPwd.toCharArray(), null);

		try {
			// MODE_PRIVATE overwrites the whole file with the updated keystore.
			outs = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			keyStore.store(outs, ksPwd.toCharArray());
		} finally {
			if (outs != null) {
				try {
					outs.close();
				} catch (IOException e) {
				}
			}
		}

		Logger.debug(LOGTAG, "stored -> " + alias);

	}

	private String getFullKcv(String algo, SecretKey keyToWrap) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		Logger.debug(LOGTAG, "get kcv for key with algo " + algo);
		// DES ciphers use 8-byte blocks, so their IV is 8 bytes; all other algorithms get 16. The
		// 16 zero bytes are two DES blocks or one AES block.
		byte[] iv = algo.indexOf("DES") >= 0 ? new byte[8] : new byte[16];
		return encrypt(Codec.toHex(new byte[16]), algo + "/CBC/NoPadding", keyToWrap, iv);
	}

	/**
	 * len must not exceed secret.length, or arraycopy throws.
	 */
	private SecretKey getPeerAesSecret(byte[] secret, int len) {
		// Use the first len bytes of the shared secret as the AES key
		byte[] dest = new byte[len];
		System.arraycopy(secret, 0, dest, 0, len);
		return new SecretKeySpec(dest, "AES");
	}

}
