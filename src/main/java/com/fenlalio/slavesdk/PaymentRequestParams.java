/*
 * Holds the inputs of a payment request: amount, currency, phone and email contacts, reason,
 * recipient name and expiry in days. The Builder collects them and build copies them as given. The
 * built object stays mutable through setters that return the same instance.
 */
package com.fenlalio.slavesdk;

public class PaymentRequestParams {
    private String productAmount;
    private String currency;
    private String GSM;
    private String eMail;
    private String reason;
    private String recipientName;
    private int expiryDays;

    /**
     * Package-private, so outside code builds through builder(); values are copied without
     * defaults or checks.
     */
    PaymentRequestParams(Builder builder) {
        productAmount = builder.productAmount;
        currency = builder.currency;
        GSM = builder.GSM;
        eMail = builder.eMail;
        reason = builder.reason;
        recipientName = builder.recipientName;
        expiryDays = builder.expiryDays;
    }

    public static Builder builder(){
        return new Builder();
    }

    public String getProductAmount() {
        return productAmount;
    }

    public PaymentRequestParams setProductAmount(String productAmount) {
        this.productAmount = productAmount;
        return this;
    }

    /**
     * Package-private, unlike the other accessors, so only code in this package reads or changes
     * the currency.
     */
    String getCurrency() {
        return currency;
    }

    PaymentRequestParams setCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    public String getGSM() {
        return GSM;
    }

    public PaymentRequestParams setGSM(String GSM) {
        this.GSM = GSM;
        return this;
    }

    public String getEMail() {
        return eMail;
    }

    public PaymentRequestParams setEMail(String eMail) {
        this.eMail = eMail;
        return this;
    }

    public String getReason() {
        return reason;
    }

    public PaymentRequestParams setReason(String reason) {
        this.reason = reason;
        return this;
    }

    public String getRecipientName() {
        return recipientName;
    }

    public PaymentRequestParams setRecipientName(String recipientName) {
        this.recipientName = recipientName;
        return this;
    }

    /**
     * Boxes the int field, so the result is never null; it is 0 when never set.
     */
    public Integer getExpiryDays() {
        return expiryDays;
    }

    public PaymentRequestParams setExpiryDays(Integer expiryDays) {
        this.expiryDays = expiryDays;
        return this;
    }

    /**
     * Fields left unset stay null, and expiryDays stays 0.
     */
    public static class Builder {
        private String productAmount;
        private String currency;
        private String GSM;
        private String eMail;
        private String reason;
        private String recipientName;
        private int expiryDays;

        public Builder productAmount(String productAmount) {
            this.productAmount = productAmount;
            return this;
        }

        public Builder currency(String currency){
            this.currency = currency;
            return this;
        }

        public Builder GSM(String GSM){
            this.GSM = GSM;
            return this;
        }

        public Builder eMail(String eMail){
            this.eMail = eMail;
            return this;
        }

        public Builder reason(String reason){
            this.reason = reason;
            return this;
        }

        public Builder recipientName(String recipientName){
            this.recipientName = recipientName;
            return this;
        }

        public Builder expiryDays(int expiryDays){
            this.expiryDays = expiryDays;
            return this;
        }

        /**
         * No defaults are filled in, unlike PaymentParams, where tranRef gets "".
         */
        public PaymentRequestParams build(){
            return new PaymentRequestParams(this);
        }
    }
}
