/*
 * Keeps a single shared instance that wraps an ORMLite-style DBHelper and holds every read and
 * write the SDK makes on card, token, public key, cache card and transaction tables, with a
 * parallel "NOF" set of methods for the second card family. initialise must run before
 * getInstance, purgeAllData or any method that reaches the tables through getInstance, or those
 * calls throw DBNotInitialisedException. Most queries filter on the pair issuerID and cardID
 * (cardOID for tokens), so one issuer's card is the usual unit of work. Token counts, token purges
 * and card settings combine in getNumberOfKeysToDownload to size a key download. Sales
 * notifications update a stored transaction matched by tokenID, issuerId and atc.
 */
package com.zalnovex.nets.hcesdk.orm;

import android.content.Context;

import com.zalnovex.nets.hcesdk.exception.DBNotInitialisedException;
import com.zalnovex.nets.hcesdk.model.CardAction;
import com.zalnovex.nets.hcesdk.model.NofTransaction;
import com.zalnovex.nets.hcesdk.model.TokenStatus;
import com.zalnovex.nets.hcesdk.model.Transaction;
import com.zalnovex.nets.hcesdk.orm.database.CacheCardData;
import com.zalnovex.nets.hcesdk.orm.database.CardData;
import com.zalnovex.nets.hcesdk.orm.database.NOFCacheCardData;
import com.zalnovex.nets.hcesdk.orm.database.NOFCardData;
import com.zalnovex.nets.hcesdk.orm.database.NOFTokenData;
import com.zalnovex.nets.hcesdk.orm.database.NofTransactionData;
import com.zalnovex.nets.hcesdk.orm.database.PublicKeyData;
import com.zalnovex.nets.hcesdk.orm.database.TokenData;
import com.zalnovex.nets.hcesdk.orm.database.TransactionData;
import com.zalnovex.netspay.notification.NOFSalesNotification;
import com.zalnovex.netspay.notification.SalesNotification;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.SelectArg;
import com.quamera.nofsdk.o.KeyCache;
import com.quamera.nofsdk.o.Logger;

import ig.d_2;
import ig.h_2;
import ig.k_2;
import ig.p_2;
import ig.q_2;

import java.io.File;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Every method works on the DBHelper held in dbHelper; several also go through the static
 * instance, so both must refer to the same helper for results to agree.
 */
public class DB {

	/**
	 * Tag passed to every Logger call in this class; it is public and not final, so other code can
	 * reassign it.
	 */
	public static String LOGTAG = "com.zalnovex.nets.hcesdk.orm.DB";

	/**
	 * Singleton set once by initialise and returned by getInstance; it stays null until initialise
	 * runs.
	 */
	public static DB db;

	public DBHelper dbHelper;

	/**
	 * Only stores the helper; the static singleton is left unchanged, so instances built here are
	 * not what getInstance returns.
	 */
	public DB(DBHelper helper) {
		setDbHelper(helper);
	}

	/**
	 * Reads NOF transactions for one cardID; a positive maxNos adds an extra builder call that
	 * takes the count as a long, while zero or a negative value leaves that call out.
	 */
	private ArrayList<NofTransactionData> getAllNOFTransactionData(String cardID, int maxNos) throws SQLException{

		h_2<NofTransactionData> query = null;
		if (maxNos > 0) {
			k_2<NofTransactionData, Long> queryBuilder = getDbHelper().getNOFTransactionDao().Z();
			queryBuilder.k().f("cardID", cardID);
			query = queryBuilder.D("ID", false).z((long)maxNos).E();
		}else{
			k_2<NofTransactionData, Long> queryBuilder = getDbHelper().getNOFTransactionDao().Z();
			queryBuilder.k().f("cardID", cardID);
			query = queryBuilder.D("ID", false).E();
		}

		// The DAO result is cast to ArrayList, so this relies on the DAO handing back an ArrayList
		// instance.
		return (ArrayList<NofTransactionData>) getDbHelper().getNOFTransactionDao().T0(query);
	}

	/**
	 * Same as the single-key overload, but the conditions also include issuerId alongside cardID.
	 */
	private ArrayList<NofTransactionData>  getAllNOFTransactionData(String issuerID, String cardID, int numberOfRecords) throws  SQLException{

		h_2<NofTransactionData> query = null;
		if (numberOfRecords > 0) {
			k_2<NofTransactionData, Long> queryBuilder = getDbHelper().getNOFTransactionDao().Z();
			queryBuilder.k().f("issuerId", issuerID).c().f("cardID", cardID);
			query = queryBuilder.D("ID", false).z((long)numberOfRecords).E();
		} else {
			k_2<NofTransactionData, Long> queryBuilder = getDbHelper().getNOFTransactionDao().Z();
			queryBuilder.k().f("issuerId", issuerID).c().f("cardID", cardID);
			query = queryBuilder.D("ID", false).E();
		}

		return (ArrayList<NofTransactionData>) getDbHelper().getNOFTransactionDao().T0(query);
	}

	/**
	 * Card-family counterpart of the NOF helper above; a positive maxNos adds the count call,
	 * anything else omits it.
	 */
	private ArrayList<TransactionData> getAllTransactionData(String cardID, int maxNos) throws SQLException{

		h_2<TransactionData> query = null;
		if (maxNos > 0) {
			k_2<TransactionData, Long> queryBuilder = getDbHelper().getTransactionDao().Z();
			queryBuilder.k().f("cardID", cardID);
			query = queryBuilder.D("ID", false).z((long)maxNos).E();
		}else{
			k_2<TransactionData, Long> queryBuilder = getDbHelper().getTransactionDao().Z();
			queryBuilder.k().f("cardID", cardID);
			query = queryBuilder.D("ID", false).E();
		}

		return (ArrayList<TransactionData>) getDbHelper().getTransactionDao().T0(query);
	}

	/**
	 * Adds issuerId to the conditions of the single-key overload; numberOfRecords of zero or below
	 * leaves out the count call.
	 */
	private ArrayList<TransactionData>  getAllTransactionData(String issuerID, String cardID, int numberOfRecords) throws  SQLException{

		h_2<TransactionData> query = null;
		if (numberOfRecords > 0) {
			k_2<TransactionData, Long> queryBuilder = getDbHelper().getTransactionDao().Z();
			queryBuilder.k().f("issuerId", issuerID).c().f("cardID", cardID);
			query = queryBuilder.D("ID", false).z((long)numberOfRecords).E();
		} else {
			k_2<TransactionData, Long> queryBuilder = getDbHelper().getTransactionDao().Z();
			queryBuilder.k().f("issuerId", issuerID).c().f("cardID", cardID);
			query = queryBuilder.D("ID", false).E();
		}

		return (ArrayList<TransactionData>) getDbHelper().getTransactionDao().T0(query);
	}

	/**
	 * Throws rather than returning null, so callers can be sure of a non-null DB once this
	 * returns.
	 */
	public static DB getInstance() throws DBNotInitialisedException {
		if(db==null){
			throw new DBNotInitialisedException();
		}
		return db;
	}

	/**
	 * Only the first call builds the DB; later calls keep the existing helper whatever Context
	 * they pass.
	 */
	public static void initialise(Context context){
		if(db==null){
			db = new DB(OpenHelperManager.getHelper(context, DBHelper.class));
		}
	}

