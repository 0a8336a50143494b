/*
 * Downloads certificates from the POS one at a time, first for every primary fingerprint and then
 * for every secondary one. getCertificates sends the request for the current index and advances
 * it. Each reply must be passed to processGetCertificateMethod, which stores the certificate and
 * calls getCertificates again, so requests run strictly one after another. When both lists are
 * used up, the fingerprints are saved and the listener is notified.
 */
package com.fenlalio.slavesdk;

import java.util.ArrayList;

class GetCertificatesFromPOS {

    private ArrayList<byte[]> mPrimaryFingerprints = new ArrayList<>();
    private ArrayList<byte[]> mSecondaryFingerprints = new ArrayList<>();
    private byte[] mSID;
    /**
     * Index of the next fingerprint to request in the current list. While a reply is awaited, it
     * is one past the certificate being downloaded.
     */
    private int mCertIndex = 0;
    /**
     * Selects which list mCertIndex points into. It flips to false once, when the primaries run
     * out, and never back.
     */
    private boolean mIsPrimary = true;

    private CertificateDownloadListener mCertificateDownloadListener;

    public interface CertificateDownloadListener {
        void onDownloaded();
    }

    public void setCertificateDownloadListener(CertificateDownloadListener listener) {
        this.mCertificateDownloadListener = listener;
    }

    public GetCertificatesFromPOS(ArrayList<byte[]> primaryFingerprints, ArrayList<byte[]> secondaryFingerprints, byte[] sid) {
        mSID = sid;
        mPrimaryFingerprints = primaryFingerprints;
        mSecondaryFingerprints = secondaryFingerprints;
    }

    public void getCertificates() {
        if (mIsPrimary) {
            if (mPrimaryFingerprints.size() > mCertIndex) {
                getCertificate(mPrimaryFingerprints.get(mCertIndex));
                mCertIndex++;
            } else {
                // Switches to the secondary list and retries at once, so an empty primary list
                // goes straight to the secondaries. With both lists empty, onCertificateDownloaded
                // runs without sending any request.
                mIsPrimary = false;
                mCertIndex = 0;
                getCertificates();
            }

        } else {
            if (mSecondaryFingerprints.size() > mCertIndex) {
                getCertificate(mSecondaryFingerprints.get(mCertIndex));
                mCertIndex++;
            } else {
                onCertificateDownloaded();
            }
        }
    }

    public void getCertificate(byte[] fingerprint) {
        delay();
        MPOSRequest mposRequest = MPOSRequest.getCertificate(mSID, fingerprint);
        sendData(mposRequest);
    }

    private void sendData(MPOSRequest mposRequest) {
        try {
            byte[] mposRequestBytes = mposRequest.toBytes();
            // Two-byte big-endian length prefix that counts itself: a 10-byte request gives
            // totalLength 12, written as 0x00 0x0C.
            int totalLength = 2 + mposRequestBytes.length;
            byte[] data = new byte[totalLength];
            data[0] = (byte) (totalLength >> 8);
            data[1] = (byte) (totalLength);
            System.arraycopy(mposRequestBytes, 0, data, 2, mposRequestBytes.length);
            //logging request
            Logger.printRequest(data, totalLength);
            // Writes to the Bluetooth stream or the USB handler depending on the connection type.
            // Any failure is only printed.
            if(POSHandler.getConnectionType().equals(ConnectionType.BLUETOOTH)) {
                ListenMPOSConnection.getInstance().mOutStream.write(data);
            } else {
                UsbHandlers.getHandler().send(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void processGetCertificateMethod(MPOSResponse response) {
        // Later requests carry the SID from the latest reply.
        mSID = response.getResponse("SID");
        int stage = Integer.parseInt(new String(response.getResponse("STAGE")));
        int status = Integer.parseInt(new String(response.getResponse("STATUS")));
        // Only a stage 5, status 0 reply stores a certificate and moves on; any other reply leaves
        // the sequence where it is.
        if (stage == 5 && status == 0) {
            byte[] cert = response.getResponse("CERT");
            CertificateHelper.saveCertificates(
                    mIsPrimary,
                    cert,
                    mCertIndex - 1);
            getCertificates();
        }
    }

    private void onCertificateDownloaded() {
        CertificateHelper.saveFingerprints(true, this.mPrimaryFingerprints);
        CertificateHelper.saveFingerprints(false, this.mSecondaryFingerprints);
        if (this.mCertificateDownloadListener != null) {
            this.mCertificateDownloadListener.onDownloaded();
        }
    }

    private void delay() {
        try {
            Thread.sleep(Utils.DELAY_BETWEEN_MESSAGES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


}
