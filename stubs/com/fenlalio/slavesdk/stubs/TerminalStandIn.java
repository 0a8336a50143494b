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
    // State of the other jobs (see job()).
    private boolean mActivated = true;
    private boolean mDeactivationPending;
    private boolean mUpdateAvailable;
    private boolean mPaperOut;
    private String mLastSid;
    private String mGiftcardBalance;
    private final List<String> mPrintedRows = new ArrayList<>();
    private String mLostMethod;
    private int mLostCountdown;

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
        for (String job : JOBS) mMethods.put(job, this::job);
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
            if (text(request, "METHOD").equals(mLostMethod) && --mLostCountdown == 0) continue;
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
        if (mDeactivationPending) return List.of(answer(request, 5, 36).put("TERMINAL_ID", TERMINAL_ID));
        if (!mActivated) return List.of(answer(request, 5, 25).put("TERMINAL_ID", TERMINAL_ID));
        // An approved transaction that was never cleared comes first: the SDK must clear it.
        if (mUnclearedSid != null) {
            return List.of(answer(request, 5, 20).put("TERMINAL_ID", TERMINAL_ID).put("SID_ORIGINAL", mUnclearedSid));
        }
        return List.of(answer(request, 5, 0)
                .put("TERMINAL_ID", TERMINAL_ID).put("MERCHANT_ID", MERCHANT_ID)
                .put("MERCHANT_NAME", MERCHANT_NAME).put("MERCHANT_AL1", "1 Loopback Street")
                .put("MERCHANT_AL2", "Sofia").put("CURRENCY", CURRENCY).put("CURRENCY_NAME", "EUR")
                .put("STAN", String.valueOf(mStan)).put("TERMINAL_NAME", "Stand-in terminal")
                .put("PRINTER", mHasPrinter ? "1" : "0").put("SID_ORIGINAL", mLastSid == null ? "" : mLastSid)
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
        mLastSid = mUnclearedSid;
        return answer;
    }

    // ---- The other jobs, a dispatch by METHOD -------------------------------------------------

    private static final String[] JOBS = {"REVERSAL", "PAYMENT_REQUEST", "PAYMENT_REQUEST_REMINDER",
            "GIFTCARD_ACTIVATION", "GIFTCARD_DEACTIVATION", "GIFTCARD_CHECK_BALANCE", "PING", "UPDATE", "SEND_LOG",
            "DEACTIVATE", "ACTIVATE", "REBOOT", "OPEN_SETTINGS", "CLEAR_BATCH", "CHECK_FOR_PASSWORD",
            "REPRINT_RECEIPT", "PRINT_EXT"};

    public synchronized void setActivated(boolean activated) {
        mActivated = activated;
    }

    public synchronized boolean isActivated() {
        return mActivated;
    }

    /** The next status query reports a deactivation the terminal has not finished (status 36). */
    public synchronized void setDeactivationPending(boolean pending) {
        mDeactivationPending = pending;
    }

    /** The host reports a software update to the next ping (status 41). */
    public synchronized void setUpdateAvailable(boolean available) {
        mUpdateAvailable = available;
    }

    /** The printer has no paper: approved jobs that print end with status 22, print jobs fail. */
    public synchronized void setPaperOut(boolean paperOut) {
        mPaperOut = paperOut;
    }

    /** The n-th next request of this method is lost on the way: the terminal never sees it. */
    public synchronized void loseRequest(String method, int n) {
        mLostMethod = method;
        mLostCountdown = n;
    }

    public synchronized List<String> getPrintedRows() {
        return new ArrayList<>(mPrintedRows);
    }

    private List<Answer> job(Map<String, byte[]> request) {
        String method = text(request, "METHOD");
        if (text(request, "STAGE").equals("4")) return List.of(jobDone(request));
        switch (method) {
            case "REBOOT":
            case "OPEN_SETTINGS":
                return List.of(answer(request, 5, 0));
            case "CLEAR_BATCH":
                if (mUnclearedSid != null) break;
                mLastSid = null;
                return List.of(answer(request, 5, 0));
            case "CHECK_FOR_PASSWORD":
                // Refunds and reversals ask for the merchant's password; the others need none.
                String type = text(request, "TRAN_TYPE");
                return List.of(answer(request, 5, type.equals("2") || type.equals("16") ? 51 : 0));
            case "REPRINT_RECEIPT":
                int reprint = !mHasPrinter ? 21 : mPaperOut ? 22 : mLastSid == null ? 17 : 0;
                if (reprint == 0) mPrintedReceipts++;
                return List.of(answer(request, 1, reprint));
            case "PRINT_EXT":
                return print(request);
            case "ACTIVATE":
                if (mActivated) return List.of(answer(request, 5, 27));
                break;
            case "REVERSAL":
                if (mUnclearedSid == null && (mLastSid == null || !mLastSid.equals(text(request, "SID_ORIGINAL")))) {
                    return List.of(answer(request, 5, 17));
                }
                break;
            case "GIFTCARD_CHECK_BALANCE":
                // No activated card on the reader: declined by the terminal itself, with no approval.
                if (mGiftcardBalance == null) return List.of(answer(request, 5, 14));
                break;
            default:
        }
        // An approved transaction that was never cleared blocks the rest: the SDK must clear it first.
        if (mUnclearedSid != null) return List.of(answer(request, 1, 20).put("TIMEOUT", String.valueOf(mTimeoutSeconds)));
        mTransaction = request;
        // Online: the request, less its header, goes to the host; update and log wait for its reply (32).
        StringBuilder data = new StringBuilder("TYPE=" + method + ";TID=" + TERMINAL_ID);
        for (Map.Entry<String, byte[]> tag : request.entrySet()) {
            if (!List.of("PROTOCOL", "VERSION", "LANG", "METHOD", "SID").contains(tag.getKey())) {
                data.append(';').append(tag.getKey()).append('=').append(text(request, tag.getKey()));
            }
        }
        byte[] bytes = data.toString().getBytes(StandardCharsets.US_ASCII);
        Answer toHost = answer(request, 4, method.equals("UPDATE") || method.equals("SEND_LOG") ? 32 : 0);
        toHost.put("DATA", concat(length(bytes.length + 2), bytes));
        return List.of(answer(request, 1, 0).put("IP", "127.0.0.1").put("PORT", String.valueOf(mHost.getPort()))
                .put("CHAIN", mFingerprint).put("TIMEOUT", String.valueOf(mTimeoutSeconds)), toHost);
    }

    /** The SDK brings the host's reply to an online job back, under the job's own METHOD. */
    private Answer jobDone(Map<String, byte[]> reply) {
        Map<String, byte[]> job = mTransaction;
        String method = text(job, "METHOD");
        if (!method.equals(text(reply, "METHOD"))) return answer(reply, 5, 4);
        mTransaction = null;
        Map<String, String> host = HostStandIn.parse(text(reply, "DATA"));
        String amount = text(job, "AMOUNT");
        Date now = new Date();
        Answer done = answer(job, 5, 0).put("TX_DATE_LOCAL", new SimpleDateFormat("yyyy-MM-dd").format(now))
                .put("TX_TIME_LOCAL", new SimpleDateFormat("HH:mm:ss").format(now))
                .put("APPROVAL", host.getOrDefault("RC", "96")).put("AMOUNT", amount).put("CURRENCY", CURRENCY)
                .put("TERMINAL_ID", TERMINAL_ID).put("MERCHANT_ID", MERCHANT_ID).put("MERCHANT_NAME", MERCHANT_NAME)
                .put("STAN", String.valueOf(++mStan));
        if (!"00".equals(host.get("RC"))) {
            done.put("STATUS", "14");
            return done;
        }
        done.put("AUTH_CODE", host.get("AUTH")).put("RRN", host.get("RRN"));
        String sid = text(job, "SID");
        switch (method) {
            case "PING":
                if (mUpdateAvailable) done.put("STATUS", "41");
                break;
            case "UPDATE":
                mUpdateAvailable = false;
                break;
            case "DEACTIVATE":
                mActivated = false;
                mDeactivationPending = false;
                break;
            case "ACTIVATE":
                mActivated = true;
                break;
            case "REVERSAL":
                mLastSid = null;
                break;
            case "GIFTCARD_ACTIVATION":
                mGiftcardBalance = amount;
                // Fall through: both end with the SDK clearing them.
            case "GIFTCARD_CHECK_BALANCE":
                done.put("BALANCE_AMOUNT", mGiftcardBalance).put("BALANCE_CURRENCY", CURRENCY);
                mUnclearedSid = sid;
                mLastSid = sid;
                break;
            case "GIFTCARD_DEACTIVATION":
                mGiftcardBalance = null;
                break;
            default:
        }
        // Receipt setting: 0 and 1 print both copies, 2 only the merchant's, 3 none.
        if (job.containsKey("PRINT_RECEIPT") && mHasPrinter) {
            int receipt = Integer.parseInt(text(job, "PRINT_RECEIPT"));
            if (receipt < 3 && mPaperOut) done.put("STATUS", "22");
            else if (receipt < 3) mPrintedReceipts += receipt == 2 ? 1 : 2;
        }
        return done;
    }

    /** PRINT_DATA: rows ending in LF; ESC (12) + "01"/"02" + digit sets font/alignment, ESC + "03" + index a logo (0-4). */
    private List<Answer> print(Map<String, byte[]> request) {
        if (!mHasPrinter) return List.of(answer(request, 1, 21));
        if (mPaperOut) return List.of(answer(request, 1, 22));
        List<String> rows = new ArrayList<>();
        for (String row : text(request, "PRINT_DATA").split("\n", -1)) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < row.length(); i++) {
                if (row.charAt(i) != 12) {
                    text.append(row.charAt(i));
                } else if (row.startsWith("03", i + 1)) {
                    if (!row.substring(i + 3).matches("[0-4]")) return List.of(answer(request, 1, 24));
                    text.append("[logo ").append(row.substring(i + 3)).append(']');
                    break;
                } else if (i + 3 < row.length() && row.substring(i + 1, i + 4).matches("0[12][1-4]")) {
                    i += 3;
                } else {
                    return List.of(answer(request, 1, 23));
                }
            }
            rows.add(text.toString());
        }
        // The data ends with a line feed: the piece after it is no row.
        mPrintedRows.addAll(rows.subList(0, rows.size() - 1));
        return List.of(answer(request, 1, 0), answer(request, 5, 0));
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
