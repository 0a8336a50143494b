package com.fenlalio.slavesdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;

/**
 * The SDK's entry point. Set it up once with the app's Context and settings, register the
 * listeners, connect, then start operations. It is the response listener of every command it
 * starts and passes what the terminal reports on to the app's listeners.
 */
public class POSHandler implements BaseCommand.PosResponseListener {
    private static POSHandler instance;

    private static Context mContext;
    private static ConnectionType mConnectionType = ConnectionType.BLUETOOTH;
    private static Language mLanguage = Language.ENGLISH;
    private static Currency mCurrency = Currency.EUR;

    /**
     * Receipt handling OperationActivity uses: -1 asks each time, 0 to 3 are
     * IPProtocol.RECEIPT_PRINT_AUTOMATICALLY to RECEIPT_DO_NOT_PRINT, 4 is an e-receipt.
     */
    public static int mDefaultReceiptConfig = -1;

    /**
     * How long, in ms, a finished transaction waits for the e-receipt credential.
     */
    public static long mCompletionWaitTimeout = 60 * 1000;

    private POSInfoListener mPOSInfoListener;
    private POSDataListener mPOSDataListener;
    private POSCredentialsListener mPOSCredentialsListener;
    private PosTransactionClearedListener mTransactionClearedListener;

    public static synchronized POSHandler getInstance() {
        if (instance == null) {
            instance = new POSHandler();
        }
        return instance;
    }

    private POSHandler() {
    }

    /**
     * @param context used for resources, preferences and the USB service; also the context of
     *                the Bluetooth dialog when a failed send reconnects
     */
    public void setup(Context context, ConnectionType connectionType, Language language, Currency currency) {
        mContext = context;
        mConnectionType = connectionType;
        mLanguage = language;
        mCurrency = currency;
        Utils.setIsDecimalAllowed(Currency.isDecimalAllowedForCurrency(currency.getCurrencyIso()));
    }

    public static Context getContext() {
        return mContext;
    }

    public static ConnectionType getConnectionType() {
        return mConnectionType;
    }

    public static Language getLanguage() {
        return mLanguage;
    }

    public static Currency getCurrency() {
        return mCurrency;
    }

    public static boolean isDecimalAllowed() {
        return Currency.isDecimalAllowedForCurrency(mCurrency.getCurrencyIso());
    }

    public void setPOSInfoListener(POSInfoListener listener) {
        mPOSInfoListener = listener;
    }

    /**
     * Drops the info listener, so no more messages reach a screen that set one.
     */
    public void setDefaultInfoListener() {
        mPOSInfoListener = null;
    }

    public void setPOSDataListener(POSDataListener listener) {
        mPOSDataListener = listener;
    }

    public POSDataListener getPOSDataListener() {
        return mPOSDataListener;
    }

    public void setPOSCredentialsListener(POSCredentialsListener listener) {
        mPOSCredentialsListener = listener;
    }

    public void setTransactionClearedListener(PosTransactionClearedListener listener) {
        mTransactionClearedListener = listener;
    }

    /**
     * Over Bluetooth shows the device dialog, which connects to the last terminal at once when
     * one is known; over USB connects the attached terminal.
     */
    public void connectDevice(Context context) {
        if (mConnectionType == ConnectionType.BLUETOOTH) {
            new BluetoothDevicesDialog(context).show();
        } else {
            UsbHandlers.getHandler().connect();
        }
    }

    public boolean isConnected() {
        if (mConnectionType == ConnectionType.BLUETOOTH) {
            return ListenMPOSConnection.getInstance().isConnected();
        }
        return UsbHandlers.getHandler().isConnected();
    }

    /**
     * The connected Bluetooth terminal, or null.
     */
    public BluetoothDevice getConnectedDevice() {
        return ListenMPOSConnection.getInstance().getDevice();
    }

    /**
     * Whether the terminal reported a printer (its PRINTER flag).
     */
    public boolean hasPrinter() {
        if (mConnectionType == ConnectionType.BLUETOOTH) {
            return ListenMPOSConnection.getInstance().mHasPrinter;
        }
        return UsbHandlers.getHandler().getHasPrinter();
    }

    /**
     * Purchase, or pre-authorisation when the params say preauthTransaction(true).
     */
    public void purchase(PaymentParams params) {
        params.setCurrency(mCurrency.getCurrencyIso());
        if (canSend(1, Validation.purchase(params))) {
            send(new CommandPurchase(params));
        }
    }

    public void refund(RefundParams params) {
        params.setCurrency(mCurrency.getCurrencyIso());
        if (canSend(2, Validation.refund(params))) {
            send(new CommandRefund(params));
        }
    }

