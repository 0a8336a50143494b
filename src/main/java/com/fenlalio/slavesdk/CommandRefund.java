/*
 * Runs a refund on the POS device and, on success, confirms it with a follow-up completion
 * command. The constructor decides the receipt mode, and sendCommand sends the refund params under
 * a new random UUID SID. Replies are handled by STAGE and STATUS: host details stored, a status
 * query then resend, host forwarding tagged REFUND, or onError. At stage 5 the inherited
 * credential is persisted per terminal and a CommandCompleteTransaction is started, whose result
 * goes to POSHandler.onTranCleared.
 */
package com.fenlalio.slavesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

class CommandRefund extends BaseFinancialCommand {

    private RefundParams mRefundParams;

    /**
     * Initialisation of Refund command
     * @param refundParams additional configuration parameters
     */
    public CommandRefund(RefundParams refundParams) {
        // Receipt configuration 4 is turned into 3 for the device, and the online choice is
        // remembered in useOnlineReceipt. For example, 4 becomes flag true and 3, while 1 gives
        // flag false and stays 1. The change is made through the caller's RefundParams object.
        mCommand = 2;
        mRefundParams = refundParams;
        useOnlineReceipt = refundParams.getReceiptConfiguration() == 4;
        if(useOnlineReceipt){
            refundParams.setReceiptConfiguration(3);
        }
    }

    @Override
    public void processResponse() {

        // STATUS and STAGE must both be decimal text; otherwise parseInt throws and no branch,
        // including the credential save, runs.
        final int status = Integer.parseInt(new String(mMPOSResponse.getResponse("STATUS")));
        final int stage = Integer.parseInt(new String(mMPOSResponse.getResponse("STAGE")));

        if (stage == 1 && status == 0) {
            mHostIP = new String(mMPOSResponse.getResponse("IP"));
            mHostPort = new String(mMPOSResponse.getResponse("PORT"));
            mChain = mMPOSResponse.getResponse("CHAIN");
        }

        else if (stage == 1 && status == 20){
            sendGetStatusCommand();
        }

        else if (stage == 4 && status == 0) {
            sendDataToHost("REFUND");
        } else if (stage == 5 && (status == 0 || status == 22 )) {

            Context context = POSHandler.getContext();
            SharedPreferences myPrefs = context.getSharedPreferences(Utils.PREFERENCES_TRAN_CREDENTIAL, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = myPrefs.edit();
            // The key is the current terminal id, so only one credential is held per terminal and
            // each successful financial command replaces it.
            prefsEditor.putString(Utils.getTerminalId(), mCredential);
            prefsEditor.apply();

            // This command is launched first, then the complete listener is called right away. The
            // listener does not carry the confirmation result, which arrives later through
            // onTranCleared.
            sendCompleteTransactionCommand();
            if (mCompleteListener != null) {
                mCompleteListener.onComplete(mCommand);
            }
        } else {
            onError(stage, status);
        }

    }

    @Override
    public void sendCommand() {
        super.sendCommand();

        UUID sid = UUID.randomUUID();
        MPOSRequest mposRequest = MPOSRequest.refund(sid.toString().getBytes(), mRefundParams);

        sendDataToPos(mposRequest);
    }

    /**
     * Between the status query and the resend there are two DELAY_BETWEEN_MESSAGES pauses on the
     * calling thread. A failed query is surfaced as stage 1, status 15 with an empty Bundle.
     */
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
                sendCommand();
            }

            @Override
            public void onError(int command, int stage, int status) {
                if (mPosResponseListener != null) {
                    mPosResponseListener.onResponse(mCommand, 1, 15, new Bundle());
                }
            }
        });

        commandGetStatus.sendCommand();

    }

    /**
     * The confirmation uses the SID from the stage 5 reply together with mCredential. Success
     * reports 0 to onTranCleared. Failure reports the info status that POSInfoMessages maps from
     * the failing command, stage and status.
     */
    private void sendCompleteTransactionCommand() {

        try {
            Thread.sleep(Utils.DELAY_BETWEEN_MESSAGES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        byte[] sidOriginal = mMPOSResponse.getResponse("SID");

        CommandCompleteTransaction commandCompleteTransaction = new CommandCompleteTransaction(sidOriginal, mCredential);

        commandCompleteTransaction.setCompleteListener(new BaseCommand.CompleteListener() {

            @Override
            public void onComplete(int command) {
                POSHandler.getInstance().onTranCleared(0);
            }

            @Override
            public void onError(int command, int stage, int status) {
                POSHandler.getInstance().onTranCleared(POSInfoMessages.getMessage(command, stage, status).getInfoStatus());
            }
        });

        commandCompleteTransaction.sendCommand();

    }

}
