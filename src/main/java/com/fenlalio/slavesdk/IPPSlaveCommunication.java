/*
 * Routes each parsed POS reply by its METHOD field. GET_CERTIFICATE replies go only to the
 * certificate downloader. Other replies go to the command set through setCommand, after two
 * checks: a stage 5 GET_STATUS reply is checked for unknown certificate fingerprints, and any
 * stage 5 reply has its terminal id stored. Missing certificates start a download, and when it
 * completes a fresh status query is sent.
 */
package com.fenlalio.slavesdk;

import java.util.ArrayList;

class IPPSlaveCommunication {

    private MPOSResponse mMPOSResponse;

    private GetCertificatesFromPOS mGetCertificatesFromPOS;

    private BaseCommand mPOSRequestCommand;


    public void processData(MPOSResponse response) {
        mMPOSResponse = response;
        String method = new String(mMPOSResponse.getResponse("METHOD"));
        int stage = Integer.parseInt(new String(mMPOSResponse.getResponse("STAGE")));
        // The method match ignores case. A GET_STATUS reply still reaches the current command
        // after the fingerprint check, even when a download has just begun.
        if (method.equalsIgnoreCase("GET_STATUS")
                && stage == 5) {
            checkFingerPrints();
        } else if (method.equalsIgnoreCase("GET_CERTIFICATE")) {
            // Needs a downloader created by an earlier checkFingerPrints.
            mGetCertificatesFromPOS.processGetCertificateMethod(mMPOSResponse);
            return;
        }
        if(stage == 5) {
            String tid = new String(mMPOSResponse.getResponse("TERMINAL_ID"));
            // An empty TERMINAL_ID leaves the stored id unchanged.
            if(!tid.isEmpty()) {
                Utils.setTerminalId(tid);
            }
        }
        mPOSRequestCommand.processMPOSResponse(mMPOSResponse);
    }

    private void checkFingerPrints() {
        byte[] primaryChain = mMPOSResponse.getResponse("PRIMARY_CHAIN");
        byte[] secondaryChain = mMPOSResponse.getResponse("SECONDARY_CHAIN");

        // Both chains are ';'-separated fingerprint lists.
        ArrayList<byte[]> primaryFingerprints = ByteArray.split(";".getBytes(), primaryChain);
        ArrayList<byte[]> secondaryFingerprints = ByteArray.split(";".getBytes(), secondaryChain);


        boolean fingerprintsExist = CertificateHelper
                .fingerprintsExist(primaryFingerprints, secondaryFingerprints);


        if (!fingerprintsExist) {
            // The download is announced before the first request. Completion is announced in
            // sendGetStatusCommand, after the follow-up status query is sent.
            POSHandler.getInstance().onCertificatesDownloading();
            delay();
            mGetCertificatesFromPOS = new GetCertificatesFromPOS(primaryFingerprints, secondaryFingerprints, this.mMPOSResponse.getResponse("SID"));
            mGetCertificatesFromPOS.setCertificateDownloadListener(new GetCertificatesFromPOS.CertificateDownloadListener() {
                @Override
                public void onDownloaded() {
                    sendGetStatusCommand();
                }
            });
            mGetCertificatesFromPOS.getCertificates();
        }
    }

    private void sendGetStatusCommand() {
        delay();
        CommandGetStatus commandGetStatus = new CommandGetStatus();
        commandGetStatus.sendCommand();
        POSHandler.getInstance().onCertificatesDownloaded();
    }

    private void delay() {
        try {
            Thread.sleep(Utils.DELAY_BETWEEN_MESSAGES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Must be called before any reply other than GET_CERTIFICATE is processed.
     */
    public void setCommand(BaseCommand command) {
        this.mPOSRequestCommand = command;
    }

}
