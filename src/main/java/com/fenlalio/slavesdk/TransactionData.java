/*
 * Carries the outcome of one finished transaction: amounts, card and merchant details, approval,
 * balance and DCC data, plus an enum of transaction type codes. It is a plain bean with a getter
 * and setter per field, except the reference number and type, which are written together by one
 * setter. Because it implements Serializable, every field must stay serializable; Date, String and
 * the primitives are, so the whole object can ride in an Intent extra. Values are held exactly as
 * set, mostly as text, and nothing here parses, validates or masks them.
 */
package com.fenlalio.slavesdk;

import java.io.Serializable;
import java.util.Date;

/**
 * The data of a finished transaction, as the terminal reports it. Serializable, so it can travel
 * in an Intent (OperationActivity returns it under "transaction_data").
 */
public class TransactionData implements Serializable {
    /**
     * Java matches a serialized form to the class by this number; keeping it fixed lets a form
     * written before a compatible field change still load, with new fields left at their defaults.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The only field that is a mutable object; java.util.Date is Serializable, so it travels with
     * the rest.
     */
    private Date mTransactionDateLocal;
    private String mAuthCode;
    private String mApproval;
    private String mRRN;
    /**
     * Amounts are held as text as received; no number format or decimal scale is applied here, so
     * callers parse them themselves.
     */
    private String mAmount;
    private String mCurrencyIsoCode;
    private String mStan;
    private String mPreAuthCode;
    private String mTipAmount;
    private String mOperatorCode;
    private String mExpireDate;
    private String mTerminalID;
    private String mMerchantName;
    private String mMerchantAddressLine1;
    private String mMerchantAddressLine2;
    private String mMerchantID;
    /**
     * Stored as set; this class applies no masking of its own.
     */
    private String mPANMasked;
    private String mEmbossName;
    private String mAID;
    private String mAIDName;
    private String mApplicationPrefName;
    private String mCVM;
    private String mCardEntryMode;
    private String mBalance;
    private String mBalanceCurrencyIsoCode;
    private String mDeclinedReason1;
    private String mDeclinedReason2;
    private String mDccCurrencyIsoCode;
    private String mDccAmount;
    private String mDccCardExchangeRate;
    /**
     * Primitive fields default to false or 0 when their setter is never called.
     */
    private boolean mSignatureRequired;
    private String mReferenceNumber;
    /**
     * 0 until setReference runs, which is also when mReferenceNumber first becomes non-null.
     */
    private int mReferenceType;
    private boolean mIsDccUsed;

    /**
     * Returns the stored Date object itself, so a caller that modifies it also modifies this
     * record.
     */
    public Date getTransactionDateLocal() {
        return mTransactionDateLocal;
    }

    /**
     * Keeps the caller's Date object, not a copy; later changes to that object show up here.
     */
    public void setTransactionDateLocal(Date transactionDateLocal) {
        mTransactionDateLocal = transactionDateLocal;
    }

    public String getAuthCode() {
        return mAuthCode;
    }

    public void setAuthCode(String authCode) {
        mAuthCode = authCode;
    }

    public String getApproval() {
        return mApproval;
    }

    public void setApproval(String approval) {
        mApproval = approval;
    }

    public String getRRN() {
        return mRRN;
    }

    public void setRRN(String rrn) {
        mRRN = rrn;
    }

    public String getAmount() {
        return mAmount;
    }

    public void setAmount(String amount) {
        mAmount = amount;
    }

    public String getCurrencyIsoCode() {
        return mCurrencyIsoCode;
    }

    public void setCurrencyIsoCode(String currencyIsoCode) {
        mCurrencyIsoCode = currencyIsoCode;
    }

    public String getStan() {
        return mStan;
    }

    public void setStan(String stan) {
        mStan = stan;
    }

    public String getPreAuthCode() {
        return mPreAuthCode;
    }

    public void setPreAuthCode(String preAuthCode) {
        mPreAuthCode = preAuthCode;
    }

    public String getTipAmount() {
        return mTipAmount;
    }

    public void setTipAmount(String tipAmount) {
        mTipAmount = tipAmount;
    }

    public String getOperatorCode() {
        return mOperatorCode;
    }

    public void setOperatorCode(String operatorCode) {
        mOperatorCode = operatorCode;
    }

    public String getExpireDate() {
        return mExpireDate;
    }

    public void setExpireDate(String expireDate) {
        mExpireDate = expireDate;
    }

    public String getTerminalID() {
        return mTerminalID;
    }

    public void setTerminalID(String terminalID) {
        mTerminalID = terminalID;
    }

    public String getMerchantName() {
        return mMerchantName;
    }

    public void setMerchantName(String merchantName) {
        mMerchantName = merchantName;
    }

    public String getMerchantAddressLine1() {
        return mMerchantAddressLine1;
    }

    public void setMerchantAddressLine1(String merchantAddressLine1) {
        mMerchantAddressLine1 = merchantAddressLine1;
    }

