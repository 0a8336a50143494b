package com.fenlalio.slavesdk;

import android.os.Bundle;

/**
 * Implementers must provide both callbacks: one for the finished transaction and one for raw
 * message details with their type, length and extras.
 */
public interface POSInfoListener {
    /**
     * Method that is invoked after transaction is complete. The parameter is an instance of TransactionData class
     * containing the information about the transaction.
     */
    void onTransactionComplete(TransactionData transaction);

    /**
     * Method that is invoked when POS information is received.
     * @param dataType the type of received message
     * @param dataLength the number of bytes received
     * @param dataString a text representation of received bytes
     * @param extras a Bundle with parameters of the message
     */

    void onPOSInfoReceived(int dataType, int dataLength, String dataString, Bundle extras);
}
