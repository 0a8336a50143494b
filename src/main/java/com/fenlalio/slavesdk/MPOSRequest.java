/*
 * Builds the text requests for a device protocol as ordered key/value tags and turns them into
 * bytes. Each static factory creates an empty instance and adds the PROTOCOL, VERSION, LANG and
 * METHOD header tags first, then SID, then any tags that operation needs. toBytes writes the tags
 * in the order they were added, one "KEY=value" line per tag ending in CRLF. toString gives a
 * readable dump for logging that hides the value of a DATA tag. The LANG value and the print
 * encoding are read from POSHandler when the factory runs, not when the bytes are produced.
 */
package com.fenlalio.slavesdk;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

class MPOSRequest {

    /**
     * A LinkedHashMap keeps insertion order, which sets the line order in toBytes and puts the
     * header first. Adding an existing key again replaces its value but keeps its first position.
     * The arrays are stored as given, so if a caller changes one after adding it, the later
     * serialization shows the change.
     */
    private Map<String, byte[]> mRequest = new LinkedHashMap<String, byte[]>();

    /**
     * Does nothing; a request made here with no tags added serializes to an empty byte array.
     */
    public MPOSRequest() {

    }

    /**
     * Unlike the other factories, it sends a raw byte fingerprint next to the SID and copies both
     * arrays in as they are.
     */
    public static MPOSRequest getCertificate(byte[] sid, byte[] fingerprint) {
        MPOSRequest request = new MPOSRequest();
        // A no-argument getBytes() encodes with the platform default charset, and every plain
        // String tag in this class is encoded that way; the ASCII protocol names come out the same
        // under the usual default charsets.
        request.addTag("PROTOCOL", "IPP".getBytes());
        request.addTag("VERSION", IPProtocol.PROTOCOL_VERSION.getBytes());
        // The language code is read when the factory runs, so a request built before a language
        // change keeps the old LANG value.
        request.addTag("LANG", POSHandler.getLanguage().getLanguageIso().getBytes());
        request.addTag("METHOD", "GET_CERTIFICATE".getBytes());
        request.addTag("SID", sid);
        request.addTag("FINGERPRINT", fingerprint);
        return request;
    }

    /**
     * Sends only the header and SID, like ping, update and most of the no-argument operations
     * below; only the METHOD text differs.
     */
    public static MPOSRequest activate(byte[] sid) {
        MPOSRequest request = new MPOSRequest();
        request.addTag("PROTOCOL", "IPP".getBytes());
        request.addTag("VERSION", IPProtocol.PROTOCOL_VERSION.getBytes());
        request.addTag("LANG", POSHandler.getLanguage().getLanguageIso().getBytes());
        request.addTag("METHOD", "ACTIVATE".getBytes());
        request.addTag("SID", sid);
        return request;
    }

    public static MPOSRequest update(byte[] sid) {
        MPOSRequest request = new MPOSRequest();
        request.addTag("PROTOCOL", "IPP".getBytes());
        request.addTag("VERSION", IPProtocol.PROTOCOL_VERSION.getBytes());
        request.addTag("LANG", POSHandler.getLanguage().getLanguageIso().getBytes());
        request.addTag("METHOD", "UPDATE".getBytes());
        request.addTag("SID", sid);
        return request;
    }

    public static MPOSRequest ping(byte[] sid) {
        MPOSRequest request = new MPOSRequest();
        request.addTag("PROTOCOL", "IPP".getBytes());
        request.addTag("VERSION", IPProtocol.PROTOCOL_VERSION.getBytes());
        request.addTag("LANG", POSHandler.getLanguage().getLanguageIso().getBytes());
        request.addTag("METHOD", "PING".getBytes());
        request.addTag("SID", sid);
        return request;
    }

    /**
     * The transaction-type key is sent as decimal text, so a key of 12 becomes the two characters
     * "12" and not a single byte.
     */
    public static MPOSRequest checkForPassword(byte[] sid, int tranTypeKey) {
        MPOSRequest request = new MPOSRequest();
        request.addTag("PROTOCOL", "IPP".getBytes());
        request.addTag("VERSION", IPProtocol.PROTOCOL_VERSION.getBytes());
        request.addTag("LANG", POSHandler.getLanguage().getLanguageIso().getBytes());
        request.addTag("METHOD", "CHECK_FOR_PASSWORD".getBytes());
        request.addTag("TRAN_TYPE", String.valueOf(tranTypeKey).getBytes());
        request.addTag("SID", sid);
        return request;
    }

