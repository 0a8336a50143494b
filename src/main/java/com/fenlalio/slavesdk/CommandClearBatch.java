/*
 * Sends a clear-batch request to the device as command 22, using a fresh random session id. A
 * reply of stage 5 with status 0 notifies the completion listener. Stage 1 with status 20 runs
 * CommandGetStatus and then resends the request, and any other stage and status pair goes to
 * onError.
 */
package com.fenlalio.slavesdk;

import android.os.Bundle;

import java.net.Socket;
import java.util.UUID;

class CommandClearBatch extends BaseCommand {
    private boolean mWaitHost = false;
    private Socket mHostSocket;

    public CommandClearBatch() {
        mCommand = 22;
    }

    @Override
    public void processResponse() {
        // Both fields are decimal text; e.g. "5" and "0" parse to stage 5, status 0, which counts
        // as success.
        int status = Integer.parseInt(new String(mMPOSResponse.getResponse("STATUS")));
        int stage = Integer.parseInt(new String(mMPOSResponse.getResponse("STAGE")));

        if (stage == 1 && status == 20) { // query the status, then retry
            sendGetStatusCommand();
        } else if (stage == 5 && status == 0) {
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
        // Each send, retries included, builds a new UUID session id.
        MPOSRequest mposRequest = MPOSRequest.clearBatch(sid.toString().getBytes());
        sendDataToPos(mposRequest);
    }

    /**
     * Pauses DELAY_BETWEEN_MESSAGES before the status query and again before resending; if the
     * query fails, mPosResponseListener gets stage 1, status 15 with an empty Bundle and no retry
     * happens.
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
