/*
 * Runs the terminal activation. sendCommand sends the activate request with a fresh session id,
 * and processResponse then acts on each STAGE and STATUS pair in the terminal's replies until
 * stage 5 completes it.
 */
package com.fenlalio.slavesdk;

import java.util.UUID;

/**
 * Activates the terminal, code 4: the terminal's request goes to the host at stage 4 and the
 * outcome comes at stage 5.
 */
class CommandActivate extends BaseCommand {

    public CommandActivate() {
        mCommand = 4;
    }

    @Override
    public void processResponse() {
        int status = Integer.parseInt(new String(mMPOSResponse.getResponse("STATUS")));
        int stage = Integer.parseInt(new String(mMPOSResponse.getResponse("STAGE")));

        // At stage 1 the host IP, port and chain from the reply are kept in the inherited fields.
        if (stage == 1 && status == 0) {
            mHostIP = new String(mMPOSResponse.getResponse("IP"));
            mHostPort = new String(mMPOSResponse.getResponse("PORT"));
            mChain = mMPOSResponse.getResponse("CHAIN");
        }
        else if (stage == 4 && status == 0) {
            sendDataToHost("ACTIVATE");
        }
        else if (stage == 5 && status == 0) {
            if (mCompleteListener != null) {
                mCompleteListener.onComplete(mCommand);
            }
        }
        else {
            // Any other pair lands here: every nonzero status, and also a zero status at stage 2,
            // 3 or any stage not handled above.
            onError(stage, status);
        }
    }

    @Override
    public void sendCommand() {
        super.sendCommand();

        // The random UUID, in its 36-character text form, is passed as the request's sid.
        UUID sid = UUID.randomUUID();
        sendDataToPos(MPOSRequest.activate(sid.toString().getBytes()));
    }
}