    public String getMerchantAddressLine2() {
        return mMerchantAddressLine2;
    }

    public void setMerchantAddressLine2(String merchantAddressLine2) {
        mMerchantAddressLine2 = merchantAddressLine2;
    }

    public String getMerchantID() {
        return mMerchantID;
    }

    public void setMerchantID(String merchantID) {
        mMerchantID = merchantID;
    }

    public String getPANMasked() {
        return mPANMasked;
    }

    public void setPANMasked(String panMasked) {
        mPANMasked = panMasked;
    }

    public String getEmbossName() {
        return mEmbossName;
    }

    public void setEmbossName(String embossName) {
        mEmbossName = embossName;
    }

    public String getAID() {
        return mAID;
    }

    public void setAID(String aid) {
        mAID = aid;
    }

    public String getAIDName() {
        return mAIDName;
    }

    public void setAIDName(String aidName) {
        mAIDName = aidName;
    }

    public String getApplicationPrefName() {
        return mApplicationPrefName;
    }

    public void setApplicationPrefName(String applicationPrefName) {
        mApplicationPrefName = applicationPrefName;
    }

    public String getCVM() {
        return mCVM;
    }

    public void setCVM(String cvm) {
        mCVM = cvm;
    }

    public String getCardEntryMode() {
        return mCardEntryMode;
    }

    public void setCardEntryMode(String cardEntryMode) {
        mCardEntryMode = cardEntryMode;
    }

    public String getBalance() {
        return mBalance;
    }

    public void setBalance(String balance) {
        mBalance = balance;
    }

    public String getBalanceCurrencyIsoCode() {
        return mBalanceCurrencyIsoCode;
    }

    public void setBalanceCurrencyIsoCode(String balanceCurrencyIsoCode) {
        mBalanceCurrencyIsoCode = balanceCurrencyIsoCode;
    }

    public String getDeclinedReason1() {
        return mDeclinedReason1;
    }

    public void setDeclinedReason1(String declinedReason1) {
        mDeclinedReason1 = declinedReason1;
    }

    public String getDeclinedReason2() {
        return mDeclinedReason2;
    }

    public void setDeclinedReason2(String declinedReason2) {
        mDeclinedReason2 = declinedReason2;
    }

    public String getDccCurrencyIsoCode() {
        return mDccCurrencyIsoCode;
    }

    public void setDccCurrencyIsoCode(String dccCurrencyIsoCode) {
        mDccCurrencyIsoCode = dccCurrencyIsoCode;
    }

    public String getDccAmount() {
        return mDccAmount;
    }

    public void setDccAmount(String dccAmount) {
        mDccAmount = dccAmount;
    }

    public String getDccCardExchangeRate() {
        return mDccCardExchangeRate;
    }

    public void setDccCardExchangeRate(String dccCardExchangeRate) {
        mDccCardExchangeRate = dccCardExchangeRate;
    }

    public boolean isSignatureRequired() {
        return mSignatureRequired;
    }

    public void setSignatureRequired(boolean signatureRequired) {
        mSignatureRequired = signatureRequired;
    }

    public String getReferenceNumber() {
        return mReferenceNumber;
    }

    public int getReferenceType() {
        return mReferenceType;
    }

    /**
     * Writes number and type in one call so they are always replaced as a pair; neither has a
     * setter of its own.
     */
    public void setReference(String referenceNumber, int referenceType) {
        mReferenceNumber = referenceNumber;
        mReferenceType = referenceType;
    }

    public boolean isDccUsed() {
        return mIsDccUsed;
    }

    /**
     * Independent of the DCC fields: setting a DCC amount or currency does not set this flag, and
     * the flag can be true while they are null.
     */
    public void setIsDccUsed(boolean isDccUsed) {
        mIsDccUsed = isDccUsed;
    }

    /**
     * Transaction types, keyed by the SDK's command codes (CHECK_FOR_PASSWORD sends the key as
     * TRAN_TYPE).
     */
    public enum TransactionType {
        /**
         * Keys are not contiguous: 3 to 8 and 12 have no constant, so a lookup by key must handle
         * codes with no match.
         */
        PURCHASE(1),
        REFUND(2),
        PREAUTHORIZATION(9),
        PREAUTHORIZATION_COMPLETION(10),
        PREAUTHORIZATION_CANCELLATION(11),
        GIFTCARD_ACTIVATION(13),
        GIFTCARD_DEACTIVATION(14),
        GIFTCARD_BALANCE_CHECK(15),
        REVERSAL(16),
        PAYMENT_REQUEST(17);

        /**
         * The code sent for the type, e.g. PREAUTHORIZATION_COMPLETION gives 10 while its
         * ordinal() is 3, so the ordinal must not stand in for it.
         */
        private final int typeKey;

        TransactionType(int typeKey) {
            this.typeKey = typeKey;
        }

        public int getTypeKey() {
            return typeKey;
        }
    }
}
