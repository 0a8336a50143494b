/*
 * Shared static helpers for the SDK: normalising amount strings to two decimals, parsing local
 * date-times, recognising gift-card PANs, validating reference numbers, e-mail addresses and phone
 * numbers, and turning an MPOSResponse into a TransactionData. It also holds mutable process-wide
 * state (the terminal id, the decimals-allowed flag and a few status flags) that other code sets
 * and reads through these static members. formatAmount reads mIsDecimalAllowed, so
 * setIsDecimalAllowed must run before amounts are validated for the new rule to apply.
 * getTransactionData also writes receipt and merchant details into TerminalData while building its
 * result.
 */
package com.fenlalio.slavesdk;

import android.util.Patterns;

import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;

class Utils {

    public static final boolean DEBUG_LOG = true;
    public static final String PREFERENCES_LAST_CONNECTED_DEVICE_ADDRESS = "last_connected_device_address";
    public static final String PREFERENCES_LAST_CONNECTED_DEVICE_NAME = "last_connected_device_name";
    public static final String PREFERENCES_TRAN_CREDENTIAL = "last_tran_credential";
    public static boolean mTransactionInProgress = false;
    public static final int DELAY_BETWEEN_MESSAGES = 200;
    public static boolean mTerminalReady = false;
    /**
     * Held statically, so every caller in the process sees the same terminal id until
     * setTerminalId replaces it; it is null until first set.
     */
    private static String mTerminalId;
    /**
     * Starts true; when false, formatAmount rejects any amount that has a fractional part.
     */
    private static boolean mIsDecimalAllowed = true;

    /**
     * Compared by isBrandGiftcard as the decimal text prefix "920010" of a PAN.
     */
    public static final int BIN_CARD_GIFTCARD = 920010;

    static String getTerminalId() {
        return mTerminalId;
    }

    static void setTerminalId(String terminalId) {
        mTerminalId = terminalId;
    }

    static void setIsDecimalAllowed(boolean isDecimalAllowed) {
        mIsDecimalAllowed = isDecimalAllowed;
    }

