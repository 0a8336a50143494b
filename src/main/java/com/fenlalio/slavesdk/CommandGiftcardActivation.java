/*
 * Runs a gift card activation for an amount and currency and follows the terminal's staged
 * replies. Stage 1 with status 0 stores host details, stage 4 forwards to the host, and stage 5
 * with status 0 or 22 first sends a complete-transaction for the reply's SID and then reports
 * completion. Stage 1 with status 20 runs a status check and, when it completes, resends the same
 * request after a delay. The complete-transaction's result goes to POSHandler.onTranCleared, not
 * to this command's listeners.
 */
package com.fenlalio.slavesdk;

import android.os.Bundle;

import java.util.UUID;

class CommandGiftcardActivation extends BaseFinancialCommand {
    private boolean mFixedPinpad;
    private String mAmount;
    private String mCurrencyIso;
    private int mReceiptType;

    public CommandGiftcardActivation(String amount, String currencyIso, int receiptType, boolean fixedPinpad) {
        mCommand = 13;

        mAmount =  amount;
        mCurrencyIso = currencyIso;
        mFixedPinpad = fixedPinpad;

        // Receipt type 4 is not sent as is: it sets the inherited online-receipt flag and is sent
        // as 3. For example, a receiptType of 4 gives useOnlineReceipt true and mReceiptType 3,
        // while 2 stays 2 with the flag false.
        useOnlineReceipt = receiptType == 4;
        if (useOnlineReceipt) {
            receiptType = 3;
        }
        mReceiptType = receiptType;
    }

    @Override
    public void processResponse() {
        int status = Integer.parseInt(new String(mMPOSResponse.getResponse("STATUS")));
        int stage = Integer.parseInt(new String(mMPOSResponse.getResponse("STAGE")));

        if (stage == 1 && status == 0) {
            mHostIP = new String(mMPOSResponse.getResponse("IP"));
            mHostPort = new String(mMPOSResponse.getResponse("PORT"));
            mChain = mMPOSResponse.getResponse("CHAIN");
        }
        else if (stage == 1 && status == 20) {
            sendGetStatusCommand();
        }
        else if (stage == 4 && status == 0) {
            sendDataToHost("GIFTCARD_ACTIVATION");
        }
        else if (stage == 5 && (status == 0 || status == 22)) {
            // The complete-transaction is sent before the listener runs, so completion is reported
            // only after the inter-message delay and that send have returned.
            sendCompleteTransactionCommand();

            if (mCompleteListener != null) {
                mCompleteListener.onComplete(mCommand);
            }
        }
        else {
            onError(stage, status);
        }
    }

    @Override
    public void sendCommand() {
        super.sendCommand();

        UUID sid = UUID.randomUUID();
        MPOSRequest mposRequest = MPOSRequest.giftcardActivation(sid.toString().getBytes(), mAmount, mCurrencyIso, mFixedPinpad, mReceiptType);
        sendDataToPos(mposRequest);
    }

    private void sendGetStatusCommand() {
        try {
            Thread.sleep(Utils.DELAY_BETWEEN_MESSAGES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        CommandGetStatus commandGetStatus = new CommandGetStatus();
        commandGetStatus.setCompleteListener(new CompleteListener() {
            @Override
            public void onComplete(int command) {
                try {
                    Thread.sleep(Utils.DELAY_BETWEEN_MESSAGES);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Resends on the same instance with its stored amount, currency, receipt type and
                // pinpad flag, under a new session id.
                sendCommand();
            }

            @Override
            public void onError(int command, int stage, int status) {
                // If the status check fails there is no retry; the response listener gets code 13
                // with the fixed values 1 and 15 and an empty bundle.
                if (mPosResponseListener != null) {
                    mPosResponseListener.onResponse(mCommand, 1,
                            15, new Bundle());
                }
            }
        });
        commandGetStatus.sendCommand();
    }

    private void sendCompleteTransactionCommand() {
        try {
            Thread.sleep(Utils.DELAY_BETWEEN_MESSAGES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The SID field of this reply, not SID_ORIGINAL, names the transaction to complete, and
        // the credential is the one inherited from the financial base class.
        byte[] sidOriginal = mMPOSResponse.getResponse("SID");

        CommandCompleteTransaction commandCompleteTransaction = new CommandCompleteTransaction(sidOriginal, mCredential);
        commandCompleteTransaction.setCompleteListener(new CompleteListener() {
            @Override
            public void onComplete(int command) {
                // Success reports 0 as the cleared status, while an error is first mapped through
                // POSInfoMessages to its info status.
                POSHandler.getInstance().onTranCleared(0);
            }

            @Override
            public void onError(int command, int stage, int status) {
                StatusMessageModel msg = POSInfoMessages.getMessage(command, stage, status);
                POSHandler.getInstance().onTranCleared(msg.getInfoStatus());
            }
        });
        commandCompleteTransaction.sendCommand();
    }
}