	/**
	 * Static and routed through getInstance, so it throws DBNotInitialisedException before any
	 * table is touched if initialise has not run.
	 */
	public static void purgeAllData(Context context) throws DBNotInitialisedException, SQLException{


		Logger.debug(LOGTAG, "Clearing all data in the DB");
		getInstance().getDbHelper().getTokenDao().m0().m();
		getInstance().getDbHelper().getCardDao().m0().m();
		getInstance().getDbHelper().getPublicKeyDao().m0().m();
		getInstance().getDbHelper().getSystemParamDao().m0().m();
		getInstance().getDbHelper().getTransactionDao().m0().m();
		getInstance().getDbHelper().getCacheCardDao().m0().m();

		getInstance().getDbHelper().getNOFTokenDao().m0().m();
		getInstance().getDbHelper().getNOFCardDao().m0().m();
		getInstance().getDbHelper().getNOFCacheCardDao().m0().m();
		getInstance().getDbHelper().getNOFTransactionDao().m0().m();

		// delete the files ending with ".a"
		File[] fileNames = context.getFilesDir().listFiles();

		// File.listFiles returns null when the files directory cannot be listed, which this branch
		// only logs.
		if(fileNames!=null){
			for(int i=0; i<fileNames.length; i++){
				if(fileNames[i].getName().endsWith(".a")){
					// Each delete is wrapped on its own, so an exception on one file does not stop
					// the rest of the loop; the boolean from delete() is not checked.
					try{
						Logger.warn(LOGTAG, "Deleting : " + fileNames[i].getName());
						fileNames[i].delete();
					}catch(Exception e){
						Logger.warn(LOGTAG, "Exception in deleting : " + fileNames[i].getName());
					}
				}else{
					Logger.debug(LOGTAG, "Keeping : " + fileNames[i].getName());
				}
			}
		}else{
			Logger.warn(LOGTAG, "Null file names");
		}

		// Runs after the tables and files, so the in-memory key cache is emptied together with the
		// stored data.
		KeyCache.cache.clear();

	}

	/**
	 * The SQLException is logged and then rethrown, so callers still see the failure.
	 */
	public void createCard(CardData card) throws SQLException {
		Logger.debug(LOGTAG, "In createCard : " + card.getIssuerID() + " - " + card.getCardID() + " - " + card.getTokenID());

		try{
			getDbHelper().getCardDao().z1(card);
		}catch(java.sql.SQLException e){
			Logger.warn(LOGTAG, "Create card exception + " + e.getMessage());
			throw e;
		}

	}

	public void createNOFCard(NOFCardData card) throws SQLException {
		// Copies nofCardID into cardID before the write, so methods that match on cardID, such as
		// hasNOFCard and deleteAllNOFCard, see the NOF card id there.
		card.setCardID(card.getNofCardID());
		Logger.debug(LOGTAG, "In createCard : " + card.getIssuerID() + " - " + card.getNofCardID() + " - " + card.getTokenID());

		try{
			getDbHelper().getNOFCardDao().z1(card);
		}catch(java.sql.SQLException e){
			Logger.warn(LOGTAG, "Create card exception + " + e.getMessage());
			throw e;
		}

	}

	public void createNOFToken(NOFTokenData token) throws SQLException {
		// The creation time set here is what purgeExpiredNOFToken compares with now minus the TTL.
		token.setCreateDT(new Date());
		getDbHelper().getNOFTokenDao().z1(token);
	}

	public void createToken(TokenData token) throws SQLException {
		// The creation time set here is what purgeExpiredToken compares with now minus the TTL.
		token.setCreateDT(new Date());
		getDbHelper().getTokenDao().z1(token);
	}

	/**
	 * Matching rows are fetched first and then passed one at a time to the DAO, so the work grows
	 * with the number of matches.
	 */
	public void deleteAllCard(String issuerID, String cardID) throws SQLException {

		// delete all matching cards
		List<CardData> laCards = getDbHelper().getCardDao().T0(
				getDbHelper().getCardDao().Z()
						.k().f("cardID", cardID)
						.c().f("issuerID", issuerID).p());

		// A null result is skipped, so no match means nothing happens.
		if(laCards!=null){
			for(CardData card : laCards) {
				getDbHelper().getCardDao().L(card);
			}
		}


	}

	/**
	 * NOF counterpart of deleteAllCard; the cardID passed here is compared with the cardID column,
	 * which createNOFCard fills from nofCardID.
	 */
	public void deleteAllNOFCard(String issuerID, String cardID) throws SQLException {

		// delete all matching cards
		List<NOFCardData> laCards = getDbHelper().getNOFCardDao().T0(
				getDbHelper().getNOFCardDao().Z()
						.k().f("cardID", cardID)
						.c().f("issuerID", issuerID).p());

		if(laCards!=null){
			for(NOFCardData card : laCards) {
				getDbHelper().getNOFCardDao().L(card);
			}
		}


	}

	/**
	 * Tokens use the column name cardOID where cards use cardID; the same cardID value goes into
	 * it.
	 */
	public void deleteAllNOFTokens(String issuerID, String cardID) throws SQLException{
		Logger.warn(LOGTAG, "Deleting all tokens for issuer " + issuerID + " card Id " + cardID);

		d_2<NOFTokenData, Long> deleteBuilder = getDbHelper().getNOFTokenDao().m0();
		deleteBuilder.k().f("cardOID", cardID).c().f("issuerID", issuerID);
		deleteBuilder.m();
	}

	public void deleteAllNOFTransactions(String issuerID, String cardID) throws SQLException {

		// A null or empty issuerID or cardID returns before any builder is made, so this can never
		// run with a blank key.
		if (issuerID == null || issuerID.isEmpty()) {
			return;
		}

		if (cardID == null || cardID.isEmpty()) {
			return;
		}

		d_2<NofTransactionData, Long> deleteBuilder = getDbHelper().getNOFTransactionDao().m0();
		deleteBuilder.k().f("issuerId", issuerID).c().f("cardID", cardID);
		deleteBuilder.m();

	}

	/**
	 * Card-family version of deleteAllNOFTokens, matching cardOID and issuerID on the token table.
	 */
	public void deleteAllTokens(String issuerID, String cardID) throws SQLException{
		Logger.warn(LOGTAG, "Deleting all tokens for issuer " + issuerID + " card Id " + cardID);

		d_2<TokenData, Long> deleteBuilder = getDbHelper().getTokenDao().m0();
		deleteBuilder.k().f("cardOID", cardID).c().f("issuerID", issuerID);
		deleteBuilder.m();
	}

	/**
	 * Same guards as the NOF version: a blank issuerID or cardID makes this a no-op.
	 */
	public void deleteAllTransactions(String issuerID, String cardID) throws SQLException {

		if (issuerID == null || issuerID.isEmpty()) {
			return;
		}

		if (cardID == null || cardID.isEmpty()) {
			return;
		}

		d_2<TransactionData, Long> deleteBuilder = getDbHelper().getTransactionDao().m0();
		deleteBuilder.k().f("issuerId", issuerID).c().f("cardID", cardID);
		deleteBuilder.m();

	}

	/**
	 * The match uses only issuerID and cardID of the argument; its other fields play no part.
	 */
	public final void deleteCacheCardData(CacheCardData cacheCardData) throws SQLException {

		if (cacheCardData == null) {
			return;
		}

		d_2<CacheCardData, Long> delBuilder = getDbHelper().getCacheCardDao().m0();
		delBuilder.k().f("issuerID", cacheCardData.getIssuerID()).c().f("cardID", cacheCardData.getCardID());
		delBuilder.m();

	}

