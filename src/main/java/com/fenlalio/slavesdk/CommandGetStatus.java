/*
 * Asks the terminal for its status and uses the reply to refresh the static TerminalData, the
 * protocol version and the printer flags, or to start follow-up commands. Every reply first resets
 * the activated and update flags to false. Stage 5 with status 0, 34 or 26 then copies the
 * merchant and terminal fields and sets activated again, status 20 starts a complete-transaction
 * with the saved credential, and status 36 starts a deactivation. The PRINTER field is read last,
 * whatever the branch. Other commands build this class to check state and resend themselves from
 * its complete listener.
 */
package com.fenlalio.slavesdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

class CommandGetStatus extends BaseCommand {
    /**
     * Created on the first send and kept afterwards, so repeated sendCommand calls on one instance
     * carry the same session id.
     */
    private UUID mSID = null;
    /**
     * Set from SID_ORIGINAL by stage 5 replies with status 0, 34, 26 or 20; stays null until one
     * of them arrives.
     */
    private byte[] mSIDOriginal;

    public CommandGetStatus() {
        this.mCommand = 0;
    }

    @Override
    public void processResponse() {
        int status = Integer.parseInt(new String(mMPOSResponse.getResponse("STATUS")));
        int stage = Integer.parseInt(new String(mMPOSResponse.getResponse("STAGE")));

        // Resetting before the branch means any reply that reaches no success branch, errors
        // included, leaves the terminal marked inactive with no update flagged.
        TerminalData.setActivated(false);
        TerminalData.setUpdateRequired(false);
        TerminalData.setUpdateOptional(false);

        // Stage 1 only records the protocol version, taking CURRENT_VERSION when present and
        // VERSION otherwise; status 0 and 38 are handled the same way, and no listener is called.
        if (stage == 1 && status == 0) {
            if(mMPOSResponse.hasResponse("CURRENT_VERSION")) {
              IPProtocol.PROTOCOL_VERSION = new String(mMPOSResponse.getResponse("CURRENT_VERSION"));
            }
            else {
                IPProtocol.PROTOCOL_VERSION = new String(mMPOSResponse.getResponse("VERSION"));
            }
        }
        else if (stage == 1 && status == 38) {
            if(mMPOSResponse.hasResponse("CURRENT_VERSION")) {
                IPProtocol.PROTOCOL_VERSION = new String(mMPOSResponse.getResponse("CURRENT_VERSION"));
            }
            else {
                IPProtocol.PROTOCOL_VERSION = new String(mMPOSResponse.getResponse("VERSION"));
            }
        }
        else if (stage == 5 && status == 20) {
            // Status 20 at stage 5 sends a complete-transaction, and that command's result is
            // relayed to this command's listener; no listener is called directly here.
            sendCompleteTransactionCommand();
        }
        else if (stage == 5 && status == 36) {
            sendDeactivationCommand();
        }
        else if (stage == 5 && (status == 0 || status == 34)) {
            // Every field below is read without a presence check; only LOGO_TYPE and LOGO_GUID are
            // optional.
            mSIDOriginal = mMPOSResponse.getResponse("SID_ORIGINAL");

            TerminalData.setTID(new String(mMPOSResponse.getResponse("TERMINAL_ID")));
            TerminalData.setCurrencyCode(new String(mMPOSResponse.getResponse("CURRENCY")));
            TerminalData.setCurrencyName(new String(mMPOSResponse.getResponse("CURRENCY_NAME")));
            TerminalData.setLastStan(new String(mMPOSResponse.getResponse("STAN")));
            TerminalData.setMID(new String(mMPOSResponse.getResponse("MERCHANT_ID")));
            TerminalData.setAddressLine1(new String(mMPOSResponse.getResponse("MERCHANT_AL1")));
            TerminalData.setAddressLine2(new String(mMPOSResponse.getResponse("MERCHANT_AL2")));
            TerminalData.setCustomReceiptRow1(new String(mMPOSResponse.getResponse("CUSTOM_ROW1")));
            TerminalData.setCustomReceiptRow2(new String(mMPOSResponse.getResponse("CUSTOM_ROW2")));
            TerminalData.setBillingDescriptor(new String(mMPOSResponse.getResponse("MERCHANT_NAME")));
            TerminalData.setTerminalName(new String(mMPOSResponse.getResponse("TERMINAL_NAME")));
            TerminalData.setConfigLogo(new String(mMPOSResponse.getResponse("CONFIG_LOGO")));

            if(mMPOSResponse.hasResponse("LOGO_TYPE")) {
                TerminalData.setLogoType(Integer.parseInt(new String(mMPOSResponse.getResponse("LOGO_TYPE"))));
            }
            if(mMPOSResponse.hasResponse("LOGO_GUID")) {
                TerminalData.setLogoGuid(new String(mMPOSResponse.getResponse("LOGO_GUID")));
            }

            TerminalData.setActivated(true);
            // Status 34 sets the optional-update flag, while status 0 leaves it false from the
            // reset above.
            TerminalData.setUpdateOptional(status == 34);

            if (!Utils.mTerminalReady) {
                Utils.mTerminalReady = true;
                POSHandler.getInstance().onPOSReady();
            }

            // The complete listener runs before the POS data listener, so a caller that resends
            // from onComplete does so before the data callback fires.
            if (mCompleteListener != null) {
                mCompleteListener.onComplete(mCommand);
            }

            if(POSHandler.getInstance().getPOSDataListener() != null) {
                POSHandler.getInstance().getPOSDataListener().onPOSDataReceived();
            }
        }
        else if (stage == 5 && status == 26) {
            // Copies the same fields as the branch above, plus the optional LAST_TX_TYPE, and
            // marks an update as required; it does not touch the ready flag.
            mSIDOriginal = mMPOSResponse.getResponse("SID_ORIGINAL");

            TerminalData.setTID(new String(mMPOSResponse.getResponse("TERMINAL_ID")));
            TerminalData.setCurrencyCode(new String(mMPOSResponse.getResponse("CURRENCY")));
            TerminalData.setCurrencyName(new String(mMPOSResponse.getResponse("CURRENCY_NAME")));
            TerminalData.setLastStan(new String(mMPOSResponse.getResponse("STAN")));
            TerminalData.setMID(new String(mMPOSResponse.getResponse("MERCHANT_ID")));
            TerminalData.setAddressLine1(new String(mMPOSResponse.getResponse("MERCHANT_AL1")));
            TerminalData.setAddressLine2(new String(mMPOSResponse.getResponse("MERCHANT_AL2")));
            TerminalData.setCustomReceiptRow1(new String(mMPOSResponse.getResponse("CUSTOM_ROW1")));
            TerminalData.setCustomReceiptRow2(new String(mMPOSResponse.getResponse("CUSTOM_ROW2")));
            TerminalData.setBillingDescriptor(new String(mMPOSResponse.getResponse("MERCHANT_NAME")));
            TerminalData.setTerminalName(new String(mMPOSResponse.getResponse("TERMINAL_NAME")));
            TerminalData.setConfigLogo(new String(mMPOSResponse.getResponse("CONFIG_LOGO")));

            if(mMPOSResponse.hasResponse("LOGO_TYPE")) {
                TerminalData.setLogoType(Integer.parseInt(new String(mMPOSResponse.getResponse("LOGO_TYPE"))));
            }
            if(mMPOSResponse.hasResponse("LOGO_GUID")) {
                TerminalData.setLogoGuid(new String(mMPOSResponse.getResponse("LOGO_GUID")));
            }
            if(mMPOSResponse.hasResponse("LAST_TX_TYPE")) {
                TerminalData.setLastTransactionType(new String(mMPOSResponse.getResponse("LAST_TX_TYPE")));
            }

            TerminalData.setActivated(true);
            TerminalData.setUpdateRequired(true);

            if (mCompleteListener != null) {
                mCompleteListener.onComplete(mCommand);
            }

            if(POSHandler.getInstance().getPOSDataListener() != null) {
                POSHandler.getInstance().getPOSDataListener().onPOSDataReceived();
            }
        }
        else if(status == 25) {
            // Status 25 at any stage notifies the POS data listener of the inactive state before
            // the error is reported.
            TerminalData.setActivated(false);

            if(POSHandler.getInstance().getPOSDataListener() != null) {
                POSHandler.getInstance().getPOSDataListener().onPOSDataReceived();
            }

            onError(stage, status);
        }
        else {
            onError(stage, status);
        }

        // Check whether a printer is connected
        try {
            // Runs for every reply; if reading or parsing PRINTER throws, the exception is
            // swallowed and both printer flags keep their old values. For example "0" clears both
            // flags, while "1" or any other integer sets both.
            int printer = Integer.parseInt(new String(mMPOSResponse.getResponse("PRINTER")));

            // if printer number <> 0 - we have printer connected
            if(printer == 0) {
                UsbHandlers.getHandler().setHasPrinter(false);
                ListenMPOSConnection.getInstance().mHasPrinter = false;
            }
            else {
                UsbHandlers.getHandler().setHasPrinter(true);
                ListenMPOSConnection.getInstance().mHasPrinter = true;
            }
        }catch (Exception e) {}
    }

