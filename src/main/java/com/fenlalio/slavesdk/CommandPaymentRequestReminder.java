/*
 * Sends a payment-request reminder to the POS device and routes each reply by its STAGE and STATUS
 * values. sendCommand wraps the reminder params in a request with a new random UUID as SID.
 * Replies either store host details, trigger a status query followed by a full resend, hand the
 * exchange to the host tagged PAYMENT_REQUEST_REMINDER, notify the complete listener, or go to
 * onError.
 */
package com.fenlalio.slavesdk;

import android.os.Bundle;

import java.util.UUID;

class CommandPaymentRequestReminder extends BaseCommand {

    /**
     * Reused unchanged on every resend, since sendCommand reads it each time it builds the
     * request.
     */
    private PaymentRequestReminderParams mReminderParams;

    /**
     * Initialisation of payment request reminder command
     * @param reminderParams additional parameters
     */
    public CommandPaymentRequestReminder(PaymentRequestReminderParams reminderParams) {
        mCommand = 18;
        mReminderParams = reminderParams;
    }

    @Override
    public void processResponse() {

        // Parsing happens before any branch, so a reply whose STATUS or STAGE is not a decimal
        // number throws instead of reaching onError.
        final int status = Integer.parseInt(new String(mMPOSResponse.getResponse("STATUS")));
        final int stage = Integer.parseInt(new String(mMPOSResponse.getResponse("STAGE")));

        if (stage == 1 && status == 0) {
            mHostIP = new String(mMPOSResponse.getResponse("IP"));
            mHostPort = new String(mMPOSResponse.getResponse("PORT"));
            mChain = mMPOSResponse.getResponse("CHAIN");
        }

        else if (stage == 1 && status == 20){
            sendGetStatusCommand();
        }

        else if (stage == 4 && status == 0) {
            sendDataToHost("PAYMENT_REQUEST_REMINDER");
        } else if (stage == 5 && (status == 0 || status == 22 )) {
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
        MPOSRequest mposRequest = MPOSRequest.paymentRequestReminder(sid.toString().getBytes(), mReminderParams);

        sendDataToPos(mposRequest);
    }

    /**
     * The pause before the query and the second pause before resending both use
     * DELAY_BETWEEN_MESSAGES. An interrupt only prints the trace and carries on. A failed query is
     * reported for this command as stage 1, status 15, whatever the query itself returned.
     */
    private void sendGetStatusCommand() {

        try {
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
                sendCommand();
            }

            @Override
            public void onError(int command, int stage, int status) {
                if (mPosResponseListener != null) {
                    mPosResponseListener.onResponse(mCommand, 1, 15, new Bundle());
                }
            }
        });

        commandGetStatus.sendCommand();

    }

}
