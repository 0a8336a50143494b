/*
 * Asks the terminal to deactivate a gift card and follows the staged replies: stage 1 with status
 * 0 stores host details, stage 4 forwards to the host, and stage 5 with status 0 or 22 reports
 * completion. Unlike activation and balance check, no complete-transaction is sent afterwards.
 */
package com.fenlalio.slavesdk;

import android.os.Bundle;

import java.util.UUID;

class CommandGiftcardDeactivation extends BaseCommand {

    public CommandGiftcardDeactivation() {
        mCommand = 14;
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
            // Status 20 at stage 1 runs a status check, and the deactivation is resent once that
            // check completes.
            sendGetStatusCommand();
        }
        else if (stage == 4 && status == 0) {
            sendDataToHost("GIFTCARD_DEACTIVATION");
        }
        else if (stage == 5 && (status == 0 || status == 22)) {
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
        MPOSRequest mposRequest = MPOSRequest.giftcardDeactivation(sid.toString().getBytes());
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
                // Retries on the same instance with a new session id; no retry count is kept, so
                // each further status 20 repeats the cycle.
                sendCommand();
            }

            @Override
            public void onError(int command, int stage, int status) {
                if (mPosResponseListener != null) {
                    // A failed status check gives the response listener code 14 with the fixed
                    // values 1 and 15 and an empty bundle.
                    mPosResponseListener.onResponse(mCommand, 1,
                            15, new Bundle());
                }
            }
        });
        commandGetStatus.sendCommand();
    }
}
