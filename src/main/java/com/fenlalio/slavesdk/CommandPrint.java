package com.fenlalio.slavesdk;

import java.util.UUID;

/**
 * Prints a receipt the app built with ReceiptData, code 8. The terminal takes the job at stage 1
 * and reports the printout at stage 5.
 */
class CommandPrint extends BaseCommand {

    private ReceiptData mReceiptData;

    public CommandPrint(ReceiptData receiptData) {
        mCommand = 8;
        mReceiptData = receiptData;
    }

    @Override
    public void processResponse() {
        int status = Integer.parseInt(new String(mMPOSResponse.getResponse("STATUS")));
        int stage = Integer.parseInt(new String(mMPOSResponse.getResponse("STAGE")));

        if (stage == 5 && status == 0) {
            if (mCompleteListener != null) {
                mCompleteListener.onComplete(mCommand);
            }
        } else if (status != 0) {
            onError(stage, status);
        }
    }

    @Override
    public void sendCommand() {
        super.sendCommand();

        UUID sid = UUID.randomUUID();
        sendDataToPos(MPOSRequest.print(sid.toString().getBytes(), mReceiptData.getReceiptData()));
    }
}
