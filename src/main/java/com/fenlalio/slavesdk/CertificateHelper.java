package com.fenlalio.slavesdk;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Provide static methods for storing and reading the mPOS certificates and their fingerprints
 */
class CertificateHelper {
    /**
     * Files are stored in app-private storage as prefix + index + extension. For example, primary
     * fingerprint 0 is "primary_fingerprint_0.dat" and secondary certificate 2 is
     * "secondary_certificate_2.crt".
     */
    private final static String PRIMARY_FINGERPRINT_FILE_PREFIX = "primary_fingerprint_";
    private final static String SECONDARY_FINGERPRINT_FILE_PREFIX = "secondary_fingerprint_";
    private final static String PRIMARY_CERTIFICATE_FILE_PREFIX = "primary_certificate_";
    private final static String SECONDARY_CERTIFICATE_FILE_PREFIX = "secondary_certificate_";


    /**
     * Save fingerprints
     *
     * @param bPrimary     if it is true primary fingerprints will be saved,
     *                     otherwise secondary fingerprints will be saved
     * @param fingerprints array list of fingerprints for saving
     */
    public static void saveFingerprints(boolean bPrimary, ArrayList<byte[]> fingerprints) {
        if (bPrimary) {
            // Only indices 0 to size-1 are written. Files with higher indices from an earlier,
            // longer list stay in place and are still found by getCertificate.
            for (int i = 0; i < fingerprints.size(); i++) {
                String fileName = PRIMARY_FINGERPRINT_FILE_PREFIX + i + ".dat";
                writeFile(fingerprints.get(i), fileName);
            }
        } else {
            for (int i = 0; i < fingerprints.size(); i++) {
                String fileName = SECONDARY_FINGERPRINT_FILE_PREFIX + i + ".dat";
                writeFile(fingerprints.get(i), fileName);
            }
        }

    }

    /**
     * Read fingerprint
     *
     * @param bPrimary if is true primary fingerprint will be read
     *                 otherwise secondary fingerprint will be read
     * @param index, the sequential number of fingerprint
     * @return fingerprint
     */
    public static byte[] readFingerprint(boolean bPrimary, int index) {
        String fileName = "";
        byte[] fingerprint = null;

        if (bPrimary) {
            fileName = PRIMARY_FINGERPRINT_FILE_PREFIX + index + ".dat";
        } else {
            fileName = SECONDARY_FINGERPRINT_FILE_PREFIX + index + ".dat";
        }

        try {
            // This is null when the file is missing or unreadable.
            fingerprint = readFile(fileName);
        } catch (Exception e) {
            Logger.log("Error:", " Error reading fingerprints.");
        }

        return fingerprint;
    }

    /**
     * Read certificate
     *
     * @param bPrimary if it is true primary certificate will be read,
     *                 otherwise secondary certificate will be read
     * @return certificate
     */
    public static byte[] readCertificate(boolean bPrimary, int index) {
        String fileName = null;

        byte[] tempFileBuffer = null;
        if (bPrimary) {
            fileName = PRIMARY_CERTIFICATE_FILE_PREFIX + index + ".crt";
        } else {
            fileName = SECONDARY_CERTIFICATE_FILE_PREFIX + index + ".crt";
        }


        try {
            tempFileBuffer = readFile(fileName);

        } catch (Exception e) {
            Logger.log("Error:", " Error reading certificate.");
        }

        return tempFileBuffer;
    }


    /**
     * Save certificate received from mPOS
     *
     * @param bPrimary              if it is true primary certificate will be saved
     *                              otherwise secondary certificate will be saved
     * @param tmpCertificateBuffer, received certificate
     * @param index,                the sequential number of the certificate
     */
    public static void saveCertificates(boolean bPrimary, byte[] tmpCertificateBuffer, int index) {
        // The buffer must hold at least 2 bytes. A 10-byte buffer is stored as the 8 bytes
        // starting at offset 2.
        byte[] certificate = new byte[tmpCertificateBuffer.length - 2]; // We don't need first 2 bytes of received certificate

        System.arraycopy(tmpCertificateBuffer, 2, certificate, 0, tmpCertificateBuffer.length - 2);
        String fileName;
        try {
            if (bPrimary) {
                fileName = PRIMARY_CERTIFICATE_FILE_PREFIX + index + ".crt";
                writeFile(certificate, fileName);
            } else {
                fileName = SECONDARY_CERTIFICATE_FILE_PREFIX + index + ".crt";
                writeFile(certificate, fileName);
            }

        } catch (Exception e) {
            Logger.log("Error:", "Error saving certificates.");
        }


    }