	/**
	 * NOF counterpart of deleteCacheCardData, matching the NOF cache table on issuerID and cardID.
	 */
	public final void deleteNOFCacheCardData(NOFCacheCardData cacheCardData) throws SQLException {

		if (cacheCardData == null) {
			return;
		}

		d_2<NOFCacheCardData, Long> delBuilder = getDbHelper().getNOFCacheCardDao().m0();
		delBuilder.k().f("issuerID", cacheCardData.getIssuerID()).c().f("cardID", cacheCardData.getCardID());
		delBuilder.m();

	}

	/**
	 * Goes through getInstance instead of this instance's helper, so it throws
	 * DBNotInitialisedException when the singleton is unset even though it is called on a DB.
	 */
	public void deleteNOFToken(NOFTokenData tokenData) throws DBNotInitialisedException, SQLException {
		if (tokenData == null) {
			return;
		}
		getInstance().getDbHelper().getNOFTokenDao().L(tokenData);
	}

	/**
	 * Like deleteNOFToken, this goes through the singleton's helper, not this object's.
	 */
	public void deleteToken(TokenData tokenData) throws DBNotInitialisedException, SQLException {
		if (tokenData == null) {
			return;
		}
		getInstance().getDbHelper().getTokenDao().L(tokenData);
	}

	/**
	 * Both exceptions are swallowed, so a missing singleton or a database error looks the same as
	 * having no active card: null.
	 */
	public CardData getActiveCard() {

		try {
			String[] activeCardDetails = SystemParam.getDefaultCard();
			// The default card must have exactly three parts; any other length gives null.
			if (activeCardDetails.length != 3) {
				return null;
			} else {
				// The three parts are passed in the order issuerID, cardID, tokenID to the
				// three-argument getCard.
				CardData card = getInstance().getCard(activeCardDetails[0],
						activeCardDetails[1], activeCardDetails[2]);
				return card;
			}
		} catch (SQLException e) {
		} catch (DBNotInitialisedException e) {
		}

		return null;

	}

	/**
	 * Returns the first non-null NOF card, or null when there is none or a SQLException occurs.
	 */
	public NOFCardData getActiveNOFCard() {
		NOFCardData card = null;

		try {
			card = getFirstNOFCard();
		} catch (SQLException e) {
		}

		return card;
	}

	public List<CardData> getAllCardData() throws  SQLException{

		List<CardData> cards = getDbHelper().getCardDao().j0();
		return cards;
	}

	/**
	 * Unlike getAllCardData, the result is copied into a new ArrayList, so callers may change it
	 * without affecting the DAO's list.
	 */
	public ArrayList<CardData> getAllCards() throws  SQLException{

        h_2<CardData> query = getDbHelper().getCardDao().Z().E();
        List<CardData> data = getDbHelper().getCardDao().T0(query);

        return new ArrayList<CardData>(data);
    }

	public List<NOFCardData> getAllNOFCardData() throws  SQLException{

		List<NOFCardData> cards = getDbHelper().getNOFCardDao().j0();
		return cards;
	}

	/**
	 * Copies the DAO result into a new ArrayList.
	 */
	public ArrayList<NOFCardData> getAllNOFCards() throws  SQLException{

		h_2<NOFCardData> query = getDbHelper().getNOFCardDao().Z().E();
		List<NOFCardData> data = getDbHelper().getNOFCardDao().T0(query);

		return new ArrayList<NOFCardData>(data);
	}

	public List<NOFTokenData> getAllNOFTokenData() throws  SQLException{
		List<NOFTokenData> tokens = getDbHelper().getNOFTokenDao().j0();
		return tokens;
	}

	/**
	 * Reads across all cards; a positive maxNumberOfRecords adds the count call, otherwise that
	 * call is left out.
	 */
	public ArrayList<NofTransaction> getAllNOFTransactions(int maxNumberOfRecords) throws SQLException {

		List<NofTransactionData> tData = null;
		if (maxNumberOfRecords > 0) {
			tData = getDbHelper().getNOFTransactionDao().T0(getDbHelper().getNOFTransactionDao().Z().D("ID", false).z((long)maxNumberOfRecords).E());
		} else {
			tData = getDbHelper().getNOFTransactionDao().T0(getDbHelper().getNOFTransactionDao().Z().D("ID", false).E());
		}

		ArrayList<NofTransaction> listObjects = new ArrayList<NofTransaction>();
		// The returned list is always new, so a null or empty DAO result yields an empty list,
		// never null.
		if (tData != null && !tData.isEmpty()) {
			for (NofTransactionData data : tData) {
				listObjects.add(new NofTransaction(data));
			}
		}
		return listObjects;
	}

	/**
	 * Each stored row is wrapped in a NofTransaction; an empty result gives an empty list.
	 */
	public ArrayList<NofTransaction> getAllNOFTransactions(String cardID, int maxNumberOfRecords) throws SQLException {

		List<NofTransactionData> tData = getAllNOFTransactionData(cardID, maxNumberOfRecords);

		ArrayList<NofTransaction> listObjects = new ArrayList<NofTransaction>();
		if (tData != null && !tData.isEmpty()) {
			for (NofTransactionData data : tData) {
				listObjects.add(new NofTransaction(data));
			}
		}
		return listObjects;

	}

	public List<TokenData> getAllTokenData() throws  SQLException{
		List<TokenData> tokens = getDbHelper().getTokenDao().j0();
		return tokens;
	}

	/**
	 * Card-family counterpart of getAllNOFTransactions(int), wrapping each row in a Transaction.
	 */
	public ArrayList<Transaction> getAllTransactions(int maxNumberOfRecords) throws SQLException {

		List<TransactionData> tData = null;
		if (maxNumberOfRecords > 0) {
			tData = getDbHelper().getTransactionDao().T0(getDbHelper().getTransactionDao().Z().D("ID", false).z((long)maxNumberOfRecords).E());
		} else {
			tData = getDbHelper().getTransactionDao().T0(getDbHelper().getTransactionDao().Z().D("ID", false).E());
		}

		ArrayList<Transaction> listObjects = new ArrayList<Transaction>();
		if (tData != null && !tData.isEmpty()) {
			for (TransactionData data : tData) {
				listObjects.add(new Transaction(data));
			}
		}
		return listObjects;
	}

	public ArrayList<Transaction> getAllTransactions(String cardID, int maxNumberOfRecords) throws SQLException {

		List<TransactionData> tData = getAllTransactionData(cardID, maxNumberOfRecords);

		ArrayList<Transaction> listObjects = new ArrayList<Transaction>();
		if (tData != null && !tData.isEmpty()) {
			for (TransactionData data : tData) {
				listObjects.add(new Transaction(data));
			}
		}
		return listObjects;

	}

	/**
	 * A null or empty cardID returns null without a query; otherwise the first matching row is
	 * returned, so duplicates past the first are ignored.
	 */
	public final CacheCardData getCachedCardData(String cardID) throws SQLException {

		if (cardID == null || cardID.isEmpty()) {
			return null;
		}

		List<CacheCardData> cardDatas = getDbHelper().getCacheCardDao().T0(
				getDbHelper().getCacheCardDao().Z().k().f("cardID", cardID)
						.p());

		if (cardDatas != null && !cardDatas.isEmpty()) {
			return cardDatas.get(0);
		}
		return null;
	}

