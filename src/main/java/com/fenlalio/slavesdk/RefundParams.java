/*
 * Holds a refund request's values, built with Builder and read by the SDK when it validates and
 * sends the refund. The builder sets every field except the currency, which POSHandler.refund sets
 * on the built object from the configured currency before validation. The amount and receipt
 * configuration can also be changed later through setters that return this for chaining.
 */
package com.fenlalio.slavesdk;

public class RefundParams {
    private String refundAmount;
    private String currency;
    private boolean motoTransaction;
    private boolean fixedPinpad;
    /**
     * PAN and expDate are stored as given; neither the builder nor build checks them.
     */
    private String PAN;
    private String expDate;
    private int receiptConfiguration;
    private String tranRef;
    private String password;

    /**
     * Package-private, so apps get instances only through builder(); currency is left null here.
     */
    RefundParams(Builder builder) {
        refundAmount = builder.refundAmount;
        motoTransaction = builder.motoTransaction;
        fixedPinpad = builder.fixedPinpad;
        PAN = builder.PAN;
        expDate = builder.expDate;
        receiptConfiguration = builder.receiptConfiguration;
        tranRef = builder.tranRef;
        password = builder.password;
    }

    public static Builder builder(){
        return new Builder();
    }

    public String getRefundAmount() {
        return refundAmount;
    }

    /**
     * Returns this so calls can chain, as in setRefundAmount("10.00").setReceiptConfiguration(0).
     */
    public RefundParams setRefundAmount(String refundAmount) {
        this.refundAmount = refundAmount;
        return this;
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * POSHandler.refund calls this with the configured currency's ISO code before validation, so a
     * value the app set does not reach the terminal.
     */
    public RefundParams setCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    public boolean isMotoTransaction() {
        return motoTransaction;
    }

    public boolean isFixedPinpad() {
        return fixedPinpad;
    }

    public String getPAN() {
        return PAN;
    }

    public String getExpDate() {
        return expDate;
    }

    /**
     * 0 when the builder never set it, which POSHandler's mDefaultReceiptConfig comment gives as
     * RECEIPT_PRINT_AUTOMATICALLY.
     */
    public int getReceiptConfiguration() {
        return receiptConfiguration;
    }

    public RefundParams setReceiptConfiguration(int receiptConfiguration) {
        this.receiptConfiguration = receiptConfiguration;
        return this;
    }

    public String getTranRef() {
        return tranRef;
    }

    public String getPassword() {
        return password;
    }

    public static class Builder {
        private String refundAmount;
        private boolean motoTransaction;
        private boolean fixedPinpad;
        private String PAN;
        private String expDate;
        /**
         * An unset receiptConfiguration stays 0, and unset motoTransaction and fixedPinpad stay
         * false.
         */
        private int receiptConfiguration;
        private String tranRef;
        private String password;

        public Builder refundAmount(String refundAmount) {
            this.refundAmount = refundAmount;
            return this;
        }

        public Builder motoTransaction(boolean motoTransaction){
            this.motoTransaction = motoTransaction;
            return this;
        }

        public Builder fixedPinpad(boolean fixedPinpad){
            this.fixedPinpad = fixedPinpad;
            return this;
        }

        public Builder PAN(String PAN){
            this.PAN = PAN;
            return this;
        }

        public Builder expDate(String expDate){
            this.expDate = expDate;
            return this;
        }

        public Builder receiptConfiguration(int receiptConfiguration){
            this.receiptConfiguration = receiptConfiguration;
            return this;
        }

        public Builder tranRef(String tranRef){
            this.tranRef = tranRef;
            return this;
        }

        public Builder password(String password){
            this.password = password;
            return this;
        }

        public RefundParams build(){
            // A missing reference becomes "", so getTranRef never returns null; other unset
            // strings stay null, and Validation.refund judges the values later.
            if(tranRef == null) {
                tranRef = "";
            }
            return new RefundParams(this);
        }
    }
}