    public static MPOSRequest sendLog(byte[] sid) {
        MPOSRequest request = new MPOSRequest();
        request.addTag("PROTOCOL", "IPP".getBytes());
        request.addTag("VERSION", IPProtocol.PROTOCOL_VERSION.getBytes());
        request.addTag("LANG", POSHandler.getLanguage().getLanguageIso().getBytes());
        request.addTag("METHOD", "SEND_LOG".getBytes());
        request.addTag("SID", sid);
        return request;
    }

    public static MPOSRequest openSettings(byte[] sid) {
        MPOSRequest request = new MPOSRequest();
        request.addTag("PROTOCOL", "IPP".getBytes());
        request.addTag("VERSION", IPProtocol.PROTOCOL_VERSION.getBytes());
        request.addTag("LANG", POSHandler.getLanguage().getLanguageIso().getBytes());
        request.addTag("METHOD", "OPEN_SETTINGS".getBytes());
        request.addTag("SID", sid);
        return request;
    }

    public static MPOSRequest clearBatch(byte[] sid) {
        MPOSRequest request = new MPOSRequest();
        request.addTag("PROTOCOL", "IPP".getBytes());
        request.addTag("VERSION", IPProtocol.PROTOCOL_VERSION.getBytes());
        request.addTag("LANG", POSHandler.getLanguage().getLanguageIso().getBytes());
        request.addTag("METHOD", "CLEAR_BATCH".getBytes());
        request.addTag("SID", sid);
        return request;
    }

    public static MPOSRequest reprintReceipt(byte[] sid) {
        MPOSRequest request = new MPOSRequest();
        request.addTag("PROTOCOL", "IPP".getBytes());
        request.addTag("VERSION", IPProtocol.PROTOCOL_VERSION.getBytes());
        request.addTag("LANG", POSHandler.getLanguage().getLanguageIso().getBytes());
        request.addTag("METHOD", "REPRINT_RECEIPT".getBytes());
        request.addTag("SID", sid);
        return request;
    }

    public static MPOSRequest deactivate(byte[] sid) {
        MPOSRequest request = new MPOSRequest();
        request.addTag("PROTOCOL", "IPP".getBytes());
        request.addTag("VERSION", IPProtocol.PROTOCOL_VERSION.getBytes());
        request.addTag("LANG", POSHandler.getLanguage().getLanguageIso().getBytes());
        request.addTag("METHOD", "DEACTIVATE".getBytes());
        request.addTag("SID", sid);
        return request;
    }

