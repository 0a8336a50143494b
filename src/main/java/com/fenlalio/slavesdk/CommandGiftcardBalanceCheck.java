/*
 * Asks the terminal for a gift card balance check and follows its staged replies, using the same
 * routing as the activation command under command code 15. On a stage 5 reply with status 0 or 22,
 * a complete-transaction with an empty credential is sent for the reply's SID, and then completion
 * is reported. When stage 1 returns status 20, a status check runs and the request is resent after
 * a delay.
 */
package com.fenlalio.slavesdk;

import android.os.Bundle;

import java.util.UUID;

class CommandGiftcardBalanceCheck extends BaseCommand {
    public CommandGiftcardBalanceCheck() {
        mCommand = 15;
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
            sendDataToHost("GIFTCARD_CHECK_BALANCE");
        }
        else if (stage == 5 && (status == 0 || status == 22)) {
            // The complete-transaction goes out first, so the listener runs only after the delay
            // and that send return.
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
        MPOSRequest mposRequest = MPOSRequest.checkGiftcardBalance(sid.toString().getBytes());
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
                sendCommand();
            }

            @Override
            public void onError(int command, int stage, int status) {
                // If the status check fails there is no retry; the response listener receives code
                // 15 with the fixed values 1 and 15 and an empty bundle.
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

        byte[] sidOriginal = mMPOSResponse.getResponse("SID");
        // An empty credential is always used here, and the command gets no listener, so its result
        // is not reported anywhere.
        String credential = "";

        CommandCompleteTransaction commandCompleteTransaction = new CommandCompleteTransaction(sidOriginal, credential);
        commandCompleteTransaction.sendCommand();
    }
}
