/*
 * Asks the terminal to open its settings and reacts to the reply. Stage 5 with status 0 reports
 * completion, and stage 1 with status 20 runs a status check and then resends the request. Because
 * no branch handles stage 1 or stage 4 with status 0, such a reply goes to the error handler.
 */
package com.fenlalio.slavesdk;

import android.os.Bundle;

import java.net.Socket;
import java.util.UUID;

class CommandOpenSettings extends BaseCommand {
    private Socket mHostSocket;
    private boolean mWaitHost = false;

    public CommandOpenSettings() {
        mCommand = 21;
    }

    @Override
    public void processResponse() {
        int status = Integer.parseInt(new String(mMPOSResponse.getResponse("STATUS")));
        int stage = Integer.parseInt(new String(mMPOSResponse.getResponse("STAGE")));

        if (stage == 1 && status == 20) {
            sendGetStatusCommand();
        }
        else if (stage == 5 && status == 0) {
            if (mCompleteListener != null) {
                mCompleteListener.onComplete(mCommand);
            }
        }
        else {
            // Every other stage and status pair is reported through the inherited error handler.
            onError(stage, status);
        }
    }

    @Override
    public void sendCommand() {
        super.sendCommand();

        UUID sid = UUID.randomUUID();
        MPOSRequest mposRequest = MPOSRequest.openSettings(sid.toString().getBytes());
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
                if (mPosResponseListener != null) {
                    // A failed status check gives the response listener code 21 with the fixed
                    // values 1 and 15 and an empty bundle, instead of a retry.
                    mPosResponseListener.onResponse(mCommand, 1,
                            15, new Bundle());
                }
            }
        });
        commandGetStatus.sendCommand();
    }
}