    /**
     * Check whether fingerprints already exist
     *
     * @param primaryFingerprints,   the calculated primary fingerprints
     * @param secondaryFingerprints, the calculated secondary fingerprints
     * @return false, if a fingerprint does not exist otherwise return true
     */
    public static boolean fingerprintsExist(ArrayList<byte[]> primaryFingerprints, ArrayList<byte[]> secondaryFingerprints) {
        byte[] tempPrimaryFingerprint = null;
        byte[] tempSecondaryFingerprints = null;

        // Only the first size() stored entries of each set are compared. A missing, empty or
        // different file returns false, and two empty lists return true.
        for (int i = 0; i < primaryFingerprints.size(); i++) {
            tempPrimaryFingerprint = readFingerprint(true, i);
            if (tempPrimaryFingerprint == null || tempPrimaryFingerprint.length == 0 || !Arrays.equals(tempPrimaryFingerprint, primaryFingerprints.get(i)))
                return false;
        }

        for (int i = 0; i < secondaryFingerprints.size(); i++) {
            tempSecondaryFingerprints = readFingerprint(false, i);
            if (tempSecondaryFingerprints == null || tempSecondaryFingerprints.length == 0 || !Arrays.equals(tempSecondaryFingerprints, secondaryFingerprints.get(i)))
                return false;
        }

        return true;
    }


    /**
     * Gets certificate
     *
     * @param fingerprint the fingerprint to look up
     * @return return the corresponding certificate which has the same fingerprint
     */
    public static byte[] getCertificate(byte[] fingerprint) {
        byte[] tmpFingerprint = null;

        try {
            int i = 0;
            // Primary and then secondary fingerprints are scanned in index order until a read
            // returns null, which happens for a missing file. Empty files are skipped rather than
            // ending the scan. The certificate with the matching index is returned, or null if
            // nothing matches.
            do {
                tmpFingerprint = readFingerprint(true, i);
                if (tmpFingerprint != null && tmpFingerprint.length != 0 && Arrays.equals(fingerprint, tmpFingerprint)) {
                    return readCertificate(true, i);
                }
                i++;
            } while (tmpFingerprint != null);

            i = 0;
            do {
                tmpFingerprint = readFingerprint(false, i);
                if (tmpFingerprint != null && tmpFingerprint.length != 0 && Arrays.equals(fingerprint, tmpFingerprint)) {
                    return readCertificate(false, i);
                }
                i++;
            } while (tmpFingerprint != null);

        } catch (Exception ex) {
            Logger.log("Error:", " Error reading certificate.");
        }

        return null;
    }


    /**
     * This is a byte-wise comparison. The same reference, including both null, counts as equal,
     * and a single null does not.
     */
    public static boolean equals(byte[] buffer1, byte[] buffer2) {
        if (buffer1 == buffer2) return true;
        if (buffer1 == null || buffer2 == null) return false;

        if (buffer1.length != buffer2.length) return false;
        for (int i = 0; i < buffer1.length; i++) {
            if (buffer1[i] == buffer2[i]) continue;
            return false;
        }

        return true;
    }


    /**
     * Internal method, for writing in the file system
     *
     * @param data,     data to be written
     * @param fileName, which will be written
     */
    public static void writeFile(byte[] data, String fileName) {
        FileOutputStream outputStream;

        try {
            // MODE_PRIVATE replaces any existing file with that name. Write failures are logged,
            // not thrown.
            outputStream = POSHandler.getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
            outputStream.write(data);
            outputStream.close();

        } catch (IOException e) {
            e.printStackTrace();
            Logger.log("Error", " Error writing file");
        }
    }


    /**
     * Internal method, for reading from file system
     *
     * @param file, for reading
     * @return read data
     */
    public static byte[] readFile(String file) throws IOException {
        byte[] buffer = null;

        // Any failure, including a missing file, is logged and yields null instead of an
        // exception.
        try {
            FileInputStream inputStream = POSHandler.getContext().openFileInput(file);
            int length = inputStream.available();
            buffer = new byte[length];
            inputStream.read(buffer);
            inputStream.close();
        } catch (Exception ex) {
            Logger.log("Error", " Error reading file");
        }

        return buffer;
    }
}