    public void preAuthCompletion(PreauthorizationCompletionParams params) {
        if (canSend(10, Validation.preauthCompletion(params))) {
            send(new CommandPreAuthCompletion(params));
        }
    }

    public void preAuthCancellation(PreauthorizationCancellationParams params) {
        if (canSend(11, Validation.preauthCancellation(params))) {
            send(new CommandPreAuthCancellation(params));
        }
    }

    public void reversal(ReversalParams params) {
        if (canSend(16, Validation.reversal(params))) {
            send(new CommandReversal(params));
        }
    }

    public void paymentRequest(PaymentRequestParams params) {
        params.setCurrency(mCurrency.getCurrencyIso());
        if (canSend(17, Validation.paymentRequest(params))) {
            send(new CommandPaymentRequest(params));
        }
    }

    public void paymentRequestReminder(PaymentRequestReminderParams params) {
        if (canSend(18, Validation.paymentRequestReminder(params))) {
            send(new CommandPaymentRequestReminder(params));
        }
    }

    /**
     * @param amount      the card's value, formatted as the terminal takes it, e.g. "25.00"
     * @param receiptType as a purchase's receipt configuration; 4 is an e-receipt
     */
    public void giftcardActivation(String amount, int receiptType, boolean fixedPinpad) {
        start(new CommandGiftcardActivation(amount, mCurrency.getCurrencyIso(), receiptType, fixedPinpad));
    }

    public void giftcardDeactivation() {
        start(new CommandGiftcardDeactivation());
    }

    public void giftcardBalanceCheck() {
        start(new CommandGiftcardBalanceCheck());
    }

    /**
     * Checks the terminal's link to the host; when the host reports an update, it is installed.
     */
    public void ping() {
        start(new CommandPing());
    }

    public void update() {
        start(new CommandUpdate());
    }

    public void reboot() {
        start(new CommandReboot());
    }

    public void sendLog() {
        start(new CommandSendLog());
    }

    public void openSettings() {
        start(new CommandOpenSettings());
    }

    public void clearBatch() {
        start(new CommandClearBatch());
    }

    /**
     * Asks the terminal whether the type needs a password (info status 78) or is forbidden (70).
     */
    public void checkForPassword(TransactionData.TransactionType transactionType) {
        start(new CommandCheckForPassword(transactionType));
    }

    public void reprintReceipt() {
        start(new CommandReprintReceipt());
    }

    /**
     * Prints the rows, logos and settings the app put in the receipt.
     */
    public void print(ReceiptData receipt) {
        start(new CommandPrint(receipt));
    }

    public void activate() {
        start(new CommandActivate());
    }

    private void start(BaseCommand command) {
        if (canSend(command.mCommand, new Validation.Status(0, ""))) {
            send(command);
        }
    }

    /**
     * A failed validation goes to the info listener with its own id and text; while another
     * operation runs, the terminal-busy status (4) does. Either way nothing is sent.
     */
    private boolean canSend(int command, Validation.Status status) {
        if (status.getId() == 0 && Utils.mTransactionInProgress) {
            status = new Validation.Status(4, mContext.getString(R.string.terminal_is_busy));
        }
        if (status.getId() != 0) {
            if (mPOSInfoListener != null) {
                mPOSInfoListener.onPOSInfoReceived(command, status.getId(), status.getDescription(), new Bundle());
            }
            return false;
        }
        return true;
    }

    private void send(BaseCommand command) {
        command.setPosResponseListener(this);
        command.sendCommand();
    }

    @Override
    public void onResponse(int command, int stage, int status, Bundle extra) {
        StatusMessageModel message = POSInfoMessages.getMessage(command, stage, status);
        if (mPOSInfoListener != null) {
            mPOSInfoListener.onPOSInfoReceived(command, message.getInfoStatus(), message.getInfoMessage(), extra);
        }
    }

    @Override
    public void onTransactionComplete(TransactionData transactionData) {
        if (mPOSInfoListener != null) {
            mPOSInfoListener.onTransactionComplete(transactionData);
        }
    }

    @Override
    public void askForCredentials(CredentialsListener listener) {
        if (mPOSCredentialsListener != null) {
            mPOSCredentialsListener.askForCredentials(listener);
        }
    }

    void onTranCleared(int status) {
        if (mTransactionClearedListener != null) {
            mTransactionClearedListener.onComplete(status);
        }
    }

    void onPOSReady() {
        Logger.log("POS", "READY");
    }

    void onCertificatesDownloading() {
        Logger.log("POS", "DOWNLOADING CERTIFICATES");
    }

    void onCertificatesDownloaded() {
        Logger.log("POS", "CERTIFICATES DOWNLOADED");
    }
}