	public CardData getCard(String issuerID, String cardID) throws SQLException {
		return getDbHelper().getCardDao().U(
				getDbHelper().getCardDao().Z().k().f("cardID", cardID)
						.c()
						.f("issuerID", issuerID)
						.p());
	}

	/**
	 * Used by getActiveCard with the three parts of the default card.
	 */
	public CardData getCard(String issuerID, String cardID, String tokenID) throws SQLException {

		return getDbHelper().getCardDao().U(
				getDbHelper().getCardDao().Z().k().f("cardID", cardID)
						.c()
						.f("issuerID", issuerID)
						.c()
						.f("tokenID", tokenID)
						.p());

	}

	/**
	 * Returns 0 when no card matches, so a missing card and a zero total give the same answer.
	 */
	public long getCummulativeAmount(String issuerID, String cardOID, String tokenID) throws SQLException {

		CardData cardData = getDbHelper().getCardDao().U(
				getDbHelper().getCardDao().Z().k().f("cardID", cardOID)
						.c()
						.f("issuerID", issuerID)
						.c()
						.f("tokenID", tokenID)
						.p());

		if (cardData == null) {
			return 0;
		} else {
			return cardData.getCummulativeAmount();
		}

	}

	public DBHelper getDbHelper() {
		return dbHelper;
	}

	/**
	 * Walks the copied list and returns the first non-null element; an empty table gives null.
	 */
	public NOFCardData getFirstNOFCard() throws SQLException {

		ArrayList<NOFCardData> cards = getAllNOFCards();
		if (cards == null) {
			return null;
		}
		for (NOFCardData cardData: cards) {
			if (cardData != null) {
				return cardData;
			}
		}
		return null;

	}

	/**
	 * Matches on the cardID column, unlike the next method, which matches nofCardID.
	 */
	public final NOFCacheCardData getNOFCachedCardDataByCardID(String cardID) throws SQLException {

		if (cardID == null || cardID.isEmpty()) {
			return null;
		}

		List<NOFCacheCardData> cardDatas = getDbHelper().getNOFCacheCardDao().T0(
				getDbHelper().getNOFCacheCardDao().Z().k().f("cardID", cardID)
						.p());

		if (cardDatas != null && !cardDatas.isEmpty()) {
			return cardDatas.get(0);
		}
		return null;
	}

	/**
	 * The parameter is named cardID but is compared with the nofCardID column.
	 */
	public final NOFCacheCardData getNOFCachedCardDataByNofCardID(String cardID) throws SQLException {

		if (cardID == null || cardID.isEmpty()) {
			return null;
		}

		List<NOFCacheCardData> cardDatas = getDbHelper().getNOFCacheCardDao().T0(
				getDbHelper().getNOFCacheCardDao().Z().k().f("nofCardID", cardID)
						.p());

		if (cardDatas != null && !cardDatas.isEmpty()) {
			return cardDatas.get(0);
		}
		return null;
	}

	/**
	 * Uses the column name nof_card_id, while the cache card lookup above uses nofCardID.
	 */
	public NOFCardData getNOFCard(String cardID) throws SQLException {
		return getDbHelper().getNOFCardDao().U(
				getDbHelper().getNOFCardDao().Z().k().f("nof_card_id", cardID).p());

	}

	public NOFCardData getNOFCard(String issuerID, String cardID) throws SQLException {
		return getDbHelper().getNOFCardDao().U(
				getDbHelper().getNOFCardDao().Z().k().f("cardID", cardID)
						.c()
						.f("issuerID", issuerID)
						.p());
	}

	public NOFCardData getNOFCard(String issuerID, String cardID, String tokenID) throws SQLException {

		return getDbHelper().getNOFCardDao().U(
				getDbHelper().getNOFCardDao().Z().k().f("cardID", cardID)
						.c()
						.f("issuerID", issuerID)
						.c()
						.f("tokenID", tokenID)
						.p());

	}

	public NOFCardData getNOFCardByNOFID(String cardID) throws SQLException {
		return getDbHelper().getNOFCardDao().U(
				getDbHelper().getNOFCardDao().Z().k().f("nof_card_id", cardID)
						.p());
	}

	public long getNOFCummulativeAmount(String issuerID, String cardOID, String tokenID) throws SQLException {
		// A NOFCardData is assigned to a CardData variable, so NOFCardData is a CardData and
		// shares getCummulativeAmount.
		CardData cardData = getDbHelper().getNOFCardDao().U(
				getDbHelper().getNOFCardDao().Z().k().f("cardID", cardOID)
						.c()
						.f("issuerID", issuerID)
						.c()
						.f("tokenID", tokenID)
						.p());

		if (cardData == null) {
			return 0;
		} else {
			return cardData.getCummulativeAmount();
		}
	}

	/**
	 * Counts every NOF token for the issuer and card, regardless of tokenID; a null list counts as
	 * 0.
	 */
	public int getNOFTokenCount(String issuerID, String cardOID) throws SQLException {
		List<NOFTokenData> tokens  = getDbHelper().getNOFTokenDao().T0(
				getDbHelper().getNOFTokenDao().Z().k().f("cardOID", cardOID).c()
						.f("issuerID", issuerID)
						.p());
		if (tokens == null) {
			return 0;
		} else {
			return tokens.size();
		}
	}

	/**
	 * Adds an ordering call on "id" before the DAO call, so which token comes back depends on that
	 * order.
	 */
	public NOFTokenData getNOFTokenData(String issuerID, String cardOID) throws SQLException {
		k_2<NOFTokenData, Long> qBuilder = getDbHelper().getNOFTokenDao().Z();
		qBuilder.k().f("cardOID", cardOID).c().f("issuerID", issuerID);
		qBuilder.D("id", true);
		return getDbHelper().getNOFTokenDao().U(qBuilder.E());
	}

	public NOFTokenData getNOFTokenData(String issuerID, String cardOID, String tokenID) throws SQLException  {
		k_2<NOFTokenData, Long> qBuilder = getDbHelper().getNOFTokenDao().Z();
		qBuilder.k().f("cardOID", cardOID).c().f("issuerID", issuerID)
				.c().f("tokenID", tokenID);
		qBuilder.D("id", true);

		return getDbHelper().getNOFTokenDao().U(qBuilder.E());
	}

	/**
	 * Selects rows whose uploaded value is 0; updateNOFTransactionToUploaded sets it to 1 so the
	 * same row is not picked again.
	 */
	public ArrayList<NofTransactionData> getNOFTransactionToUpload() throws SQLException {

		List<NofTransactionData> tData = getDbHelper().getNOFTransactionDao().T0(
				getDbHelper().getNOFTransactionDao().Z().k().f("uploaded", 0)
						.p());
		return new ArrayList<NofTransactionData>(tData);
	}

	/**
	 * tokenID is accepted but not used; the count covers all tokens for issuerID and cardOID,
	 * unlike getNoOfNOFKeys.
	 */
	public int getNoOfKeys(String issuerID, String cardOID, String tokenID) throws SQLException {
		List<TokenData> tokens  = getDbHelper().getTokenDao().T0(
				getDbHelper().getTokenDao().Z().k().f("cardOID", cardOID).c()
						.f("issuerID", issuerID)
						.p());
		if (tokens == null) {
			return 0;
		} else {
			return tokens.size();
		}
	}

