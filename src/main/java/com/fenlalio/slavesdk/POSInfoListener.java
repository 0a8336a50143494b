package com.fenlalio.slavesdk;

import android.os.Bundle;

/**
 * Implementers must provide both callbacks: one for the finished transaction and one for info
 * messages with their command, status, text and extras.
 */
public interface POSInfoListener {
    /**
     * Method that is invoked after transaction is complete. The parameter is an instance of TransactionData class
     * containing the information about the transaction.
     */
    void onTransactionComplete(TransactionData transaction);

    /**
     * Method that is invoked when POS information is received.
     * @param command the command the message belongs to
     * @param status the info status
     * @param description the message text
     * @param extras a Bundle with parameters of the message
     */

    void onPOSInfoReceived(int command, int status, String description, Bundle extras);
}