    @Override
    public void sendCommand() {
        super.sendCommand();

        if (mSID == null) {
            mSID = UUID.randomUUID();
        }

        MPOSRequest mposRequest = MPOSRequest.getStatus(mSID.toString().getBytes());
        sendDataToPos(mposRequest);
    }

    private void sendCompleteTransactionCommand() {
        try {
            Thread.sleep(Utils.DELAY_BETWEEN_MESSAGES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        mSIDOriginal = mMPOSResponse.getResponse("SID_ORIGINAL");
        SharedPreferences prefs = POSHandler.getContext().getSharedPreferences(
                Utils.PREFERENCES_TRAN_CREDENTIAL,
                Context.MODE_PRIVATE);
        String tid = new String(mMPOSResponse.getResponse("TERMINAL_ID"));
        // The credential stored under the reply's TERMINAL_ID is sent; if nothing is stored, the
        // lookup default is an empty string.
        String credential = prefs.getString(tid, "");

        CommandCompleteTransaction commandCompleteTransaction = new CommandCompleteTransaction(mSIDOriginal, credential);
        commandCompleteTransaction.setPosResponseListener(mPosResponseListener);
        // Success and failure of the complete-transaction are passed on to this command's own
        // complete listener, with onComplete reporting this command's code.
        commandCompleteTransaction.setCompleteListener(new CompleteListener() {
            @Override
            public void onComplete(int command) {
                if (mCompleteListener != null) {
                    mCompleteListener.onComplete(mCommand);
                }
            }

            @Override
            public void onError(int command, int stage, int status) {
                if (mCompleteListener != null) {
                    mCompleteListener.onError(command, stage, status);
                }
            }
        });
        commandCompleteTransaction.sendCommand();
    }

    private void sendDeactivationCommand() {
        try {
            Thread.sleep(Utils.DELAY_BETWEEN_MESSAGES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // No listener is attached, so the deactivation's outcome is not reported through this
        // command.
        CommandDeactivate commandDeactivate = new CommandDeactivate();
        commandDeactivate.sendCommand();
    }

    public byte[] getSIDOriginal() {
        return mSIDOriginal;
    }
}