	/**
	 * Unlike getNoOfKeys, tokenID is part of the conditions, so only tokens of that token id are
	 * counted.
	 */
	public int getNoOfNOFKeys(String issuerID, String cardOID, String tokenID) throws SQLException {
		List<NOFTokenData> tokens  = getDbHelper().getNOFTokenDao().T0(
				getDbHelper().getNOFTokenDao().Z().k().f("cardOID", cardOID).c()
						.f("issuerID", issuerID).c().f("tokenID", tokenID)
						.p());
		if (tokens == null) {
			return 0;
		} else {
			return tokens.size();
		}
	}

	/**
	 * Purges tokens past the card's TTL, counts what is left, and returns how many more are needed
	 * to reach the card's per-download number.
	 */
	public int getNumberOfKeysToDownload(String issuerID, String cardOID, String tokenID) {
		CardData card = null;
		int numberOfKeysInDB = 0;
		try {
			// The card is looked up with issuerID and cardOID only; tokenID is not used to find
			// it.
			card = getInstance().getCard(issuerID, cardOID);
			if (card != null) {
				// The purge runs before the count, so the count below only sees tokens that
				// survive the purge.
				getInstance().purgeExpiredToken(issuerID, cardOID,tokenID, card.getTtlMins());
			}
			// If this count throws after the card was found, numberOfKeysInDB stays 0 and the full
			// per-download number is returned.
			numberOfKeysInDB = getInstance().getNoOfKeys(issuerID, cardOID, tokenID);
		} catch (DBNotInitialisedException e) {
		} catch (SQLException e) {
		}

		// A missing card, or a failure before it was found, gives 0 keys to download.
		if (card == null) {
			return 0;
		}

		int maxTokensToDownload = card.getNumberOfTokenPerDownload();

		Logger.warn(LOGTAG, "Number of keys left : " + numberOfKeysInDB);
		Logger.warn(LOGTAG, "Max keys to download : " + maxTokensToDownload );

		// Example: 10 per download with 3 stored gives 7; with 12 stored the difference is -2 and
		// Math.max clamps it to 0.
		return Math.max(maxTokensToDownload - numberOfKeysInDB, 0);
	}

	public int getNumberOfNOFKeysToDownload(String issuerID, String cardOID, String tokenID) {
		CardData card = null;
		int numberOfKeysInDB = 0;
		try {
			// Unlike the card-family version, the NOF card is looked up with tokenID as well.
			card = getInstance().getNOFCard(issuerID, cardOID, tokenID);
			if (card != null) {
				getInstance().purgeExpiredNOFToken(issuerID, cardOID, tokenID, card.getTtlMins());
			}
			numberOfKeysInDB = getInstance().getNoOfNOFKeys(issuerID, cardOID, tokenID);
		} catch (DBNotInitialisedException e) {
		} catch (SQLException e) {
		}

		if (card == null) {
			return 0;
		}

		// Only an ACTIVE card token state asks for keys; any other state returns 0 even when
		// tokens are short.
		if (card.getCardTokenState() != TokenStatus.ACTIVE) {
			return 0;
		}

		int maxTokensToDownload = card.getNumberOfTokenPerDownload();

		// Same clamp as above: 5 per download with 2 stored gives 3, and more stored than allowed
		// gives 0.
		return Math.max(maxTokensToDownload - numberOfKeysInDB, 0);
	}

	/**
	 * A SQLException is logged and turned into null, so callers cannot tell an error from a
	 * missing key.
	 */
	public PublicKeyData getPublicKeyData(String issuerID){
		try {
			return getDbHelper().getPublicKeyDao().U(
					getDbHelper().getPublicKeyDao().Z().k()
							.f("issuer_id", issuerID)
							.p());
		} catch (SQLException e) {
			Logger.warn(LOGTAG, "Exception in getting public key data for " + issuerID);
			return null;
		}
	}

	/**
	 * Same count as getNoOfKeys without the unused tokenID parameter.
	 */
	public int getTokenCount(String issuerID, String cardOID) throws SQLException {
		List<TokenData> tokens  = getDbHelper().getTokenDao().T0(
				getDbHelper().getTokenDao().Z().k().f("cardOID", cardOID).c()
						.f("issuerID", issuerID)
						.p());
		if (tokens == null) {
			return 0;
		} else {
			return tokens.size();
		}
	}

	/**
	 * Card-family counterpart of getNOFTokenData, with the same ordering call on "id".
	 */
	public TokenData getTokenData(String issuerID, String cardOID) throws SQLException {
		k_2<TokenData, Long> qBuilder = getDbHelper().getTokenDao().Z();
		qBuilder.k().f("cardOID", cardOID).c().f("issuerID", issuerID);
		qBuilder.D("id", true);
		return getDbHelper().getTokenDao().U(qBuilder.E());
	}

	public TokenData getTokenData(String issuerID, String cardOID, String tokenID) throws SQLException {
		k_2<TokenData, Long> qBuilder = getDbHelper().getTokenDao().Z();
		qBuilder.k().f("cardOID", cardOID).c().f("issuerID", issuerID)
				.c().f("tokenID", tokenID);
		qBuilder.D("id", true);
		return getDbHelper().getTokenDao().U(qBuilder.E());
	}

	/**
	 * Card-family counterpart of getNOFTransactionToUpload, selecting rows with uploaded 0.
	 */
	public ArrayList<TransactionData> getTransactionToUpload() throws SQLException {

		List<TransactionData> tData = getDbHelper().getTransactionDao().T0(
				getDbHelper().getTransactionDao().Z().k().f("uploaded", 0)
						.p());
		return new ArrayList<>(tData);
	}

	/**
	 * True when at least one card row matches; a null result counts as false.
	 */
	public boolean hasCard(String issuerID, String cardID) throws SQLException {

		List<CardData> tData = getDbHelper().getCardDao().T0(
				getDbHelper().getCardDao().Z().k().f("cardID", cardID)
						.c()
						.f("issuerID", issuerID)
						.p());

		if (tData != null && tData.size() > 0) {
			return true;
		} else {
			return false;
		}

	}

