/*
 * Holds the phone, email and request code for a payment-request reminder. A Builder collects them
 * and build copies them unchanged; setters on the built object return the same instance for
 * chaining.
 */
package com.fenlalio.slavesdk;

public class PaymentRequestReminderParams {
    private String GSM;
    private String eMail;
    private String requestCode;

    /**
     * Package-private, so instances come from the Builder; fields left unset stay null.
     */
    PaymentRequestReminderParams(PaymentRequestReminderParams.Builder builder) {
        GSM = builder.GSM;
        eMail = builder.eMail;
        requestCode = builder.requestCode;
    }

    public static Builder builder(){
        return new Builder();
    }

    public String getGSM() {
        return GSM;
    }

    public PaymentRequestReminderParams setGSM(String GSM) {
        this.GSM = GSM;
        return this;
    }

    public String getEMail() {
        return eMail;
    }

    public PaymentRequestReminderParams setEMail(String eMail) {
        this.eMail = eMail;
        return this;
    }

    public String getRequestCode() {
        return requestCode;
    }

    public PaymentRequestReminderParams setRequestCode(String requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public static class Builder {
        private String GSM;
        private String eMail;
        private String requestCode;

        public Builder GSM(String GSM){
            this.GSM = GSM;
            return this;
        }

        public Builder eMail(String eMail){
            this.eMail = eMail;
            return this;
        }

        public Builder requestCode(String requestCode){
            this.requestCode = requestCode;
            return this;
        }

        /**
         * Makes a new object on each call, with no checks on which contacts are set.
         */
        public PaymentRequestReminderParams build(){
            return new PaymentRequestReminderParams(this);
        }
    }
}
