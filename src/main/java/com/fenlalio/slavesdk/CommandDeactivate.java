/*
 * Asks the terminal to deactivate and follows its staged replies: stage 1 with status 0 stores
 * host details, stage 4 forwards to the host, and stage 5 with status 0 reports completion. If
 * stage 1 comes back with status 20, a status request runs first and, once it completes, the
 * deactivation is sent again after a delay.
 */
package com.fenlalio.slavesdk;

import android.os.Bundle;

import java.util.UUID;

class CommandDeactivate extends BaseCommand {

    public CommandDeactivate() {
        mCommand = 5;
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
        else if (stage == 4 && status == 0) {
            sendDataToHost("DEACTIVATE");
        }
        else if (stage == 5 && status == 0) {
            if (mCompleteListener != null) {
                mCompleteListener.onComplete(mCommand);
            }
        }
        else if (stage == 1 && status == 20) {
            // Status 20 at stage 1 leads to a status check and a resend, not to the error handler.
            sendGetStatusCommand();
        }
        else {
            onError(stage, status);
        }
    }

    @Override
    public void sendCommand() {
        super.sendCommand();

        UUID sid = UUID.randomUUID();
        MPOSRequest mposRequest = MPOSRequest.deactivate(sid.toString().getBytes());
        sendDataToPos(mposRequest);
    }

    private void sendGetStatusCommand() {
        try {
            Thread.sleep(Utils.DELAY_BETWEEN_MESSAGES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        CommandGetStatus commandGetStatus = new CommandGetStatus();
        // The listener closes over this instance, so the retry resends the same command with a
        // fresh session id; no retry count is kept, so each further status 20 repeats the cycle.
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
                // When the status check fails, the response listener receives this command's code
                // 5 with the fixed values 1 and 15 and an empty bundle.
                if (mPosResponseListener != null) {
                    mPosResponseListener.onResponse(mCommand, 1,
                            15, new Bundle());
                }
            }
        });
        commandGetStatus.sendCommand();
    }
}
