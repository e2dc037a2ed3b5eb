/*
 * Exercises the DB singleton and its SystemParam store against a Robolectric application. setUp
 * clears the static DB.db and expects getInstance to throw until initialise runs; tearDown clears
 * it again and releases the ORMLite helper, so every test opens its own DB. The static builders
 * card, token, txn and notice fill issuer "ISS" plus the keys a test varies, and return the object
 * they were given, so subclasses pass through them. Each test stores rows through DB, changes them
 * through status, purge, truncation, upload or notification calls, and reads them back to pin down
 * which rows are kept, counted and returned first.
 */
package com.zalnovex.nets.hcesdk.orm;

import static org.junit.Assert.*;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.quamera.nofsdk.o.KeyCache;
import com.zalnovex.nets.hcesdk.exception.DBNotInitialisedException;
import com.zalnovex.nets.hcesdk.model.AccountProvisioningCard;
import com.zalnovex.nets.hcesdk.model.CardAction;
import com.zalnovex.nets.hcesdk.model.TokenStatus;
import com.zalnovex.nets.hcesdk.model.Transaction;
import com.zalnovex.nets.hcesdk.orm.database.*;
import com.zalnovex.netspay.notification.NOFSalesNotification;
import com.zalnovex.netspay.notification.SalesNotification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Date;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class DBTest {

    Context context;
    DB db;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // DB.db is the static singleton; nulling it both makes the next line's getInstance throw
        // DBNotInitialisedException and lets initialise build a new instance.
        DB.db = null;
        assertThrows(DBNotInitialisedException.class, DB::getInstance);
        DB.initialise(context);
        db = DB.getInstance();
    }

    @After
    public void tearDown() {
        DB.db = null;
        // Releases the helper held through OpenHelperManager so the next setUp's initialise does
        // not reuse the one this test opened.
        OpenHelperManager.releaseHelper();
    }

    /**
     * Fills the card in place and returns the same object, so callers passing a NOFCardData cast
     * the result back; the TTL is always 30 minutes.
     */
    static CardData card(CardData card, String cardID, String tokenID, String state, int perDownload) {
        card.setIssuerID("ISS");
        card.setCardID(cardID);
        card.setTokenID(tokenID);
        card.setCardState(state);
        card.setNumberOfTokenPerDownload(perDownload);
        card.setTtlMins(30);
        return card;
    }

    /**
     * The card ID goes to setCardOID, which lets the same builder attach both TokenData and
     * NOFTokenData rows to a card.
     */
    static <T extends TokenData> T token(T token, String cardID, String tokenID) {
        token.setIssuerID("ISS");
        token.setCardOID(cardID);
        token.setTokenID(tokenID);
        return token;
    }

    /**
     * Every transaction uses token "T1"; a null status leaves the row open to its first sales
     * notification, as salesNotificationRules relies on.
     */
    static <T extends TransactionData> T txn(T txn, String cardID, String atc, String status) {
        txn.setIssuerID("ISS");
        txn.setCardID(cardID);
        txn.setTokenID("T1");
        txn.setAtc(atc);
        txn.setStatus(status);
        return txn;
    }

    /**
     * The separate date and time strings are joined by updateSalesNotification into the row's
     * single 14-character date-time value.
     */
    static <T extends SalesNotification> T notice(T n, String atc, String status) {
        n.setIssuerID("ISS");
        n.setTokenID("T1");
        n.setATC(atc);
        n.setStatus(status);
        n.setTransDate("240315");
        n.setTransTime("101500");
        n.setCardAcceptorName("Shop");
        return n;
    }

    /**
     * Seeds a card, a NOF token, a transaction, a KEK parameter, two files and a cached key, then
     * expects purgeAllData to reach each of them.
     */
    @Test
    public void purgeAllDataEmptiesTablesAndDotAFiles() throws Exception {
        db.createCard(card(new CardData(), "C1", "T1", "active", 5));
        db.createNOFToken(token(new NOFTokenData(), "C1", "T1"));
        db.saveTransactionData(txn(new TransactionData(), "C1", "1", null));
        SystemParam.setKEK("00");
        File dotA = new File(context.getFilesDir(), "ks.a");
        File other = new File(context.getFilesDir(), "keep.txt");
        // createNewFile returns false when the file exists, so this also proves both files start
        // absent.
        assertTrue(dotA.createNewFile() && other.createNewFile());
        // Gives KeyCache one entry so the emptiness check after the purge has something to remove.
        KeyCache.cache.put("k", new SecretKeySpec(new byte[16], "AES"));

        DB.purgeAllData(context);

        assertTrue(db.getAllCardData().isEmpty());
        assertTrue(db.getAllNOFTokenData().isEmpty());
        assertTrue(db.getAllTransactions(0).isEmpty());
        assertNull(SystemParam.getKEK());
        assertFalse(dotA.exists());
        // The file without the ".a" suffix survives, so the purge deletes by suffix rather than
        // clearing the files directory.
        assertTrue(other.exists());
        assertTrue(KeyCache.cache.isEmpty());
    }

    /**
     * Cards are found by issuer and card ID; getCard and getCummulativeAmount also match the token
     * ID, and an unknown token ID "T9" gives amount 0 instead of an error.
     */
    @Test
    public void cardsAndStatus() throws Exception {
        db.createCard(card(new CardData(), "C1", "T1", "active", 5));
        db.createToken(token(new TokenData(), "C1", "T1"));
        assertTrue(db.hasCard("ISS", "C1"));
        assertFalse(db.hasCard("ISS", "C2"));
        CardData stored = db.getCard("ISS", "C1", "T1");
        stored.setCummulativeAmount(1500);
        db.updateCardData(stored);
        assertEquals(1500, db.getCummulativeAmount("ISS", "C1", "T1"));
        assertEquals(0, db.getCummulativeAmount("ISS", "C1", "T9"));

        // Suspending sets the state to "suspended" and removes the card's tokens, so the count
        // falls from 1 to 0; resume maps back to TokenStatus.ACTIVE, and delete removes both the
        // card and the token created after resuming.
        db.updateCardStatus(CardAction.suspend, "ISS", "C1");
        assertEquals("suspended", db.getCard("ISS", "C1").getCardState());
        assertEquals(0, db.getTokenCount("ISS", "C1"));
        db.updateCardStatus(CardAction.resume, "ISS", "C1");
        assertEquals(TokenStatus.ACTIVE, db.getCard("ISS", "C1").getCardTokenState());
        db.createToken(token(new TokenData(), "C1", "T1"));
        db.updateCardStatus(CardAction.delete, "ISS", "C1");
        assertNull(db.getCard("ISS", "C1"));
        assertEquals(0, db.getTokenCount("ISS", "C1"));
    }

    /**
     * With no NOF card stored getActiveNOFCard gives null. The NOF card is built with a null card
     * ID, yet getNOFCard reports "N1" as its card ID, and hasCard does not see NOF cards.
     */
    @Test
    public void nofCardsAndStatus() throws Exception {
        assertNull(db.getActiveNOFCard());
        NOFCardData nof = (NOFCardData) card(new NOFCardData(), null, "T1", "active", 5);
        nof.setNofCardID("N1");
        db.createNOFCard(nof);
        db.createNOFToken(token(new NOFTokenData(), "N1", "T1"));
        db.createToken(token(new TokenData(), "N1", "T1"));

        assertEquals("N1", db.getNOFCard("ISS", "N1", "T1").getCardID());
        assertEquals("N1", db.getNOFCardByNOFID("N1").getNofCardID());
        assertTrue(db.hasNOFCard("ISS", "N1"));
        assertFalse(db.hasCard("ISS", "N1"));
        assertEquals("N1", db.getActiveNOFCard().getNofCardID());

        // Suspending a NOF card clears only its NOF tokens: the plain TokenData under "N1"
        // remains, so getTokenCount still gives 1.
        db.updateNOFCardStatus(CardAction.suspend, "ISS", "N1");
        assertEquals("suspended", db.getNOFCard("N1").getCardState());
        assertEquals(0, db.getNOFTokenCount("ISS", "N1"));
        assertEquals(1, db.getTokenCount("ISS", "N1"));
        db.updateNOFCardStatus(CardAction.resume, "ISS", "N1");
        assertEquals("active", db.getNOFCard("ISS", "N1").getCardState());
        db.updateNOFCardStatus(CardAction.delete, "ISS", "N1");
        assertNull(db.getNOFCard("N1"));
    }

    /**
     * createToken overwrites the creation time: the epoch date set before the call reads back as
     * within the last minute.
     */
    @Test
    public void tokensCountsAndExpiry() throws Exception {
        db.createCard(card(new CardData(), "C1", "T1", "active", 10));
        TokenData first = token(new TokenData(), "C1", "T1");
        first.setCreateDT(new Date(0));
        db.createToken(first);
        assertTrue(first.getCreateDT().getTime() > System.currentTimeMillis() - 60000);
        for (int i = 0; i < 2; i++) {
            db.createToken(token(new TokenData(), "C1", "T1"));
        }
        // With 10 tokens per download and 3 stored, 10 - 3 = 7 keys are due, and getTokenData
        // returns the first token created.
        assertEquals(3, db.getTokenCount("ISS", "C1"));
        assertEquals(first.getId(), db.getTokenData("ISS", "C1", "T1").getId());
        assertEquals(7, db.getNumberOfKeysToDownload("ISS", "C1", "T1"));

        // Ageing the first token 31 minutes puts it past the 30-minute TTL, so the purge leaves 2;
        // deleting the oldest leaves 1.
        first.setCreateDT(new Date(System.currentTimeMillis() - 31 * 60000L));
        db.updateTokenData(first);
        db.purgeExpiredToken("ISS", "C1", "T1", 30);
        assertEquals(2, db.getTokenCount("ISS", "C1"));
        db.deleteToken(db.getTokenData("ISS", "C1"));
        assertEquals(1, db.getAllTokenData().size());
        // After 11 more, 12 tokens exceed the 10 per download and the count is 0, not negative; an
        // unknown card "C9" also gives 0.
        for (int i = 0; i < 11; i++) {
            db.createToken(token(new TokenData(), "C1", "T1"));
        }
        assertEquals(0, db.getNumberOfKeysToDownload("ISS", "C1", "T1"));
        assertEquals(0, db.getNumberOfKeysToDownload("ISS", "C9", "T1"));
    }

    /**
     * A suspended NOF card gets 0 keys to download even though 2 of 4 slots are used.
     */
    @Test
    public void nofTokensToDownloadOnlyForActiveCard() throws Exception {
        NOFCardData nof = (NOFCardData) card(new NOFCardData(), null, "T1", "suspended", 4);
        nof.setNofCardID("N1");
        db.createNOFCard(nof);
        NOFTokenData old = token(new NOFTokenData(), "N1", "T1");
        db.createNOFToken(old);
        db.createNOFToken(token(new NOFTokenData(), "N1", "T1"));
        assertEquals(0, db.getNumberOfNOFKeysToDownload("ISS", "N1", "T1"));

        db.updateNOFCardStatus(CardAction.resume, "ISS", "N1");
        old.setCreateDT(new Date(System.currentTimeMillis() - 31 * 60000L));
        db.updateNOFTokenData(old);
        // After resume, 4 per download gives 3, not 2, because the token aged past the TTL is not
        // counted; getNOFTokenData then returns the next token by ID, skipping the aged one.
        assertEquals(3, db.getNumberOfNOFKeysToDownload("ISS", "N1", "T1"));
        assertEquals(old.getId() + 1, db.getNOFTokenData("ISS", "N1", "T1").getId());
        db.deleteNOFToken(db.getNOFTokenData("ISS", "N1"));
        assertEquals(0, db.getNoOfNOFKeys("ISS", "N1", "T1"));
    }

    /**
     * Transactions come back newest first, so "9", saved last, heads the list; a positive limit
     * caps the size and 0 means no cap, while the card-ID overload filters to one card.
     */
    @Test
    public void transactionsListTruncateAndUpload() throws Exception {
        for (int i = 1; i <= 3; i++) {
            db.saveTransactionData(txn(new TransactionData(), "C1", "" + i, null));
        }
        db.saveTransactionData(txn(new TransactionData(), "C2", "9", null));

        List<Transaction> all = db.getAllTransactions(0);
        assertEquals(4, all.size());
        assertEquals("9", all.get(0).getData().getAtc());
        assertEquals(2, db.getAllTransactions(2).size());
        assertEquals("3", db.getAllTransactions("C1", 0).get(0).getData().getAtc());
        assertEquals(1, db.getAllTransactions("C1", 1).size());

        // Truncation keeps the newest row per card: C1 keeps ATC "3" and C2 keeps "9", which with
        // the new "4" gives the upload count of 3 below.
        db.truncateTransactionTable(1);
        assertEquals(1, db.getAllTransactions("C1", 0).size());
        assertEquals("3", db.getAllTransactions("C1", 0).get(0).getData().getAtc());

        db.saveTransactionData(txn(new TransactionData(), "C1", "4", null));
        assertEquals(3, db.getTransactionToUpload().size());
        // Marking one row uploaded drops it from the upload list, 3 to 2.
        db.updateTransactionToUploaded(db.getTransactionToUpload().get(0));
        assertEquals(2, db.getTransactionToUpload().size());
        // Deleting by issuer and card removes only C2's row, leaving C1's two.
        db.deleteAllTransactions("ISS", "C2");
        assertEquals(2, db.getAllTransactions(0).size());
    }

    /**
     * The notification is matched by ATC; index 1 holds ATC "1" because the list is newest first.
     */
    @Test
    public void salesNotificationRules() throws Exception {
        db.saveTransactionData(txn(new TransactionData(), "C1", "1", null));
        db.saveTransactionData(txn(new TransactionData(), "C1", "2", "DECLINED"));

        // A row with no status accepts APPROVED and takes the notice's date-time and merchant
        // name.
        assertTrue(db.updateSalesNotification(notice(new SalesNotification(), "1", "APPROVED")));
        TransactionData row = db.getAllTransactions("C1", 0).get(1).getData();
        assertEquals("APPROVED", row.getStatus());
        assertEquals("20240315101500", row.getDateTime());
        assertEquals("Shop", row.getMerchantName());

        // A DECLINED row refuses APPROVED but accepts REVERSED once; a repeated REVERSED and an
        // empty ATC both return false.
        assertFalse(db.updateSalesNotification(notice(new SalesNotification(), "2", "APPROVED")));
        assertTrue(db.updateSalesNotification(notice(new SalesNotification(), "2", "REVERSED")));
        assertFalse(db.updateSalesNotification(notice(new SalesNotification(), "2", "REVERSED")));
        assertFalse(db.updateSalesNotification(notice(new SalesNotification(), "", "APPROVED")));
    }

    /**
     * NOF transactions follow the same ordering and truncation rules: truncating to 1 keeps only
     * ATC "3" of card N1.
     */
    @Test
    public void nofTransactions() throws Exception {
        for (int i = 1; i <= 3; i++) {
            db.saveNOFTransactionData(txn(new NofTransactionData(), "N1", "" + i, null));
        }
        assertEquals("3", db.getAllNOFTransactions(0).get(0).getData().getAtc());
        assertEquals(2, db.getAllNOFTransactions("N1", 2).size());
        db.truncateNOFTransactionTable(1);
        assertEquals(1, db.getAllNOFTransactions(0).size());

        // A null-status NOF row takes DECLINED, then refuses APPROVED and keeps DECLINED.
        assertTrue(db.updateNOFSalesNotification(notice(new NOFSalesNotification(), "3", "DECLINED")));
        assertFalse(db.updateNOFSalesNotification(notice(new NOFSalesNotification(), "3", "APPROVED")));
        assertEquals("DECLINED", db.getAllNOFTransactions(0).get(0).getData().getStatus());
        db.saveNOFTransactionData(txn(new NofTransactionData(), "N1", "4", null));
        assertEquals(2, db.getNOFTransactionToUpload().size());
        db.updateNOFTransactionToUploaded(db.getNOFTransactionToUpload().get(0));
        assertEquals(1, db.getNOFTransactionToUpload().size());
        db.deleteAllNOFTransactions("ISS", "N1");
        assertTrue(db.getAllNOFTransactions(0).isEmpty());
    }

    /**
     * Saving the same CacheCardData object twice updates its row, since the second FPAN reads
     * back; an empty card ID finds nothing.
     */
    @Test
    public void cachedCardData() throws Exception {
        CacheCardData cache = new CacheCardData();
        cache.setIssuerID("ISS");
        cache.setCardID("C1");
        cache.setFpan("4111");
        db.saveCacheCardData(cache);
        cache.setFpan("4222");
        db.saveCacheCardData(cache);
        assertEquals("4222", db.getCachedCardData("C1").getFPAN());
        assertNull(db.getCachedCardData(""));
        db.deleteCacheCardData(cache);
        assertNull(db.getCachedCardData("C1"));

        // NOF cache rows are found by either card ID or NOF card ID, and each purge method empties
        // its own cache table.
        NOFCacheCardData nof = new NOFCacheCardData();
        nof.setIssuerID("ISS");
        nof.setCardID("C1");
        nof.setNofCardId("N1");
        db.saveNOFCacheCardData(nof);
        db.saveNOFCacheCardData(nof);
        assertEquals("C1", db.getNOFCachedCardDataByNofCardID("N1").getCardID());
        assertEquals("N1", db.getNOFCachedCardDataByCardID("C1").getNofCardId());
        db.purgeNOFCacheCardData();
        assertNull(db.getNOFCachedCardDataByCardID("C1"));
        db.saveCacheCardData(cache);
        db.purgeCacheCardData();
        assertNull(db.getCachedCardData("C1"));
    }

    /**
     * A second save for the same issuer replaces the first: the list from j0 holds one row with
     * the later modulus and check value, and another issuer finds nothing.
     */
    @Test
    public void publicKeyReplacesEarlierKey() throws Exception {
        assertTrue(db.savePublicKey("ISS", "0100", "03"));
        assertTrue(db.savePublicKey("ISS", "0200", "010001", "05", "ABCDEF"));
        PublicKeyData key = db.getPublicKeyData("ISS");
        assertEquals("0200", key.getModulus());
        assertEquals("ABCDEF", key.getCheckValue());
        assertEquals(1, db.getDbHelper().getPublicKeyDao().j0().size());
        assertNull(db.getPublicKeyData("OTHER"));

        // With the table dropped both savePublicKey forms return false rather than throw, so
        // failures come back through the return value.
        db.getDbHelper().getWritableDatabase().execSQL("DROP TABLE public_key");
        assertFalse(db.savePublicKey("ISS", "0100", "03"));
        assertFalse(db.savePublicKey("ISS", "0200", "010001", "05", "ABCDEF"));
    }

    @Test
    public void systemParameters() throws Exception {
        // Setting an existing name replaces its value, leaving one row in the parameter table.
        SystemParam.setStringParameter("A", "1");
        SystemParam.setStringParameter("A", "2");
        assertEquals("2", SystemParam.getStringParameter("A"));
        assertEquals(1, db.getDbHelper().getSystemParamDao().j0().size());
        // Date parameters are written and read with the getDateFormatter pattern, and a stored
        // value that does not parse reads back as null.
        Date date = SystemParam.getDateFormatter().parse("20240102030405");
        SystemParam.setDateParameter(SystemParam.LAST_DB_ENCRYPT_DATE, date);
        assertEquals(date, SystemParam.getDateParameter(SystemParam.LAST_DB_ENCRYPT_DATE));
        SystemParam.setStringParameter("BAD", "x");
        assertNull(SystemParam.getDateParameter("BAD"));

        SystemParam.setEncryptedDEK1("d1");
        SystemParam.setEncryptedDEK1Backup("d1b");
        SystemParam.setEncryptedDEK2("d2");
        SystemParam.setEncryptedDEK2Backup("d2b");
        SystemParam.setKEK("kek");
        SystemParam.setSalt("salt");
        SystemParam.setDBVersion("3");
        assertEquals("d1 d1b d2 d2b kek salt 3", String.join(" ", SystemParam.getEncryptedDEK1(),
                SystemParam.getEncryptedDEK1Backup(), SystemParam.getEncryptedDEK2(),
                SystemParam.getEncryptedDEK2Backup(), SystemParam.getKEK(), SystemParam.getSalt(),
                SystemParam.getDBVersion()));

        // setDefaultCard stores issuer, card and token as one comma-joined string: getDefaultCard
        // splits it and getDefaultNOFCard returns it whole. getActiveCard looks up the card it
        // names, and an empty token ID matches none.
        db.createCard(card(new CardData(), "C1", "T1", "active", 5));
        SystemParam.setDefaultCard("ISS", "C1", "T1");
        assertArrayEquals(new String[]{"ISS", "C1", "T1"}, SystemParam.getDefaultCard());
        assertEquals("ISS,C1,T1", SystemParam.getDefaultNOFCard());
        assertEquals("C1", db.getActiveCard().getCardID());
        SystemParam.setDefaultCard("ISS", "C1", "");
        assertNull(db.getActiveCard());

        SystemParam.removeParameter(SystemParam.DEFAULT_CARD);
        assertNull(SystemParam.getDefaultNOFCard());
    }

    /**
     * The card built from an AccountProvisioningCard copies tokens per download and TTL, and maps
     * the capitalised "Suspended" to SUSPENDED and an unknown state such as "closed" to ERROR.
     */
    @Test
    public void cardDataFromProvisioningAndMasking() {
        AccountProvisioningCard provisioned = new AccountProvisioningCard();
        provisioned.setCardID("C1");
        provisioned.setNumTokensPerDownload(8);
        provisioned.setTtl(45);
        provisioned.setCardState("Suspended");
        provisioned.setEncryptedTLV("0123456789ABCDEF");
        CardData card = new CardData(provisioned);
        assertEquals(8, card.getNumberOfTokenPerDownload());
        assertEquals(45, card.getTtlMins());
        assertEquals(TokenStatus.SUSPENDED, card.getCardTokenState());
        card.setCardState("closed");
        assertEquals(TokenStatus.ERROR, card.getCardTokenState());
        // TLVs are masked to their first eight characters plus "...", both in toString and in the
        // list form, while a value as short as "ab" is shown whole.
        assertTrue(card.toString().contains("encryptedTLVs='01234567...'"));
        assertEquals("[01234567...,ab]", card.maskListTLVString(List.of("0123456789", "ab")));
    }
}
