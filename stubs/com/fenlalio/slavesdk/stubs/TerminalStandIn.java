// Stand-in for the payment terminal (the device the SDK drives): it reads the SDK's framed
// KEY=VALUE requests and answers them as a terminal does, method by method, stage by stage.
// The core is transport-independent: receive() takes bytes as they arrive and returns the frames
// to send back. TerminalBluetoothLink attaches it to a Bluetooth socket.
package com.fenlalio.slavesdk.stubs;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TerminalStandIn {

    public static final String TERMINAL_ID = "T0042001";
    public static final String MERCHANT_ID = "M000000017";
    public static final String MERCHANT_NAME = "Stand-in Shop";
    public static final String CURRENCY = "978";
    private static final String PAN_MASKED = "************4242";

    /** One answer: tags in wire order. */
    private static class Answer extends LinkedHashMap<String, byte[]> {
        Answer put(String key, String value) {
            put(key, value.getBytes(StandardCharsets.US_ASCII));
            return this;
        }
    }

    private interface Method {
        List<Answer> handle(Map<String, byte[]> request) throws Exception;
    }

    private final Map<String, Method> mMethods = new LinkedHashMap<>();
    private final List<Map<String, byte[]>> mRequests = new ArrayList<>();
    private final ByteArrayOutputStream mInput = new ByteArrayOutputStream();
    private final HostStandIn mHost;
    private final String mFingerprint;
    private boolean mHasPrinter = true;
    private boolean mSilentAfterInit;
    private int mTimeoutSeconds = 60;
    private int mStan = 17;
    private int mPrintedReceipts;
    private Map<String, byte[]> mTransaction;
    private String mUnclearedSid;
    private String mClearedCredential;

    public TerminalStandIn(HostStandIn host) throws Exception {
        mHost = host;
        mFingerprint = fingerprint(host.getCertificate());
        // One entry per METHOD the terminal knows; any other is answered "not supported" (stage 1, status 4).
        mMethods.put("GET_STATUS", this::getStatus);
        mMethods.put("GET_CERTIFICATE", this::getCertificate);
        mMethods.put("PURCHASE", this::purchase);
        mMethods.put("REFUND", this::purchase);
        mMethods.put("COMPLETE_PREAUTH", this::preauthOperation);
        mMethods.put("CANCEL_PREAUTH", this::preauthOperation);
        mMethods.put("COMPLETE_TX", this::completeTransaction);
    }

    /** Whether a printer is attached (reported as PRINTER in the status). */
    public synchronized void setHasPrinter(boolean hasPrinter) {
        mHasPrinter = hasPrinter;
    }

    /** After the first stage of a transaction the terminal answers nothing more (no card presented). */
    public synchronized void setSilentAfterInit(boolean silent) {
        mSilentAfterInit = silent;
    }

    /** The TIMEOUT the terminal tells the SDK to wait for its next stage. */
    public synchronized void setTimeoutSeconds(int seconds) {
        mTimeoutSeconds = seconds;
    }

    /** The terminal holds an approved transaction that the SDK has not cleared yet. */
    public synchronized void setUnclearedTransaction(String sid) {
        mUnclearedSid = sid;
    }

    public synchronized String getUnclearedTransaction() {
        return mUnclearedSid;
    }

    /** The credential (e-mail or phone) sent with the last clearing, for the e-receipt. */
    public synchronized String getClearedCredential() {
        return mClearedCredential;
    }

    public synchronized int getPrintedReceipts() {
        return mPrintedReceipts;
    }

    /** Every request received, decoded; DATA values without their length bytes. */
    public synchronized List<Map<String, byte[]>> getRequests() {
        return new ArrayList<>(mRequests);
    }

    /** Takes bytes as the transport delivers them; returns the frames to send back, in order. */
    public synchronized List<byte[]> receive(byte[] bytes) {
        mInput.write(bytes, 0, bytes.length);
        List<byte[]> out = new ArrayList<>();
        byte[] buffer = mInput.toByteArray();
        int start = 0;
        while (buffer.length - start >= 2) {
            int length = (buffer[start] & 0xff) << 8 | (buffer[start + 1] & 0xff);
            if (length < 2 || buffer.length - start < length) break;
            Map<String, byte[]> request = parse(buffer, start + 2, start + length);
            start += length;
            mRequests.add(request);
            try {
                Method method = mMethods.get(text(request, "METHOD"));
                List<Answer> answers = method == null
                        ? List.of(answer(request, 1, 4)) : method.handle(request);
                for (Answer answer : answers) out.add(frame(answer));
            } catch (Exception e) {
                out.add(frame(answer(request, 1, 14)));
            }
        }
        mInput.reset();
        mInput.write(buffer, start, buffer.length - start);
        return out;
    }

    private List<Answer> getStatus(Map<String, byte[]> request) {
        // An approved transaction that was never cleared comes first: the SDK must clear it.
        if (mUnclearedSid != null) {
            return List.of(answer(request, 5, 20).put("TERMINAL_ID", TERMINAL_ID).put("SID_ORIGINAL", mUnclearedSid));
        }
        return List.of(answer(request, 5, 0)
                .put("TERMINAL_ID", TERMINAL_ID).put("MERCHANT_ID", MERCHANT_ID)
                .put("MERCHANT_NAME", MERCHANT_NAME).put("MERCHANT_AL1", "1 Loopback Street")
                .put("MERCHANT_AL2", "Sofia").put("CURRENCY", CURRENCY).put("CURRENCY_NAME", "EUR")
                .put("STAN", String.valueOf(mStan)).put("TERMINAL_NAME", "Stand-in terminal")
                .put("PRINTER", mHasPrinter ? "1" : "0")
                .put("PRIMARY_CHAIN", mFingerprint).put("SECONDARY_CHAIN", ""));
    }

    private List<Answer> getCertificate(Map<String, byte[]> request) throws Exception {
        if (!mFingerprint.equals(text(request, "FINGERPRINT"))) return List.of(answer(request, 5, 37));
        byte[] certificate = mHost.getCertificate();
        Answer answer = answer(request, 5, 0);
        answer.put("CERT", concat(length(certificate.length + 2), certificate));
        return List.of(answer);
    }

    private List<Answer> purchase(Map<String, byte[]> request) throws Exception {
        if (text(request, "STAGE").equals("4")) return List.of(hostReplied(request));
        if (mUnclearedSid != null) return List.of(answer(request, 1, 20));
        BigDecimal amount = new BigDecimal(text(request, "AMOUNT"));
        if (amount.signum() <= 0 || amount.scale() != 2) return List.of(answer(request, 1, 2));
        if (!CURRENCY.equals(text(request, "CURRENCY"))) return List.of(answer(request, 1, 3));
        mTransaction = request;
        List<Answer> answers = new ArrayList<>();
        answers.add(answer(request, 1, 0).put("IP", "127.0.0.1").put("PORT", String.valueOf(mHost.getPort()))
                .put("CHAIN", mFingerprint).put("TIMEOUT", String.valueOf(mTimeoutSeconds)));
        if (mSilentAfterInit) return answers;
        // The card is read; the terminal hands the SDK its authorisation request for the host.
        byte[] data = ("TYPE=" + (text(request, "PREAUTH_TX").equals("1") ? "PREAUTH" : text(request, "METHOD"))
                + ";TID=" + TERMINAL_ID + ";STAN=" + (mStan + 1) + ";AMOUNT=" + text(request, "AMOUNT")
                + ";CURRENCY=" + CURRENCY + ";PAN=" + PAN_MASKED).getBytes(StandardCharsets.US_ASCII);
        Answer toHost = answer(request, 4, 0);
        toHost.put("DATA", concat(length(data.length + 2), data));
        answers.add(toHost);
        return answers;
    }

    /** Completion (with COMPLETION_AMOUNT) or cancellation of a pre-authorisation, authorised by the host. */
    private List<Answer> preauthOperation(Map<String, byte[]> request) {
        if (text(request, "STAGE").equals("4")) return List.of(hostReplied(request));
        mTransaction = request;
        byte[] data = ("TYPE=" + text(request, "METHOD") + ";TID=" + TERMINAL_ID + ";STAN=" + (mStan + 1)
                + ";AMOUNT=" + text(request, "COMPLETION_AMOUNT") + ";PREAUTH_CODE=" + text(request, "PREAUTH_CODE"))
                .getBytes(StandardCharsets.US_ASCII);
        Answer toHost = answer(request, 4, 0);
        toHost.put("DATA", concat(length(data.length + 2), data));
        return List.of(answer(request, 1, 0).put("IP", "127.0.0.1").put("PORT", String.valueOf(mHost.getPort()))
                .put("CHAIN", mFingerprint).put("TIMEOUT", String.valueOf(mTimeoutSeconds)), toHost);
    }

    private Answer hostReplied(Map<String, byte[]> request) {
        Map<String, byte[]> purchase = mTransaction;
        Map<String, String> reply = HostStandIn.parse(text(request, "DATA"));
        boolean approved = "00".equals(reply.get("RC"));
        Date now = new Date();
        Answer answer = answer(purchase, 5, approved ? 0 : 14)
                .put("TX_DATE_LOCAL", new SimpleDateFormat("yyyy-MM-dd").format(now))
                .put("TX_TIME_LOCAL", new SimpleDateFormat("HH:mm:ss").format(now))
                .put("APPROVAL", reply.getOrDefault("RC", "96")).put("AMOUNT", text(purchase, "AMOUNT"))
                .put("CURRENCY", CURRENCY).put("TERMINAL_ID", TERMINAL_ID).put("MERCHANT_ID", MERCHANT_ID)
                .put("MERCHANT_NAME", MERCHANT_NAME).put("PAN_MASKED", PAN_MASKED)
                .put("STAN", String.valueOf(++mStan)).put("ENTRY_MODE", "CONTACTLESS")
                .put("SIGNATURE_NOT_REQ", "1");
        mTransaction = null;
        if (!approved) return answer.put("DECLINED_REASON1", "DECLINED BY HOST");
        answer.put("AUTH_CODE", reply.get("AUTH")).put("RRN", reply.get("RRN"));
        if (text(purchase, "PREAUTH_TX").equals("1")) answer.put("PREAUTH_CODE", "P" + reply.get("AUTH"));
        // A pre-authorisation's completion or cancellation prints nothing and is not cleared.
        if (!purchase.containsKey("PRINT_RECEIPT")) return answer;
        // Receipt setting: 0 and 1 print both copies, 2 only the merchant's, 3 none.
        int receipt = Integer.parseInt(text(purchase, "PRINT_RECEIPT"));
        if (mHasPrinter && receipt < 3) mPrintedReceipts += receipt == 2 ? 1 : 2;
        mUnclearedSid = text(purchase, "SID");
        return answer;
    }

    private List<Answer> completeTransaction(Map<String, byte[]> request) {
        if (mUnclearedSid == null || !mUnclearedSid.equals(text(request, "SID_ORIGINAL"))) {
            return List.of(answer(request, 5, 17));
        }
        mUnclearedSid = null;
        mClearedCredential = text(request, "CREDENTIAL");
        return List.of(answer(request, 5, 0).put("TERMINAL_ID", TERMINAL_ID));
    }

    private static Answer answer(Map<String, byte[]> request, int stage, int status) {
        return new Answer().put("PROTOCOL", "IPP").put("VERSION", text(request, "VERSION"))
                .put("METHOD", text(request, "METHOD")).put("SID", text(request, "SID"))
                .put("STAGE", String.valueOf(stage)).put("STATUS", String.valueOf(status));
    }

    /** KEY=VALUE lines ending in CRLF; a DATA value starts with its 2-byte length (not counting itself). */
    private static Map<String, byte[]> parse(byte[] body, int from, int to) {
        Map<String, byte[]> tags = new LinkedHashMap<>();
        int i = from;
        while (i < to) {
            int eq = i;
            while (eq < to && body[eq] != '=') eq++;
            if (eq >= to) break;
            String key = new String(body, i, eq - i, StandardCharsets.US_ASCII);
            int start = eq + 1;
            int end;
            if (key.equals("DATA") && start + 2 <= to) {
                start += 2;
                end = Math.min(to, start + ((body[start - 2] & 0xff) << 8 | (body[start - 1] & 0xff)));
            } else {
                end = start;
                while (end < to && body[end] != '\r') end++;
            }
            byte[] value = new byte[end - start];
            System.arraycopy(body, start, value, 0, value.length);
            tags.put(key, value);
            i = end + 2;
        }
        return tags;
    }

    private static byte[] frame(Answer answer) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Map.Entry<String, byte[]> tag : answer.entrySet()) {
            body.writeBytes(tag.getKey().getBytes(StandardCharsets.US_ASCII));
            body.write('=');
            body.writeBytes(tag.getValue());
            body.write('\r');
            body.write('\n');
        }
        return concat(length(body.size() + 2), body.toByteArray());
    }

    public static String text(Map<String, byte[]> request, String key) {
        byte[] value = request.get(key);
        return value == null ? "" : new String(value, StandardCharsets.US_ASCII);
    }

    static byte[] length(int length) {
        return new byte[]{(byte) (length >> 8), (byte) length};
    }

    static byte[] concat(byte[] first, byte[] second) {
        byte[] both = new byte[first.length + second.length];
        System.arraycopy(first, 0, both, 0, first.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        return both;
    }

    private static String fingerprint(byte[] certificate) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(certificate)) hex.append(String.format("%02X", b));
        return hex.toString();
    }
}