    /**
     * This is the only factory that encodes a value with the language's encoding instead of the
     * platform default, so the print text keeps characters that the default charset might not
     * hold.
     */
    public static MPOSRequest print(byte[] sid, String printData) {
        MPOSRequest request = new MPOSRequest();
        request.addTag("PROTOCOL", "IPP".getBytes());
        request.addTag("VERSION", IPProtocol.PROTOCOL_VERSION.getBytes());
        request.addTag("LANG", POSHandler.getLanguage().getLanguageIso().getBytes());
        request.addTag("METHOD", "PRINT_EXT".getBytes());
        request.addTag("SID", sid);
        // Any exception here is printed and swallowed, including an unsupported encoding name or a
        // null printData. The request is then returned with no PRINT_DATA tag, so the caller still
        // gets a request.
        try {
            request.addTag("PRINT_DATA", printData.getBytes(POSHandler.getLanguage().getLanguageEncoding()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return request;
    }

    /**
     * Flags are sent as "1" or "0". For a MOTO purchase the card number and expiry are sent and
     * FIXED_PINPAD is left out. Otherwise only FIXED_PINPAD is sent, so the two groups never
     * appear together.
     */
    public static MPOSRequest purchase(byte[] sid, PaymentParams paymentParams) {
        MPOSRequest request = new MPOSRequest();
        request.addTag("PROTOCOL", "IPP".getBytes());
        request.addTag("VERSION", IPProtocol.PROTOCOL_VERSION.getBytes());
        request.addTag("LANG", POSHandler.getLanguage().getLanguageIso().getBytes());
        request.addTag("METHOD", "PURCHASE".getBytes());
        request.addTag("SID", sid);
        // The amount and currency strings are passed through as they are, so their format and
        // precision are up to PaymentParams.
        request.addTag("AMOUNT", paymentParams.getProductAmount().getBytes());
        request.addTag("CURRENCY", paymentParams.getCurrency().getBytes());
        String preAuthTx = paymentParams.isPreauthTransaction() ? "1" : "0";
        request.addTag("PREAUTH_TX", preAuthTx.getBytes());
        String motoTransaction = paymentParams.isMotoTransaction() ? "1" : "0";
        request.addTag("MOTO_TX", motoTransaction.getBytes());

        if (paymentParams.isMotoTransaction()) {
            request.addTag("PAN", paymentParams.getPAN().getBytes());
            request.addTag("EXP_DATE", paymentParams.getExpDate().getBytes());
        } else {
            String fixedPinpad = paymentParams.isFixedPinpad() ? "1" : "0";
            request.addTag("FIXED_PINPAD", fixedPinpad.getBytes());
        }
        // The receipt setting is sent as decimal text, for example 1 becomes "1".
        request.addTag("PRINT_RECEIPT", String.valueOf(paymentParams.getReceiptConfiguration()).getBytes());
        // REFERENCE is added only when the reference is non-null and not the empty string;
        // comparing to "" with equalsIgnoreCase is the same as an emptiness check.
        if (paymentParams.getTranRef() != null && !paymentParams.getTranRef().equalsIgnoreCase("")) {
            request.addTag("REFERENCE", paymentParams.getTranRef().getBytes());
        }

        // The tip and operator code are checked only for null, so an empty string is still sent as
        // a tag with an empty value.
        if (paymentParams.getTipAmount() != null)
            request.addTag("TIP_AMOUNT", paymentParams.getTipAmount().getBytes());
        if (paymentParams.getOperatorCode() != null)
            request.addTag("OPERATOR_CODE", paymentParams.getOperatorCode().getBytes());
        // The reference number is sent only when ReferenceType reports the type as enabled, and
        // then the number must be non-null, because getBytes is called on it.
        if (ReferenceType.isEnabled(paymentParams.getReferenceType())) {
            request.addTag("REFERENCE_NUMBER_TYPE", String.valueOf(paymentParams.getReferenceType()).getBytes());
            request.addTag("REFERENCE_NUMBER", paymentParams.getReferenceNumber().getBytes());
        }
        // The password is added whenever it is non-null, whether or not the purchase is MOTO.
        if (paymentParams.getMotoPassword() != null)
            request.addTag("PASSWORD", paymentParams.getMotoPassword().getBytes());
        return request;
    }

    /**
     * Follows the purchase layout, including the MOTO branch and the non-empty REFERENCE rule. It
     * has no pre-auth, tip, operator or reference-number tags, and it adds PASSWORD whenever
     * getPassword is non-null.
     */
    public static MPOSRequest refund(byte[] sid, RefundParams refundParams) {
        MPOSRequest request = new MPOSRequest();

        request.addTag("PROTOCOL", "IPP".getBytes());
        request.addTag("VERSION", IPProtocol.PROTOCOL_VERSION.getBytes());
        request.addTag("LANG", POSHandler.getLanguage().getLanguageIso().getBytes());
        request.addTag("METHOD", "REFUND".getBytes());
        request.addTag("SID", sid);
        // The refund amount goes through String.valueOf before encoding, so whatever that returns
        // for the value is what gets sent.
        request.addTag("AMOUNT", String.valueOf(refundParams.getRefundAmount()).getBytes());
        request.addTag("CURRENCY", refundParams.getCurrency().getBytes());

        String motoTransaction = refundParams.isMotoTransaction() ? "1" : "0";
        request.addTag("MOTO_TX", motoTransaction.getBytes());

        if (refundParams.isMotoTransaction()) {
            request.addTag("PAN", refundParams.getPAN().getBytes());
            request.addTag("EXP_DATE", refundParams.getExpDate().getBytes());
        } else {
            String fixedPinpad = refundParams.isFixedPinpad() ? "1" : "0";
            request.addTag("FIXED_PINPAD", fixedPinpad.getBytes());
        }

        request.addTag("PRINT_RECEIPT", String.valueOf(refundParams.getReceiptConfiguration()).getBytes());
        if (refundParams.getTranRef() != null && !refundParams.getTranRef().equalsIgnoreCase("")) {
            request.addTag("REFERENCE", refundParams.getTranRef().getBytes());
        }

        if (refundParams.getPassword() != null)
            request.addTag("PASSWORD", refundParams.getPassword().getBytes());

        return request;
    }

    /**
     * AMOUNT and CURRENCY are always sent. Each recipient detail is sent only when it is non-null
     * and non-empty, so the request can carry any mix of e-mail, GSM and name.
     */
    public static MPOSRequest paymentRequest(byte[] sid, PaymentRequestParams paymentRequestParams) {
        MPOSRequest request = new MPOSRequest();
        request.addTag("PROTOCOL", "IPP".getBytes());
        request.addTag("VERSION", IPProtocol.PROTOCOL_VERSION.getBytes());
        request.addTag("LANG", POSHandler.getLanguage().getLanguageIso().getBytes());
        request.addTag("METHOD", "PAYMENT_REQUEST".getBytes());
        request.addTag("SID", sid);
        request.addTag("AMOUNT", String.valueOf(paymentRequestParams.getProductAmount()).getBytes());
        request.addTag("CURRENCY", paymentRequestParams.getCurrency().getBytes());

        if (paymentRequestParams.getReason() != null && !paymentRequestParams.getReason().isEmpty()) {
            request.addTag("REQUEST_REASON", paymentRequestParams.getReason().getBytes());
        }
        if (paymentRequestParams.getEMail() != null && !paymentRequestParams.getEMail().isEmpty()) {
            request.addTag("RECIPIENT_EMAIL", paymentRequestParams.getEMail().getBytes());
        }
        if (paymentRequestParams.getGSM() != null && !paymentRequestParams.getGSM().isEmpty()) {
            request.addTag("RECIPIENT_GSM", paymentRequestParams.getGSM().getBytes());
        }
        if (paymentRequestParams.getRecipientName() != null && !paymentRequestParams.getRecipientName().isEmpty()) {
            request.addTag("RECIPIENT_NAME", paymentRequestParams.getRecipientName().getBytes());
        }
        // A positive expiry is sent as text, for example 7 becomes "7". Zero or a negative number
        // leaves EXP_DAYS out altogether.
        if (paymentRequestParams.getExpiryDays() > 0) {
            request.addTag("EXP_DAYS", String.valueOf(paymentRequestParams.getExpiryDays()).getBytes());
        }
        return request;
    }

    /**
     * The request code is required, because calling getBytes on a null code throws
     * NullPointerException before anything is returned. E-mail and GSM are optional and follow the
     * same non-empty rule as paymentRequest.
     */
    public static MPOSRequest paymentRequestReminder(byte[] sid, PaymentRequestReminderParams reminderParams) {

        MPOSRequest request = new MPOSRequest();
        request.addTag("PROTOCOL", "IPP".getBytes());
        request.addTag("VERSION", IPProtocol.PROTOCOL_VERSION.getBytes());
        request.addTag("LANG", POSHandler.getLanguage().getLanguageIso().getBytes());
        request.addTag("METHOD", "PAYMENT_REQUEST_REMINDER".getBytes());
        request.addTag("SID", sid);
        request.addTag("REQUEST_CODE", reminderParams.getRequestCode().getBytes());
        if (reminderParams.getEMail() != null && !reminderParams.getEMail().isEmpty()) {
            request.addTag("RECIPIENT_EMAIL", reminderParams.getEMail().getBytes());
        }
        if (reminderParams.getGSM() != null && !reminderParams.getGSM().isEmpty()) {
            request.addTag("RECIPIENT_GSM", reminderParams.getGSM().getBytes());
        }
        return request;
    }

    /**
     * Carries the amount to complete and the code of the earlier pre-authorization it settles.
     */
    public static MPOSRequest preauthCompletion(byte[] sid, PreauthorizationCompletionParams completionParams) {
        MPOSRequest request = new MPOSRequest();
        request.addTag("PROTOCOL", "IPP".getBytes());
        request.addTag("VERSION", IPProtocol.PROTOCOL_VERSION.getBytes());
        request.addTag("LANG", POSHandler.getLanguage().getLanguageIso().getBytes());
        request.addTag("METHOD", "COMPLETE_PREAUTH".getBytes());
        request.addTag("SID", sid);
        request.addTag("COMPLETION_AMOUNT", String.valueOf(completionParams.getProductAmount()).getBytes());
        request.addTag("PREAUTH_CODE", completionParams.getPreauthorizationCode().getBytes());
        return request;
    }

    /**
     * Needs only the pre-authorization code next to the header and SID.
     */
    public static MPOSRequest preauthCancellation(byte[] sid, PreauthorizationCancellationParams cancellationParams) {
        MPOSRequest request = new MPOSRequest();
        request.addTag("PROTOCOL", "IPP".getBytes());
        request.addTag("VERSION", IPProtocol.PROTOCOL_VERSION.getBytes());
        request.addTag("LANG", POSHandler.getLanguage().getLanguageIso().getBytes());
        request.addTag("METHOD", "CANCEL_PREAUTH".getBytes());
        request.addTag("SID", sid);
        request.addTag("PREAUTH_CODE", cancellationParams.getPreauthorizationCode().getBytes());
        return request;
    }

    /**
     * Takes plain arguments instead of a params object. AMOUNT and CURRENCY are added before SID
     * here, so in the serialized output they come before the SID line, unlike the other factories.
     * The flag becomes "1" or "0" and the receipt type becomes decimal text.
     */
    public static MPOSRequest giftcardActivation(byte[] sid, String amount, String currencyIso, boolean fixedPinpad, int receiptType) {
        MPOSRequest request = new MPOSRequest();
        request.addTag("PROTOCOL", "IPP".getBytes());
        request.addTag("VERSION", IPProtocol.PROTOCOL_VERSION.getBytes());
        request.addTag("LANG", POSHandler.getLanguage().getLanguageIso().getBytes());
        request.addTag("METHOD", "GIFTCARD_ACTIVATION".getBytes());
        request.addTag("AMOUNT", amount.getBytes());
        request.addTag("CURRENCY", currencyIso.getBytes());
        request.addTag("SID", sid);
        request.addTag("FIXED_PINPAD", (fixedPinpad ? "1" : "0").getBytes());
        request.addTag("PRINT_RECEIPT", String.valueOf(receiptType).getBytes());
        return request;
    }

    public static MPOSRequest giftcardDeactivation(byte[] sid) {
        MPOSRequest request = new MPOSRequest();
        request.addTag("PROTOCOL", "IPP".getBytes());
        request.addTag("VERSION", IPProtocol.PROTOCOL_VERSION.getBytes());
        request.addTag("LANG", POSHandler.getLanguage().getLanguageIso().getBytes());
        request.addTag("METHOD", "GIFTCARD_DEACTIVATION".getBytes());
        request.addTag("SID", sid);
        return request;
    }

    public static MPOSRequest checkGiftcardBalance(byte[] sid) {
        MPOSRequest request = new MPOSRequest();
        request.addTag("PROTOCOL", "IPP".getBytes());
        request.addTag("VERSION", IPProtocol.PROTOCOL_VERSION.getBytes());
        request.addTag("LANG", POSHandler.getLanguage().getLanguageIso().getBytes());
        request.addTag("METHOD", "GIFTCARD_CHECK_BALANCE".getBytes());
        request.addTag("SID", sid);
        return request;
    }

    /**
     * Carries two session ids: SID for this request and SID_ORIGINAL for the transaction being
     * reversed. Password, reference and reason are each added only when they are non-null and
     * non-empty.
     */
    public static MPOSRequest reversal(byte[] sid, byte[] sidOriginal, ReversalParams params) {
        MPOSRequest request = new MPOSRequest();
        request.addTag("PROTOCOL", "IPP".getBytes());
        request.addTag("VERSION", IPProtocol.PROTOCOL_VERSION.getBytes());
        request.addTag("LANG", POSHandler.getLanguage().getLanguageIso().getBytes());
        request.addTag("METHOD", "REVERSAL".getBytes());
        request.addTag("SID", sid);
        request.addTag("SID_ORIGINAL", sidOriginal);

        if (params.getPassword() != null && !params.getPassword().isEmpty()) {
            request.addTag("PASSWORD", params.getPassword().getBytes());
        }
        if (params.getTranRef() != null && !params.getTranRef().isEmpty()) {
            request.addTag("REFERENCE", params.getTranRef().getBytes());
        }
        if (params.getReason() != null && !params.getReason().isEmpty()) {
            request.addTag("REASON", params.getReason().getBytes());
        }
        return request;
    }

    public static MPOSRequest getStatus(byte[] sid) {
        MPOSRequest request = new MPOSRequest();
        request.addTag("PROTOCOL", "IPP".getBytes());
        request.addTag("VERSION", IPProtocol.PROTOCOL_VERSION.getBytes());
        request.addTag("LANG", POSHandler.getLanguage().getLanguageIso().getBytes());
        request.addTag("METHOD", "GET_STATUS".getBytes());
        request.addTag("SID", sid);
        return request;
    }

    public static MPOSRequest reboot(byte[] sid) {
        MPOSRequest request = new MPOSRequest();
        request.addTag("PROTOCOL", "IPP".getBytes());
        request.addTag("VERSION", IPProtocol.PROTOCOL_VERSION.getBytes());
        request.addTag("LANG", POSHandler.getLanguage().getLanguageIso().getBytes());
        request.addTag("METHOD", "REBOOT".getBytes());
        request.addTag("SID", sid);
        return request;
    }

    /**
     * Links this request to an earlier one through SID_ORIGINAL. The credential is required, since
     * calling getBytes on null throws NullPointerException.
     */
    public static MPOSRequest completeTransaction(byte[] sid, byte[] origSid, String credential) {
        MPOSRequest request = new MPOSRequest();
        request.addTag("PROTOCOL", "IPP".getBytes());
        request.addTag("VERSION", IPProtocol.PROTOCOL_VERSION.getBytes());
        request.addTag("LANG", POSHandler.getLanguage().getLanguageIso().getBytes());
        request.addTag("METHOD", "COMPLETE_TX".getBytes());
        request.addTag("SID", sid);
        request.addTag("SID_ORIGINAL", origSid);
        request.addTag("CREDENTIAL", credential.getBytes());
        return request;
    }

    public static MPOSRequest getTransactionData(byte[] sid) {
        MPOSRequest request = new MPOSRequest();
        request.addTag("PROTOCOL", "IPP".getBytes());
        request.addTag("VERSION", IPProtocol.PROTOCOL_VERSION.getBytes());
        request.addTag("LANG", POSHandler.getLanguage().getLanguageIso().getBytes());
        request.addTag("METHOD", "GET_TRN_DATA".getBytes());
        request.addTag("SID", sid);
        return request;
    }

    /**
     * Instance field initializers run in the order they are written, so equals and eolSign are set
     * before the byte versions below are taken from them. Moving these two lines after 374 and 375
     * would make getBytes run on null during construction.
     */
    private String equals = "=";
    private String eolSign = "\r\n";
    private byte[] equalsSign = equals.getBytes();
    private byte[] eol = eolSign.getBytes();

    /**
     * For each tag in insertion order it writes the key, "=", the raw value bytes and CRLF. For
     * example, PROTOCOL=IPP followed by METHOD=PING gives "PROTOCOL=IPP\r\nMETHOD=PING\r\n".
     * Values are written byte for byte, with no escaping or length prefix.
     */
    public byte[] toBytes() {
        ByteArrayOutputStream dataArray = new ByteArrayOutputStream();

        for (Map.Entry<String, byte[]> kvp : mRequest.entrySet()) {
            byte[] key = kvp.getKey().getBytes();
            dataArray.write(key, 0, key.length);
            dataArray.write(equalsSign, 0, equalsSign.length);
            // A null value, such as a null sid passed to a factory, is accepted by addTag but
            // throws NullPointerException here when .length is read.
            dataArray.write(kvp.getValue(), 0, kvp.getValue().length);
            // The count 2 is the length of the CR and LF pair in eolSign.
            dataArray.write(eol, 0, 2);
        }
        // ByteArrayOutputStream's write(byte[], int, int) declares no IOException, so the loop
        // needs no try block.
        return dataArray.toByteArray();
    }

    /**
     * Each tag is printed as "\tKey = K, Value = V;" inside braces, in insertion order, for
     * example "Key = METHOD, Value = PING;". The label at the top is a fixed string.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        String eol = "\r\n";
        sb.append("MPOSResponse" + eol);
        // A raw Iterator is used, so each entry needs the unchecked cast below.
        Iterator it = mRequest.entrySet().iterator();
        sb.append("{" + eol);
        while (it.hasNext()) {
            Map.Entry<String, byte[]> pair = (Map.Entry<String, byte[]>) it.next();
            sb.append("\tKey = " + pair.getKey());
            // The DATA key is matched without regard to case and its value is replaced by a
            // placeholder. Every other value is decoded with the default charset, so binary values
            // such as the fingerprint may print as unreadable characters.
            if (!pair.getKey().equalsIgnoreCase("DATA"))
                sb.append(", Value = " + new String(pair.getValue()));
            else
                sb.append(", Value = " + "Crypt Data");

            sb.append(";" + eol);
        }
        sb.append("}" + eol);
        return sb.toString();
    }

    /**
     * Public so callers can add tags beyond those the factories set. A repeated key overwrites the
     * earlier value and keeps its original line position. Null is accepted here but fails later in
     * toBytes.
     */
    public void addTag(String key, byte[] value) {
        mRequest.put(key, value);
    }

}
