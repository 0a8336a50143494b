/*
 * Holds what the terminal last reported about itself (activation and update flags, IDs, currency,
 * address and receipt texts, logo details and the last STAN and transaction type) in static
 * fields, so the whole SDK reads one shared copy without passing an instance around. The setters
 * are package-private: only code in this package writes the values, while apps read them through
 * the public getters. Nothing here resets a field, so each value stays until its next setter call,
 * and before the first call it reads as false, null or 0.
 */
package com.fenlalio.slavesdk;

/**
 * What the terminal last reported about itself (GET_STATUS and finished transactions).
 */
public class TerminalData {
    /**
     * False until setActivated runs, so a fresh process reports the terminal as not activated.
     */
    private static boolean mActivated;
    /**
     * The required and optional update flags are set independently; nothing here keeps both from
     * being true at once.
     */
    private static boolean mUpdateRequired;
    private static boolean mUpdateOptional;
    private static String mTID;
    /**
     * Code and name have separate setters and nothing links them, so each reflects only the last
     * call to its own setter.
     */
    private static String mCurrencyCode;
    private static String mCurrencyName;
    /**
     * Kept as text exactly as set; nothing here parses or increments it.
     */
    private static String mLastStan;
    private static String mMID;
    private static String mAddressLine1;
    private static String mAddressLine2;
    /**
     * The two custom receipt rows, like the two address lines, are separate fields; a null row is
     * returned as null, not as an empty string.
     */
    private static String mCustomReceiptRow1;
    private static String mCustomReceiptRow2;
    private static String mBillingDescriptor;
    private static String mTerminalName;
    private static String mConfigLogo;
    private static String mLogoGuid;
    private static String mLastTransactionType;
    /**
     * 0 until setLogoType runs; the int is stored without any range check.
     */
    private static int mLogoType;

    public static boolean isActivated() {
        return mActivated;
    }

    static void setActivated(boolean activated) {
        mActivated = activated;
    }

    public static boolean isUpdateRequired() {
        return mUpdateRequired;
    }

    static void setUpdateRequired(boolean updateRequired) {
        mUpdateRequired = updateRequired;
    }

    public static boolean isUpdateOptional() {
        return mUpdateOptional;
    }

    static void setUpdateOptional(boolean updateOptional) {
        mUpdateOptional = updateOptional;
    }

    public static String getTID() {
        return mTID;
    }

    static void setTID(String tid) {
        mTID = tid;
    }

    public static String getCurrencyCode() {
        return mCurrencyCode;
    }

    static void setCurrencyCode(String currencyCode) {
        mCurrencyCode = currencyCode;
    }

    public static String getCurrencyName() {
        return mCurrencyName;
    }

    static void setCurrencyName(String currencyName) {
        mCurrencyName = currencyName;
    }

    public static String getLastStan() {
        return mLastStan;
    }

    static void setLastStan(String lastStan) {
        mLastStan = lastStan;
    }

    public static String getMID() {
        return mMID;
    }

    static void setMID(String mid) {
        mMID = mid;
    }

    public static String getAddressLine1() {
        return mAddressLine1;
    }

    static void setAddressLine1(String addressLine1) {
        mAddressLine1 = addressLine1;
    }

    public static String getAddressLine2() {
        return mAddressLine2;
    }

    static void setAddressLine2(String addressLine2) {
        mAddressLine2 = addressLine2;
    }

    public static String getCustomReceiptRow1() {
        return mCustomReceiptRow1;
    }

    static void setCustomReceiptRow1(String customReceiptRow1) {
        mCustomReceiptRow1 = customReceiptRow1;
    }

    public static String getCustomReceiptRow2() {
        return mCustomReceiptRow2;
    }

    static void setCustomReceiptRow2(String customReceiptRow2) {
        mCustomReceiptRow2 = customReceiptRow2;
    }

    public static String getBillingDescriptor() {
        return mBillingDescriptor;
    }

    static void setBillingDescriptor(String billingDescriptor) {
        mBillingDescriptor = billingDescriptor;
    }

    public static String getTerminalName() {
        return mTerminalName;
    }

    static void setTerminalName(String terminalName) {
        mTerminalName = terminalName;
    }

    public static String getConfigLogo() {
        return mConfigLogo;
    }

    static void setConfigLogo(String configLogo) {
        mConfigLogo = configLogo;
    }

    public static String getLogoGuid() {
        return mLogoGuid;
    }

    static void setLogoGuid(String logoGuid) {
        mLogoGuid = logoGuid;
    }

    public static String getLastTransactionType() {
        return mLastTransactionType;
    }

    static void setLastTransactionType(String lastTransactionType) {
        mLastTransactionType = lastTransactionType;
    }

    public static int getLogoType() {
        return mLogoType;
    }

    /**
     * Stored as given; this class attaches no meaning to any logo type number.
     */
    static void setLogoType(int logoType) {
        mLogoType = logoType;
    }
}