    /**
     * Returns the amount rounded to two decimals with a dot separator, or "" in three cases:
     * empty, unparsable or null input (the NullPointerException from equalsIgnoreCase is caught
     * below), and a fractional amount while decimals are disallowed. Callers treat "" as a format
     * error. For example, "7.1" gives "7.10" and "5" gives "5.00".
     */
    public static String formatAmount(String amount) {
        try {
            String pattern = "0.00";
            NumberFormat numberFormat = new DecimalFormat(pattern);
            if (amount.equalsIgnoreCase("")) {
                return ("");
            }

            double amountValue = Double.parseDouble(amount);
            // For 7.5 the remainder 0.5 is not below Double.MIN_VALUE, so with decimals disallowed
            // it returns ""; for 7.0 the remainder is exactly 0 and the amount passes.
            if ((!mIsDecimalAllowed) && (!(amountValue % 1.0 < Double.MIN_VALUE))) {
                // if decimals are prohibited and the amount has decimals -> not valid, return ("")
                return ("");
            }
            else {
                // DecimalFormat uses the default locale, which may write a comma as the decimal
                // separator; swapping it keeps the result parseable by Double.valueOf in
                // Validation.
                return numberFormat.format(amountValue).replace(',', '.');
            }
        } catch (Exception e) {
            e.printStackTrace();
            return ("");
        }
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the device's default time zone. If parsing fails, the error
     * is only printed and the current time, created before the attempt, is returned instead of
     * null.
     */
    public static Date stringToDate(String strDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getDefault());
        Date date = new Date();
        try {
            date = sdf.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * False for null; otherwise true when the PAN text starts with the digits of
     * BIN_CARD_GIFTCARD, e.g. "9200101234567890".
     */
    public static boolean isBrandGiftcard(String PAN) {
        return PAN != null && PAN.startsWith(String.valueOf(BIN_CARD_GIFTCARD));
    }

    public static boolean isReferenceNumberValid(String referenceNumber) {
        // Operator precedence makes a null reference number valid. Otherwise it needs 1 to 50
        // characters, each an ASCII letter, digit, space or ASCII punctuation mark, so the empty
        // string fails the + quantifier.
        return referenceNumber == null || (referenceNumber.length() <= 50) && referenceNumber.matches("[a-zA-Z0-9 \\p{Punct}]+");
    }

    /**
     * Fields read without a hasResponse guard are expected in every reply, while the optional ones
     * are copied only when present. Byte arrays become strings through new String(byte[]), which
     * uses the platform default charset.
     */
    public static TransactionData getTransactionData(MPOSResponse mposResponse) {
        TransactionData transactionData = new TransactionData();

        String localDate = new String(mposResponse.getResponse("TX_DATE_LOCAL"));
        String localTime = new String(mposResponse.getResponse("TX_TIME_LOCAL"));
        // The date and time are joined with a space to fit stringToDate's pattern; if the joined
        // text does not fit, the transaction date silently becomes the current time.
        transactionData.setTransactionDateLocal(Utils.stringToDate(localDate + " " + localTime));
        transactionData.setAuthCode(new String(mposResponse.getResponse("AUTH_CODE")));
        transactionData.setApproval(new String(mposResponse.getResponse("APPROVAL")));
        transactionData.setRRN(new String(mposResponse.getResponse("RRN")));
        transactionData.setAmount(new String(mposResponse.getResponse("AMOUNT")));
        transactionData.setCurrencyIsoCode(new String(mposResponse.getResponse("CURRENCY")));
        transactionData.setTerminalID(new String(mposResponse.getResponse("TERMINAL_ID")));
        transactionData.setMerchantName(new String(mposResponse.getResponse("MERCHANT_NAME")));
        transactionData.setMerchantAddressLine1(new String(mposResponse.getResponse("MERCHANT_AL1")));
        transactionData.setMerchantAddressLine2(new String(mposResponse.getResponse("MERCHANT_AL2")));
        transactionData.setMerchantID(new String(mposResponse.getResponse("MERCHANT_ID")));
        transactionData.setPANMasked(new String(mposResponse.getResponse("PAN_MASKED")));
        transactionData.setEmbossName(new String(mposResponse.getResponse("EMBOSS_NAME")));
        transactionData.setAID(new String(mposResponse.getResponse("AID")));
        transactionData.setAIDName(new String(mposResponse.getResponse("AID_NAME")));
        transactionData.setStan(new String(mposResponse.getResponse("STAN")));
        transactionData.setApplicationPrefName(new String(mposResponse.getResponse("APPL_PREF_NAME")));
        transactionData.setCVM(new String(mposResponse.getResponse("CVM")));
        transactionData.setCardEntryMode(new String(mposResponse.getResponse("ENTRY_MODE")));
        // The reply carries a not-required flag, so a signature counts as required exactly when
        // that flag equals "0".
        transactionData.setSignatureRequired(new String(mposResponse.getResponse("SIGNATURE_NOT_REQ")).equalsIgnoreCase("0"));

        if (mposResponse.hasResponse("PREAUTH_CODE")) {
            transactionData.setPreAuthCode(new String(mposResponse.getResponse("PREAUTH_CODE")));
        }
        if (mposResponse.hasResponse("BALANCE_AMOUNT")) {
            transactionData.setBalance(new String(mposResponse.getResponse("BALANCE_AMOUNT")));
        }
        if (mposResponse.hasResponse("BALANCE_CURRENCY")) {
            transactionData.setBalanceCurrencyIsoCode(new String(mposResponse.getResponse("BALANCE_CURRENCY")));
        }
        if (mposResponse.hasResponse("TIP_AMOUNT")) {
            transactionData.setTipAmount(new String(mposResponse.getResponse("TIP_AMOUNT")));
        }
        if (mposResponse.hasResponse("DECLINED_REASON1")) {
            transactionData.setDeclinedReason1(new String(mposResponse.getResponse("DECLINED_REASON1")));
        }
        if (mposResponse.hasResponse("DECLINED_REASON2")) {
            transactionData.setDeclinedReason2(new String(mposResponse.getResponse("DECLINED_REASON2")));
        }
        if (mposResponse.hasResponse("EXPIRE_DATE")) {
            transactionData.setExpireDate(new String(mposResponse.getResponse("EXPIRE_DATE")));
        }
        if (mposResponse.hasResponse("OPERATOR_CODE")) {
            transactionData.setOperatorCode(new String(mposResponse.getResponse("OPERATOR_CODE")));
        }
        // The reference is set only when both its number and its type are present; a non-numeric
        // type throws NumberFormatException out of this method, as does a non-numeric LOGO_TYPE
        // below.
        if (mposResponse.hasResponse("REFERENCE_NUMBER_TYPE") && mposResponse.hasResponse("REFERENCE_NUMBER")) {
            transactionData.setReference(
                    new String(mposResponse.getResponse("REFERENCE_NUMBER")),
                    Integer.parseInt(new String(mposResponse.getResponse("REFERENCE_NUMBER_TYPE"))));
        }
        // From here the reply updates static TerminalData, so logo, receipt rows, merchant and
        // terminal details outlive this transaction and are what later readers of TerminalData
        // see.
        if (mposResponse.hasResponse("LOGO_TYPE")) {
            TerminalData.setLogoType(Integer.parseInt(new String(mposResponse.getResponse("LOGO_TYPE"))));
        }
        if (mposResponse.hasResponse("LOGO_GUID")) {
            TerminalData.setLogoGuid(new String(mposResponse.getResponse("LOGO_GUID")));
        }
        if (mposResponse.hasResponse("CUSTOM_ROW1")) {
            TerminalData.setCustomReceiptRow1(new String(mposResponse.getResponse("CUSTOM_ROW1")));
        }
        if (mposResponse.hasResponse("CUSTOM_ROW2")) {
            TerminalData.setCustomReceiptRow2(new String(mposResponse.getResponse("CUSTOM_ROW2")));
        }
        if (mposResponse.hasResponse("MERCHANT_AL1")) {
            TerminalData.setAddressLine1(new String(mposResponse.getResponse("MERCHANT_AL1")));
        }
        if (mposResponse.hasResponse("MERCHANT_AL2")) {
            TerminalData.setAddressLine2(new String(mposResponse.getResponse("MERCHANT_AL2")));
        }
        if (mposResponse.hasResponse("MERCHANT_NAME")) {
            TerminalData.setBillingDescriptor(new String(mposResponse.getResponse("MERCHANT_NAME")));
        }
        if (mposResponse.hasResponse("LAST_TX_TYPE")) {
            TerminalData.setLastTransactionType(new String(mposResponse.getResponse("LAST_TX_TYPE")));
        }
        if (mposResponse.hasResponse("TERMINAL_NAME")) {
            TerminalData.setTerminalName(new String(mposResponse.getResponse("TERMINAL_NAME")));
        }
        if (mposResponse.hasResponse("CONFIG_LOGO")) {
            TerminalData.setConfigLogo(new String(mposResponse.getResponse("CONFIG_LOGO")));
        }
        // DCC is reported only when currency, amount and exchange rate are all present; if any one
        // is missing the flag is false and none of the three is copied.
        boolean isDccUsed = mposResponse.hasResponse("DCC_CURRENCY") && mposResponse.hasResponse("DCC_AMOUNT") && mposResponse.hasResponse("DCC_EXCHANGE_RATE");
        transactionData.setIsDccUsed(isDccUsed);
        if (isDccUsed) {
            transactionData.setDccCurrencyIsoCode(new String(mposResponse.getResponse("DCC_CURRENCY")));
            transactionData.setDccAmount(new String(mposResponse.getResponse("DCC_AMOUNT")));
            transactionData.setDccCardExchangeRate(new String(mposResponse.getResponse("DCC_EXCHANGE_RATE")));
        }
        return transactionData;
    }

    /**
     *
     * @param cred Credential to be validated as email or mobile number
     * @return True if credential is valid email or mobile number, false otherwise
     */
    public static boolean isCredentialsValid(String cred)
    {
        return isMobileNumberValid(cred) || isEmailValid(cred);
    }

    /**
     * Encodes as UTF-8 and rejects any byte below 0x20. Java bytes are signed, so every byte of a
     * multi-byte character is negative and fails too: "é" becomes 0xC3 0xA9, both below zero. Only
     * characters 0x20 to 0x7F pass, and a null text throws NullPointerException.
     */
    public static boolean isBasicLatin(String text)
    {
        byte[] bytes = text.getBytes(Charset.forName("UTF-8"));
        for(byte b : bytes)
        {
            if(b < 0x20)
            {
                return false;
            }
        }
        return true;
    }

    public static boolean isEmailValid(String email)
    {
        if(!isBasicLatin(email)) return false;
        if(email.length() > 50) return false;
        if(!Pattern.matches("[_a-z0-9A-Z-]+(\\.[_a-z0-9A-Z-]+)*@[_a-z0-9A-Z-]+(\\.[_a-z0-9A-Z-]+)*(\\.[a-zA-Z]+)", email)) return false;
        return true;
    }

    public static boolean isMobileNumberValid(String mobileNumber)
    {
        // Uses Android's built-in Patterns.PHONE, and matches() requires the whole string to fit
        // the pattern, not just a substring.
        return Patterns.PHONE.matcher(mobileNumber).matches();
    }

}
