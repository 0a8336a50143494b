/*
 * Sends a complete-transaction request to the terminal for an earlier transaction, named by its
 * original SID plus a credential, then reacts to each staged reply. A stage 1 reply stores host
 * details, a stage 4 reply forwards data to the host, and a stage 5 reply ends the exchange: the
 * credential saved for the current terminal id is removed and the complete listener is told.
 */
package com.fenlalio.slavesdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

class CommandCompleteTransaction extends BaseCommand {
    /**
     * Original transaction identifier, passed unchanged into the request on every send.
     */
    private byte[] mSidOriginal;
    private String mCredential;

    public CommandCompleteTransaction(byte[] sidOriginal, String credential) {
        mCommand = 0;

        mSidOriginal = sidOriginal;

        // A null credential becomes an empty string, so the request is always built with a
        // non-null credential.
        if (credential == null) {
            credential = "";
        }
        mCredential = credential;
    }

    @Override
    public void processResponse() {
        int status = Integer.parseInt(new String(mMPOSResponse.getResponse("STATUS")));
        int stage = Integer.parseInt(new String(mMPOSResponse.getResponse("STAGE")));

        // Host IP, port and chain are only kept in the inherited fields here, and no listener is
        // called at this stage.
        if (stage == 1 && status == 0) {
            mHostIP = new String(mMPOSResponse.getResponse("IP"));
            mHostPort = new String(mMPOSResponse.getResponse("PORT"));
            mChain = mMPOSResponse.getResponse("CHAIN");
        }
        else if (stage == 4 && status == 0) {
            sendDataToHost("COMPLETE_TX");
        }
        else if (stage == 5 && status == 0) {
            SharedPreferences prefs = POSHandler.getContext().getSharedPreferences(
                    Utils.PREFERENCES_TRAN_CREDENTIAL, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.remove(Utils.getTerminalId());
            edit.apply();

            if (mCompleteListener != null) {
                mCompleteListener.onComplete(mCommand);
            }

            // The shared ready flag is set, and onPOSReady called, only on the first success after
            // start-up; later completions skip this.
            if (!Utils.mTerminalReady) {
                Utils.mTerminalReady = true;
                POSHandler.getInstance().onPOSReady();
            }
        }
        else if (stage == 5 && status == 100) {
            SharedPreferences prefs = POSHandler.getContext().getSharedPreferences(
                    Utils.PREFERENCES_TRAN_CREDENTIAL, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.remove(Utils.getTerminalId());
            edit.apply();

            if (mCompleteListener != null) {
                mCompleteListener.onComplete(mCommand);
            }

            sendGetStatusCommand();
        }
        else {
            // Any other pair, such as stage 4 with a non-zero status, goes to the inherited error
            // handler.
            onError(stage, status);
        }
    }

    @Override
    public void sendCommand() {
        super.sendCommand();

        // Each send carries a new random session id, as the bytes of its UUID string.
        UUID sid = UUID.randomUUID();
        MPOSRequest mposRequest = MPOSRequest.completeTransaction(sid.toString().getBytes(), mSidOriginal, mCredential);
        sendDataToPos(mposRequest);
    }

    /**
     * Waits the shared inter-message delay first, and the status command is sent with no listener
     * attached, so its outcome does not come back here.
     */
    private void sendGetStatusCommand() {
        try {
            Thread.sleep(Utils.DELAY_BETWEEN_MESSAGES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        CommandGetStatus commandGetStatus = new CommandGetStatus();
        commandGetStatus.sendCommand();
    }
}