	public boolean hasNOFCard(String issuerID, String cardID) throws SQLException {

		List<NOFCardData> tData = getDbHelper().getNOFCardDao().T0(
				getDbHelper().getNOFCardDao().Z().k().f("cardID", cardID)
						.c()
						.f("issuerID", issuerID)
						.p());

		if (tData != null && tData.size() > 0) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Clears the whole cache card table, not one issuer's entries, and requires the singleton.
	 */
	public final void purgeCacheCardData() throws DBNotInitialisedException, SQLException {
		getInstance().getDbHelper().getCacheCardDao().m0().m();
	}

	/**
	 * Purges token for the given issuer id, card oid and token id
	 * Be cautious with the ttlMins. If set to 0 all the tokens will be purged
	 */
	public void purgeExpiredNOFToken(String issuerID, String cardOID, String tokenID, int ttlMins) throws SQLException {
		// Example: ttlMins of 30 gives a cut-off 30 * 60 * 1000 = 1,800,000 ms before now, passed
		// with createDt to the builder.
		long currentTime = System.currentTimeMillis();
		long minTime = currentTime - (ttlMins * 60 * 1000L);
		Date minDate = new Date(minTime);

		d_2<NOFTokenData, Long> deleteBuilder = getDbHelper().getNOFTokenDao().m0();
		// All four conditions apply here, including tokenID, so only tokens of that token id are
		// purged.
		deleteBuilder.k().f("cardOID", cardOID).c().f("issuerID", issuerID)
				.c().f("tokenID", tokenID)
				.c().k("createDt", minDate);
		deleteBuilder.m();

	}

	/**
	 * Purges token for the given issuer id and card oid
	 * Be cautious with the ttlMins. If set to 0 all the tokens will be purged
	 */
	public void purgeExpiredToken(String issuerID, String cardOID, String tokenID, int ttlMins) throws SQLException {

		Logger.debug(LOGTAG, "Purging tokens more than " + " " + ttlMins + " min");

		long currentTime = System.currentTimeMillis();
		long minTime = currentTime - (ttlMins * 60 * 1000L);
		Date minDate = new Date(minTime);

		d_2<TokenData, Long> deleteBuilder = getDbHelper().getTokenDao().m0();
		// The conditions use only cardOID, issuerID and createDt; tokenID is logged nowhere and
		// takes no part, so all tokens of the card are purged.
		deleteBuilder.k().f("cardOID", cardOID).c().f("issuerID", issuerID)
				.c().k("createDt", minDate);

		// The count returned by the builder is only logged.
		int deletedEntries = deleteBuilder.m();
		Logger.debug(LOGTAG, "Number of tokens deleted : " + deletedEntries);

	}

	public final void purgeNOFCacheCardData() throws DBNotInitialisedException, SQLException {
		getInstance().getDbHelper().getNOFCacheCardDao().m0().m();
	}

	/**
	 * A null argument is ignored; otherwise any entry for the same issuerID and cardID is cleared
	 * first, then the new one is written through the singleton's helper.
	 */
	public final void saveCacheCardData(CacheCardData data) throws DBNotInitialisedException, SQLException {

		if (data == null) {
			return;
		}

		deleteCacheCardData(data);
		getInstance().getDbHelper().getCacheCardDao().z1(data);
	}

	/**
	 * Same delete-then-write step as saveCacheCardData on the NOF cache table.
	 */
	public final void saveNOFCacheCardData(NOFCacheCardData data) throws DBNotInitialisedException, SQLException {

		if (data == null) {
			return;
		}

		deleteNOFCacheCardData(data);
		getInstance().getDbHelper().getNOFCacheCardDao().z1(data);
	}



	/**
	 * Writes through the singleton's helper, so it needs initialise to have run.
	 */
	public void saveNOFTransactionData(NofTransactionData data) throws DBNotInitialisedException, SQLException {
		getInstance().getDbHelper().getNOFTransactionDao().z1(data);
	}

	/**
	 * Clears the stored key of this issuer first, so each issuer keeps at most the one key written
	 * here.
	 */
	public boolean savePublicKey(String issuerID, String hexLength, String hexValue){

		try {
			d_2<PublicKeyData, Long> deleteBuilder = getDbHelper().getPublicKeyDao().m0();
			deleteBuilder.k().f("issuer_id", issuerID);
			deleteBuilder.m();

			PublicKeyData data = new PublicKeyData();

			data.setIssuerID(issuerID);

			// hexValue is stored as the exponent and hexLength as the modulus, so callers must
			// pass them in that order.
			data.setExponent(hexValue);
			data.setModulus(hexLength);
			getDbHelper().getPublicKeyDao().z1(data);
			return true;
		}catch (SQLException exception){
			Logger.warn(LOGTAG, "SQL error " + exception.getMessage());
		}
		return false;
	}

	/**
	 * Same as the three-argument savePublicKey, also storing the index number and check value.
	 */
	public boolean savePublicKey(String issuerID, String hexLength, String hexValue, String indexNumber, String checkValue){

		try {
			d_2<PublicKeyData, Long> deleteBuilder = getDbHelper().getPublicKeyDao().m0();
			deleteBuilder.k().f("issuer_id", issuerID);
			deleteBuilder.m();

			PublicKeyData data = new PublicKeyData();

			data.setIssuerID(issuerID);

			data.setExponent(hexValue);
			data.setModulus(hexLength);
			data.setIndexNumber(indexNumber);
			data.setCheckValue(checkValue);

			getDbHelper().getPublicKeyDao().z1(data);
			return true;
		}catch (SQLException exception){
			Logger.warn(LOGTAG, "SQL error " + exception.getMessage());
		}
		return false;
	}

	public void saveTransactionData(TransactionData data) throws DBNotInitialisedException, SQLException {
		getInstance().getDbHelper().getTransactionDao().z1(data);
	}

	public void setDbHelper(DBHelper dbHelper) {
		this.dbHelper = dbHelper;
	}

	/**
	 * Trims each issuer and card's NOF transactions to maxRecordsPerTable by deleting an ID range
	 * taken from the head of the list sorted in ascending order by the ordering call with true.
	 */
	public void truncateNOFTransactionTable(long maxRecordsPerTable) throws SQLException{

		// This query passes issuerId and cardID to a builder call and is what drives the outer
		// loop, one issuer and card pair per row.
		List<NofTransactionData> oList = getDbHelper().getNOFTransactionDao().T0(
				getDbHelper().getNOFTransactionDao().Z().y().F("issuerId", "cardID").E());

		if (oList != null) {

			for (int i = 0; i < oList.size(); i++) {

				NofTransactionData oData = oList.get(i);

				if (oData != null) {

					String issuerID = oData.getIssuerID();
					String cardID = oData.getCardID();

					// Rows with a blank issuer or card are skipped, since their keys could not
					// bound the delete.
					if (issuerID == null || issuerID.isEmpty() || cardID == null || cardID.isEmpty()) {
						continue;
					}

					k_2<NofTransactionData, Long> queryBuilder = getDbHelper().getNOFTransactionDao().Z();
					queryBuilder.k().f("issuerId", issuerID).c().f("cardID", cardID);
					// The ordering call on ID with true lists this card's transactions; the loop
					// below treats the first entries as the ones to drop.
					h_2<NofTransactionData> query = queryBuilder.D("ID", true).E();
					ArrayList<NofTransactionData> transactionsOfSameCard = (ArrayList<NofTransactionData>) getDbHelper().getNOFTransactionDao().T0(query);

					// Nothing is trimmed while the card holds maxRecordsPerTable rows or fewer.
					if (transactionsOfSameCard != null && !transactionsOfSameCard.isEmpty() && transactionsOfSameCard.size() > maxRecordsPerTable) {

						long minID = -1;
						long maxID = -1;

						// Example: 8 rows with a limit of 5 run y from 0 to 2, so the three head
						// rows set minID and maxID.
						for (int y = 0; y < transactionsOfSameCard.size() - maxRecordsPerTable; y++) {

							// An exception on one entry is swallowed, and that entry does not move
							// minID or maxID.
							try{

								NofTransactionData deleteThisTransaction = transactionsOfSameCard.get(y);
								long deleteThisID = deleteThisTransaction.getId();

								if (y == 0) {
									minID = deleteThisTransaction.getId();
									maxID = deleteThisTransaction.getId();
								} else {
									if (minID > deleteThisID) {
										minID = deleteThisID;
									}
									if (maxID < deleteThisID) {
										maxID = deleteThisID;
									}
								}
							}catch(Exception ex){
							}
						}

						// The range is bounded by minID and maxID through the h and j calls; with
						// only one row over the limit, minID equals maxID and nothing is deleted.
						if (minID > -1 && maxID > minID) {

							d_2<NofTransactionData, Long> deleteBuilder = getDbHelper().getNOFTransactionDao().m0();
							deleteBuilder.k().f("issuerId", issuerID).c().f("cardID", cardID)
									.c().h("ID", minID).c().j("ID", maxID);
							deleteBuilder.m();

						}
					}
				}
			}
		}

	}

	/**
	 * Card-family copy of truncateNOFTransactionTable, trimming each issuer and card's
	 * transactions the same way.
	 */
	public void truncateTransactionTable(long maxRecordsPerTable) throws SQLException{

		List<TransactionData> oList = getDbHelper().getTransactionDao().T0(
				getDbHelper().getTransactionDao().Z().y().F("issuerId", "cardID").E());

		if (oList != null) {

			for (int i = 0; i < oList.size(); i++) {

				TransactionData oData = oList.get(i);

				if (oData != null) {

					String issuerID = oData.getIssuerID();
					String cardID = oData.getCardID();

					if (issuerID == null || issuerID.isEmpty() || cardID == null || cardID.isEmpty()) {
						continue;
					}

					k_2<TransactionData, Long> queryBuilder = getDbHelper().getTransactionDao().Z();
					queryBuilder.k().f("issuerId", issuerID).c().f("cardID", cardID);
					h_2<TransactionData> query = queryBuilder.D("ID", true).E();
					ArrayList<TransactionData> transactionsOfSameCard = (ArrayList<TransactionData>) getDbHelper().getTransactionDao().T0(query);

					// A card at or under maxRecordsPerTable keeps all its rows.
					if (transactionsOfSameCard != null && !transactionsOfSameCard.isEmpty() && transactionsOfSameCard.size() > maxRecordsPerTable) {

						long minID = -1;
						long maxID = -1;

						// Example: 12 rows with a limit of 10 walk y = 0 and 1, taking minID and
						// maxID from those two rows.
						for (int y = 0; y < transactionsOfSameCard.size() - maxRecordsPerTable; y++) {

							try{

								TransactionData deleteThisTransaction = transactionsOfSameCard.get(y);
								long deleteThisID = deleteThisTransaction.getId();

								if (y == 0) {
									minID = deleteThisTransaction.getId();
									maxID = deleteThisTransaction.getId();
								} else {
									if (minID > deleteThisID) {
										minID = deleteThisID;
									}
									if (maxID < deleteThisID) {
										maxID = deleteThisID;
									}
								}
							}catch(Exception ex){
							}
						}

						// Needs at least two head rows with distinct IDs; a single extra row
						// leaves minID equal to maxID and skips the delete.
						if (minID > -1 && maxID > minID) {

							d_2<TransactionData, Long> deleteBuilder = getDbHelper().getTransactionDao().m0();
							deleteBuilder.k().f("issuerId", issuerID).c().f("cardID", cardID)
									.c().h("ID", minID).c().j("ID", maxID);
							deleteBuilder.m();

						}
					}
				}
			}
		}

	}

	/**
	 * Passes the whole card object to the DAO's update.
	 */
	public void updateCardData(CardData card) throws SQLException {
		getDbHelper().getCardDao().update(card);
	}

	/**
	 * delete removes the tokens and then the cards; suspend removes the tokens and marks the card
	 * suspended; resume marks it active; any other action does nothing.
	 */
	public void updateCardStatus(CardAction action, String issuerID, String cardOID) throws SQLException{

		String cardState = null;

		// Tokens are removed before the card rows for the same issuer and card, and the method
		// returns without touching cardState.
		if (action == CardAction.delete) {
			deleteAllTokens(issuerID, cardOID);
			deleteAllCard(issuerID, cardOID);
			return;
		}

		// Suspending also drops stored tokens, so a resumed card starts with none and
		// getNumberOfKeysToDownload asks for a full set.
		if (action == CardAction.suspend) {
			deleteAllTokens(issuerID, cardOID);
			cardState = "suspended";
		} else if (action == CardAction.resume) {
			cardState = "active";
		} else {
			// Any action besides delete, suspend and resume leaves the card untouched.
			return;
		}

		// Writes the chosen cardState string to rows matching cardID and issuerID.
		p_2<CardData, Long> updateBuilder = getDbHelper().getCardDao().t();
		updateBuilder.p("cardState", cardState);
		updateBuilder.k().f("cardID", cardOID).c().f("issuerID", issuerID);
		updateBuilder.o();
	}

	public void updateNOFCardData(NOFCardData card) throws SQLException {
		getDbHelper().getNOFCardDao().update(card);
	}

	/**
	 * NOF counterpart of updateCardStatus, using the NOF token and card tables.
	 */
	public void updateNOFCardStatus(CardAction action, String issuerID, String cardOID) throws SQLException{

		String cardState = null;

		if (action == CardAction.delete) {
			deleteAllNOFTokens(issuerID, cardOID);
			deleteAllNOFCard(issuerID, cardOID);
			return;
		}

		if (action == CardAction.suspend) {
			deleteAllNOFTokens(issuerID, cardOID);
			cardState = "suspended";
		} else if (action == CardAction.resume) {
			cardState = "active";
		} else {
			return;
		}


		p_2<NOFCardData, Long> updateBuilder = getDbHelper().getNOFCardDao().t();
		updateBuilder.p("cardState", cardState);
		updateBuilder.k().f("cardID", cardOID).c().f("issuerID", issuerID);
		updateBuilder.o();
	}

	/**
	 * Applies a sales notification to the NOF transaction matched by tokenID, issuerId and atc,
	 * and returns true only when the update count is positive.
	 */
	public boolean updateNOFSalesNotification(NOFSalesNotification notification) throws SQLException {

		String issuerID = notification.getIssuerID();
		String tokenID = notification.getTokenID();
		String atc = notification.getATC();

		Logger.debug(LOGTAG, "updating sales notification for " + issuerID + ", " + tokenID + ", " + atc);

		// Blank issuer, token or ATC stops here with false, before any builder is made.
		if (issuerID == null || issuerID.isEmpty()
				|| tokenID == null || tokenID.isEmpty()
				|| atc == null || atc.isEmpty()) {
			Logger.debug(LOGTAG, "Unable to get required data, check input...");
			return false;
		}

		// getStatus must not be null, since equals is called on it further down.
		String status = notification.getStatus();

		// The notification date and time joined together use a two-digit year; they are reparsed
		// and rewritten with a four-digit year. SimpleDateFormat places a two-digit year within 80
		// years before and 20 after the current date.
		DateFormat ndf = new SimpleDateFormat("yyMMddHHmmss");
		DateFormat stdf = new SimpleDateFormat("yyyyMMddHHmmss");

		String transactionDate = notification.getTransDate();
		String transactionTime = notification.getTransTime();

		String finalTxnDateTime = null;

		try {
			Date txnDate = ndf.parse(transactionDate + transactionTime);
			finalTxnDateTime = stdf.format(txnDate);
			Logger.debug(LOGTAG, "final txn date time : " + finalTxnDateTime);
		} catch (ParseException pe) {
			Logger.debug(LOGTAG, pe);
		}

		p_2<NofTransactionData, Long> builder = getDbHelper().getNOFTransactionDao().t();
		// Merchant name and location are wrapped in ORMLite SelectArg, so they are passed as bound
		// arguments rather than placed into the statement text.
		builder.p("merchantName", new SelectArg(notification.getCardAcceptorName()));
		builder.p("merchantLocation", new SelectArg(notification.getCardAcceptorLocation()));

		builder.p("approvalCode", notification.getApprovalCode());
		builder.p("status", notification.getStatus());

		if (finalTxnDateTime != null) {
			builder.p("dateTime", finalTxnDateTime);
		}

		builder.p("terminalId", notification.getTerminalID());
		builder.p("stan", notification.getStan());
		builder.p("responseCode", notification.getResponseCode());

		// Redemption amount and loyalty provider are set only when present, so an empty value
		// leaves the stored one as it is.
		if (notification.getRedemptionAmt() != null
				&& notification.getRedemptionAmt().length() > 0) {
			builder.p("redemptionAmt", notification.getRedemptionAmt());
		}

		if (notification.getLoyaltyProvider() != null
				&& notification.getLoyaltyProvider().length() > 0) {
			builder.p("loyaltyProvider", notification.getLoyaltyProvider());
		}


		// A REVERSED notification passes only REVERSED to the status check, while the other branch
		// passes both REVERSED and DECLINED.
		if (status.equals("REVERSED")) {

			q_2<NofTransactionData, Long> wherepart = builder.k()
					.f("tokenID", notification.getTokenID())
					.c()
					.f("issuerId", notification.getIssuerID())
					.c()
					.f("atc", notification.getATC());

			q_2<NofTransactionData, Long> nullparts = wherepart
					.i("status");

			q_2<NofTransactionData, Long> notupdated = wherepart.l("status", "REVERSED");

			wherepart.d(wherepart, wherepart.m(nullparts, notupdated));

		} else {

			// update only if the previous status is null, or neither reversed nor declined

			q_2<NofTransactionData, Long> wherepart = builder.k()
					.f("tokenID", notification.getTokenID())
					.c()
					.f("issuerId", notification.getIssuerID())
					.c()
					.f("atc", notification.getATC());

			q_2<NofTransactionData, Long> nullparts = wherepart
					.i("status");

			q_2<NofTransactionData, Long> notupdated  = wherepart.d(wherepart.l("status", "REVERSED")
								,wherepart.l("status", "DECLINED")
						);

			wherepart.d(wherepart, wherepart.m(nullparts, notupdated));

		}

		// The returned count decides the result: 0 rows gives false.
		int updatedRows = builder.o();
		Logger.debug(LOGTAG, "updated rows : " + updatedRows);

		return updatedRows > 0;
	}

	/**
	 * Passes the whole token object to the DAO's update.
	 */
	public void updateNOFTokenData(NOFTokenData token) throws SQLException {
		getDbHelper().getNOFTokenDao().update(token);
	}

	public void updateNOFTransactionToUploaded(NofTransactionData data) throws SQLException {
		p_2<NofTransactionData, Long> builder = getDbHelper().getNOFTransactionDao().t();
		// Sets "uploaded" to 1, while getNOFTransactionToUpload looks for 0. The match is on the
		// transaction's ID.
		builder.p("uploaded", 1);
		builder.k().f("ID", data.getId());
		builder.o();
	}

	/**
	 * Card-family copy of updateNOFSalesNotification, applied to the transaction table with the
	 * same checks, date rewrite and status conditions.
	 */
	public boolean updateSalesNotification(SalesNotification notification) throws SQLException {

		String issuerID = notification.getIssuerID();
		String tokenID = notification.getTokenID();
		String atc = notification.getATC();

		Logger.debug(LOGTAG, "updating sales notification for " + issuerID + ", " + tokenID + ", " + atc);

		// A blank issuer, token or ATC returns false with nothing written.
		if (issuerID == null || issuerID.isEmpty()
				|| tokenID == null || tokenID.isEmpty()
				|| atc == null || atc.isEmpty()) {
			Logger.debug(LOGTAG, "Unable to get required data, check input...");
			return false;
		}

		String status = notification.getStatus();

		// Rewrites the two-digit year of date plus time into four digits; on a parse failure
		// dateTime is not set.
		DateFormat ndf = new SimpleDateFormat("yyMMddHHmmss");
		DateFormat stdf = new SimpleDateFormat("yyyyMMddHHmmss");

		String transactionDate = notification.getTransDate();
		String transactionTime = notification.getTransTime();

		String finalTxnDateTime = null;

		try {
			Date txnDate = ndf.parse(transactionDate + transactionTime);
			finalTxnDateTime = stdf.format(txnDate);
			Logger.debug(LOGTAG, "final txn date time : " + finalTxnDateTime);
		} catch (ParseException pe) {
			Logger.debug(LOGTAG, pe);
		}

		p_2<TransactionData, Long> builder = getDbHelper().getTransactionDao().t();
		builder.p("merchantName", new SelectArg(notification.getCardAcceptorName()));
		builder.p("merchantLocation", new SelectArg(notification.getCardAcceptorLocation()));

		builder.p("approvalCode", notification.getApprovalCode());
		builder.p("status", notification.getStatus());

		if (finalTxnDateTime != null) {
			builder.p("dateTime", finalTxnDateTime);
		}

		builder.p("terminalId", notification.getTerminalID());
		builder.p("stan", notification.getStan());
		builder.p("responseCode", notification.getResponseCode());

		if (notification.getRedemptionAmt() != null
				&& notification.getRedemptionAmt().length() > 0) {
			builder.p("redemptionAmt", notification.getRedemptionAmt());
		}

		if (notification.getLoyaltyProvider() != null
				&& notification.getLoyaltyProvider().length() > 0) {
			builder.p("loyaltyProvider", notification.getLoyaltyProvider());
		}


		// A null status throws here, since equals is called on it.
		if (status.equals("REVERSED")) {

			q_2<TransactionData, Long> wherepart = builder.k().f("tokenID", notification.getTokenID())
					.c()
					.f("issuerId", notification.getIssuerID())
					.c()
					.f("atc", notification.getATC());

			q_2<TransactionData, Long> nullparts = wherepart.i("status");

			q_2<TransactionData, Long> notupdated = wherepart.l("status", "REVERSED");

			wherepart.d(wherepart, wherepart.m(nullparts, notupdated));

		} else {

			// update only if the previous status is null, or neither reversed nor declined

			q_2<TransactionData, Long> wherepart = builder.k().f("tokenID", notification.getTokenID())
					.c()
					.f("issuerId", notification.getIssuerID())
					.c()
					.f("atc", notification.getATC());

			q_2<TransactionData, Long> nullparts = wherepart.i("status");

			q_2<TransactionData, Long> notupdated  = wherepart.d(wherepart.l("status", "REVERSED")
					,wherepart.l("status", "DECLINED")
			);

			wherepart.d(wherepart, wherepart.m(nullparts, notupdated));

		}

		// True only when the update count is positive.
		int updatedRows = builder.o();
		Logger.debug(LOGTAG, "updated rows : " + updatedRows);

		return updatedRows > 0;
	}

	/**
	 * Passes the whole token object to the DAO's update.
	 */
	public void updateTokenData(TokenData token) throws SQLException {
		getDbHelper().getTokenDao().update(token);
	}

	/**
	 * data must be non-null, since its getId() picks the row.
	 */
	public void updateTransactionToUploaded(TransactionData data) throws SQLException {
		p_2<TransactionData, Long> builder = getDbHelper().getTransactionDao().t();
		// Sets "uploaded" to 1, while getTransactionToUpload looks for 0. The match is on the
		// transaction's ID.
		builder.p("uploaded", 1);
		builder.k().f("ID", data.getId());
		builder.o();
	}
}
