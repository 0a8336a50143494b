/*
 * Reverses an earlier transaction on the POS device. Every send is two steps: a status query
 * first, then the reversal request. The reversal carries a new random UUID SID, the original
 * transaction's SID taken from the query, and the reversal params. Replies to the reversal are
 * handled by STAGE and STATUS as in the other commands, with host forwarding tagged REVERSAL.
 */
package com.fenlalio.slavesdk;

import android.os.Bundle;

import java.util.UUID;

class CommandReversal extends BaseCommand {

    /**
     * Passed into every reversal request, including those rebuilt after a stage 1, status 20
     * retry.
     */
    private ReversalParams mReversalParams;

    /**
     * Initialisation of Reversal command
     * @param params additional configuration parameters
     */
    public CommandReversal(ReversalParams params) {
        mCommand = 16;
        mReversalParams = params;
    }

    @Override
    public void processResponse() {

        // A non-numeric STATUS or STAGE throws here before any branch can report an error.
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
            sendDataToHost("REVERSAL");
        } else if (stage == 5 && (status == 0 || status == 22 )) {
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
        final CommandGetStatus commandGetStatus = new CommandGetStatus();

        // The reversal needs the SID of the original transaction, obtained via a status request first
        commandGetStatus.setCompleteListener(new CompleteListener() {


            @Override
            public void onComplete(int command) {
                // The new SID identifies this reversal request, while getSIDOriginal supplies the
                // transaction being reversed; the query must have completed for that value to be
                // read here.
                UUID sid = UUID.randomUUID();
                MPOSRequest mposRequest = MPOSRequest.reversal(sid.toString().getBytes(), commandGetStatus.getSIDOriginal(), mReversalParams);

                sendDataToPos(mposRequest);
            }

            @Override
            public void onError(int command, int stage, int status) {
                // The failed status query ends the reversal: its timer stops and its stage and
                // status are reported.
                stopTimer();
                if (mPosResponseListener != null) {
                    // Unlike the retry path, this reports the status query's real stage and
                    // status, not a fixed stage 1, status 15.
                    mPosResponseListener.onResponse(mCommand, stage, status, new Bundle());
                }
            }
        });

        commandGetStatus.sendCommand();
    }

    /**
     * On success this calls sendCommand, which runs a second status query of its own before
     * sending the reversal, so a retry performs two queries. If the first query fails, it reports
     * stage 1, status 15.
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
