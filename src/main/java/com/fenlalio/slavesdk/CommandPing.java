/*
 * Sends a ping to the POS device and reacts to its reply by STAGE and STATUS. Like the other
 * commands, it can record host details, run a status query and resend, or forward the reply to the
 * host, here tagged PING. Unlike them, status 41 at any stage starts an update command, and only
 * status 0 at stage 5 counts as success. The ping carries no parameters, only a random UUID as
 * SID.
 */
package com.fenlalio.slavesdk;

import android.os.Bundle;

import java.util.UUID;

class CommandPing extends BaseCommand {

    /**
     * Initialisation of ping command
     */
    public CommandPing() {
        mCommand = 12;
    }

    @Override
    public void processResponse() {

        // A reply without numeric STATUS and STAGE values makes parseInt throw before the update
        // or error paths can run.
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
            sendDataToHost("PING");
        }

        else if ( status == 41){
            sendUpdateCommand();
        }

        else if (stage == 5 && status == 0) {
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

        MPOSRequest mposRequest = MPOSRequest.ping(sid.toString().getBytes());

        sendDataToPos(mposRequest);
    }


    /**
     * After the usual pause, it hands over to a new CommandUpdate. That command gets this
     * command's POS response listener but no complete listener, so the ping's own complete
     * listener is not called on this path.
     */
    private void sendUpdateCommand() {

        try {
            Thread.sleep(Utils.DELAY_BETWEEN_MESSAGES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        CommandUpdate commandUpdate = new CommandUpdate();
        commandUpdate.setPosResponseListener(mPosResponseListener);
        commandUpdate.sendCommand();
    }

    /**
     * A successful status query leads, after a second pause, to a full resend with a fresh SID. A
     * failed query is reported for the ping as stage 1, status 15.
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
