package com.fenlalio.slavesdk;

import java.util.UUID;

/**
 * Reprints the last receipt, code 7. The terminal answers at once, at stage 1, and BaseCommand
 * starts no timeout timer for it.
 */
class CommandReprintReceipt extends BaseCommand {

    public CommandReprintReceipt() {
        mCommand = 7;
    }

    @Override
    public void processResponse() {
        int status = Integer.parseInt(new String(mMPOSResponse.getResponse("STATUS")));
        int stage = Integer.parseInt(new String(mMPOSResponse.getResponse("STAGE")));

        if (status == 0) {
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
        sendDataToPos(MPOSRequest.reprintReceipt(sid.toString().getBytes()));
    }
}
