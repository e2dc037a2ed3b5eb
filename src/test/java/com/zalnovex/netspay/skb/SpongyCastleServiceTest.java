/*
 * Tests SpongyCastleService against a Robolectric application. setUp clears the static instance
 * and KeyCache, expects getInstance to throw before initialize, and checks that initialize
 * registers the "SC" provider. The static helpers act as the host in the WBK key agreement,
 * deriving the key from the device public key that getA returns and computing the check value the
 * service compares. The other tests store keys in a file-backed key store, drop the in-memory key
 * store and reload it, and round-trip a key through export and importKeyBytes.
 */
package com.zalnovex.netspay.skb;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;

import com.quamera.nofsdk.o.Codec;
import com.quamera.nofsdk.o.KeyCache;
import com.zalnovex.nets.hcesdk.exception.ServiceNotInitializedException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class SpongyCastleServiceTest {

    Context context;
    SpongyCastleService service;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SpongyCastleService.INSTANCE = null;
        KeyCache.cache.clear();
        assertThrows(ServiceNotInitializedException.class, SpongyCastleService::getInstance);
        service = SpongyCastleService.initialize(context);
        assertSame(service, SpongyCastleService.getInstance());
        assertNotNull(Security.getProvider("SC"));
    }

    /** The host's side of the agreement: its WBK from the device key, and the check value. */
    static SecretKeySpec hostWbk(KeyPair host, byte[] devicePublicKey) throws Exception {
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(host.getPrivate());
        agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(devicePublicKey)), true);
        byte[] wbk = new byte[16];
        System.arraycopy(agreement.generateSecret(), 0, wbk, 0, 16);
        return new SecretKeySpec(wbk, "AES");
    }

    /**
     * Encrypts 64 zero bytes under CBC with a zero IV and keeps the first 6 hex digits, that is,
     * the first three bytes of the first block.
     */
    static String kcv(SecretKey key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[16]));
        return Codec.toHex(cipher.doFinal(new byte[64])).substring(0, 6);
    }

    static KeyPair hostPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    @Test
    public void keyAgreementChecksAndStoresWbk() throws Exception {
        // An empty host key is rejected with SKBException before any agreement.
        assertThrows(SKBException.class, () -> service.initializeWBK(new byte[0], "000000"));
        KeyPair host = hostPair();
        SecretKeySpec wbk = hostWbk(host, service.getA());
        String hostKcv = kcv(wbk);

        // Flips the first hex digit so the value keeps six digits but is wrong; the service must
        // reject it and leave the KEY_WBK_INITIALIZED preference unset.
        String wrong = (hostKcv.charAt(0) == '0' ? "1" : "0") + hostKcv.substring(1);
        assertThrows(Exception.class, () -> service.initializeWBK(host.getPublic().getEncoded(), wrong));
        assertNull(Codec.getPref(context, "CONFIG_SKB_SERVICE", "KEY_WBK_INITIALIZED", null));

        // The lower-case check value is accepted, so the comparison ignores case.
        service.initializeWBK(host.getPublic().getEncoded(), hostKcv.toLowerCase());
        assertEquals("TRUE", Codec.getPref(context, "CONFIG_SKB_SERVICE", "KEY_WBK_INITIALIZED", null));
        assertArrayEquals(wbk.getEncoded(), service.retrieve("ALIAS_WBK").getEncoded());
        // Once the preference reads "TRUE", a second initialization fails with
        // WBKAlreadyInitializedException.
        assertThrows(WBKAlreadyInitializedException.class, () -> service.initializeWBK(host.getPublic().getEncoded(), hostKcv));
    }

    @Test
    public void keyStoreCreatedThenExtendedAndReloaded() throws Exception {
        // Before anything is stored, retrieve throws; the first store creates the file named in
        // the KEY_KS_FILE preference.
        assertThrows(SKBException.class, () -> service.retrieve("A"));
        service.store("A", new SecretKeySpec(new byte[16], "AES"));
        String file = Codec.getPref(context, "CONFIG_SKB_SERVICE", "KEY_KS_FILE", null);
        assertTrue(context.getFileStreamPath(file).exists());
        service.store("B", service.getSKBProtectedAES(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}));

        // Nulling keyStore makes retrieve reload from the file; byte 16 at index 15 shows the
        // protected key holds the bytes it was given, and the reloaded entry lands in KeyCache.
        service.keyStore = null;
        assertEquals(16, service.retrieve("B").getEncoded()[15]);
        assertNotNull(KeyCache.get("B"));
        assertArrayEquals(new byte[16], service.retrieve("A").getEncoded());

        // A context whose openFileOutput always fails shows that store writes through it and lets
        // its FileNotFoundException through.
        service.context = new ContextWrapper(context) {
            @Override
            public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
                throw new FileNotFoundException(name);
            }
        };
        assertThrows(FileNotFoundException.class, () -> service.store("C", new SecretKeySpec(new byte[16], "AES")));
    }

    @Test
    public void exportThenImportGivesTheSameKey() throws Exception {
        SecretKey key = service.getSKBProtectedAES(Codec.fromHex("00112233445566778899AABBCCDDEEFF"));
        assertEquals("AES", key.getAlgorithm());
        // export yields 16 bytes here, and importKeyBytes rebuilds the same key after both the
        // cache and the key store are cleared.
        byte[] kcv = service.export("AES", key);
        assertEquals(16, kcv.length);
        KeyCache.cache.clear();
        service.keyStore = null;
        assertArrayEquals(key.getEncoded(), service.importKeyBytes("AES", kcv).getEncoded());
    }
}
