/*
 * Sends a check-for-password request for one transaction type to the device as command 20, using a
 * fresh random session id, and handles the staged replies. processResponse reads STAGE and STATUS.
 * Stage 1 with status 0 stores the host IP, port and CHAIN. Stage 4 forwards data to the host, and
 * stage 5 with status 0, 50 or 51 completes. Stage 1 with status 20 runs a status query and then
 * resends, and any other pair goes to onError.
 */
package com.fenlalio.slavesdk;

import android.os.Bundle;

import java.util.UUID;

class CommandCheckForPassword extends BaseCommand {
    /**
     * Key of the transaction type, captured once and sent again on every retry.
     */
    private int mTranTypeKey;

    public CommandCheckForPassword(TransactionData.TransactionType tranType) {
        this.mTranTypeKey = tranType.getTypeKey();
        mCommand = 20;
    }

    @Override
    public void processResponse() {
        // STATUS and STAGE arrive as decimal text; e.g. the bytes "20" parse to 20, which selects
        // the retry branch.
        int status = Integer.parseInt(new String(mMPOSResponse.getResponse("STATUS")));
        int stage = Integer.parseInt(new String(mMPOSResponse.getResponse("STAGE")));

        if (stage == 1 && status == 0) {
            mHostIP = new String(mMPOSResponse.getResponse("IP"));
            mHostPort = new String(mMPOSResponse.getResponse("PORT"));
            mChain = mMPOSResponse.getResponse("CHAIN");
        } else if (stage == 1 && status == 20) {   //  query the status, then retry
            sendGetStatusCommand();
        } else if (stage == 4 && status == 0) {
            sendDataToHost("CHECK_FOR_PASSWORD");
        } else if (stage == 5 && (status == 0 || status == 51 || status == 50 )) {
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
        // Each send, retries included, gets a new UUID as its session id.
        MPOSRequest mposRequest = MPOSRequest.checkForPassword(sid.toString().getBytes(), mTranTypeKey);
        sendDataToPos(mposRequest);
    }

    /**
     * Pauses DELAY_BETWEEN_MESSAGES before and after CommandGetStatus, then resends; if the status
     * query fails, mPosResponseListener gets stage 1, status 15 with an empty Bundle instead.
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
}
