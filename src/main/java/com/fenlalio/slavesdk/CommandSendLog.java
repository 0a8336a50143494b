/*
 * Drives the send-log exchange with the POS terminal. sendCommand sends a request with a fresh
 * random session id, and each POS reply comes back through processResponse, which branches on its
 * STAGE and STATUS fields. A stage 1 reply supplies the host address, port and certificate chain,
 * which are kept in inherited fields for later use. Replies with status 31 or 32 carry a DATA
 * chunk that getDataAndSendToHost relays to the host over TLS, reusing one socket across chunks,
 * and any host answer is forwarded back to the POS. A busy reply at stage 1 triggers a status
 * query and then a full restart of the command.
 */
package com.fenlalio.slavesdk;

import android.os.Bundle;

import java.net.Socket;
import java.util.ArrayList;
import java.util.UUID;

class CommandSendLog extends BaseCommand {

    /**
     * Socket kept open between DATA chunks, replaced by whatever the last host exchange left and
     * cleared when the exchange ends.
     */
    private Socket mHostSocket;

    /**
     * True after a status 32 reply, which makes the host exchange wait for and read a host answer;
     * status 31 sets it false, so the chunk is sent without reading.
     */
    private boolean mWaitHost = false;

    public CommandSendLog() {
        mCommand = 19;
    }

    @Override
    public void processResponse() {
        // Both fields must be numeric text, or parseInt throws. For example, STAGE "1" with STATUS
        // "20" goes to the status query, STAGE "4" with STATUS "0" goes to the inherited host
        // send, and STAGE "5" with STATUS "0" completes. Every other pair not caught by the 31 or
        // 32 checks goes to onError.
        int status = Integer.parseInt(new String(mMPOSResponse.getResponse("STATUS")));
        int stage = Integer.parseInt(new String(mMPOSResponse.getResponse("STAGE")));
        if (stage == 1 && status == 0) {
            mHostIP = new String(mMPOSResponse.getResponse("IP"));
            mHostPort = new String(mMPOSResponse.getResponse("PORT"));
            mChain = mMPOSResponse.getResponse("CHAIN");
        } else if (stage == 1 && status == 20) {
            sendGetStatusCommand();
        } else if (status == 32) {
            mWaitHost = true;
            getDataAndSendToHost();
        } else if (status == 31) {
            mWaitHost = false;
            getDataAndSendToHost();
        } else if (stage == 4 && status == 0) {
            sendDataToHost("SEND_LOG");
        } else if (stage == 5 && status == 0) {
            if(this.mCompleteListener != null) {
                this.mCompleteListener.onComplete(mCommand);
            }
        } else {
            onError(stage, status);
        }
    }

    private void getDataAndSendToHost() {
        byte[] data = mMPOSResponse.getResponse("DATA");
        int stage = Integer.parseInt(new String(mMPOSResponse.getResponse("STAGE")));
        int status = Integer.parseInt(new String(mMPOSResponse.getResponse("STATUS")));
        // Only a stage 4 reply with non-empty DATA is relayed. The chain from stage 1 is split on
        // ';' into the fingerprints of the certificates that the TLS connection will trust.
        if (stage == 4
                && data.length > 0) {
            ArrayList<byte[]> fingerprints = ByteArray.split(";".getBytes(), this.mChain);
            IPAYHostCommunication ipayHostCommunication = new IPAYHostCommunication(
                    this.mHostIP, Integer.parseInt(this.mHostPort), data, fingerprints );
            ipayHostCommunication.setIsUpdate(true);
            ipayHostCommunication.setWaitHost(mWaitHost);

            if (this.mHostSocket != null && this.mHostSocket.isConnected()) {
                ipayHostCommunication.setSocket(this.mHostSocket);
            }

            ipayHostCommunication.execute();
            try {
                // get() blocks this thread until the background exchange finishes, so the host
                // answer is handled before the next POS reply. The answer is null when no answer
                // was read.
                byte[] result = ipayHostCommunication.get();
                if (result != null) {
                    sendServerResponseToPos(result,
                            "SEND_LOG".getBytes(),
                            mMPOSResponse.getResponse("SID"));
                }
                // Keeps the socket, possibly a newly opened one, so the next chunk reuses it
                // instead of reconnecting.
                this.mHostSocket = ipayHostCommunication.getSocket();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (stage == 5 ||  stage == 4
                && status != 31
                && status != 32
                ) {
            mWaitHost = false;
            IPAYHostCommunication.closeSocket(this.mHostSocket);
            mHostSocket = null;
        }
    }

    @Override
    public void sendCommand() {
        super.sendCommand();
        // Each attempt gets a new session id, so a restart after the status query goes out under a
        // different SID.
        UUID sid = UUID.randomUUID();
        MPOSRequest mposRequest = MPOSRequest.sendLog(sid.toString().getBytes());
        sendDataToPos(mposRequest);
    }

    private void sendGetStatusCommand() {
        try {
            // Pauses so the POS is not sent a new message right after its busy reply.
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
                // Re-sends this command from the start once the status query succeeds.
                sendCommand();
            }

            @Override
            public void onError(int command, int stage, int status) {
                // A failed status query is reported as stage 1, status 15 with an empty bundle,
                // not with the query's own stage and status.
                if(mPosResponseListener != null) {
                    mPosResponseListener.onResponse(mCommand,
                            1,
                            15,
                            new Bundle());
                }
            }
        });
        commandGetStatus.sendCommand();
    }
}
