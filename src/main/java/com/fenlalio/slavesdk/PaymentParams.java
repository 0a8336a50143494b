/*
 * Holds the inputs of one payment: amounts and currency as strings, card number and expiry,
 * transaction-type flags, receipt setting, references and operator codes. A Builder collects the
 * values and build copies them into a new PaymentParams, giving tranRef a default of "". After
 * that the object stays mutable through chaining setters, each of which returns the same instance.
 */
package com.fenlalio.slavesdk;

public class PaymentParams {
    private String productAmount;
    private String currency;
    private String tipAmount;
    private boolean motoTransaction;
    private boolean fixedPinpad;
    private String PAN;
    private String expDate;
    private boolean preauthTransaction;
    private int receiptConfiguration;
    private String tranRef;
    private String operatorCode;
    private String motoPassword;
    private String referenceNumber;
    private int referenceType;

    /**
     * Package-private, so outside code goes through builder(); every field is copied as given, and
     * tranRef is already non-null from build.
     */
    PaymentParams(Builder builder) {
        productAmount = builder.productAmount;
        currency = builder.currency;
        tipAmount = builder.tipAmount;
        motoTransaction = builder.motoTransaction;
        PAN = builder.PAN;
        expDate = builder.expDate;
        preauthTransaction = builder.preauthTransaction;
        receiptConfiguration = builder.receiptConfiguration;
        tranRef = builder.tranRef;
        operatorCode = builder.operatorCode;
        referenceNumber = builder.referenceNumber;
        referenceType = builder.referenceType;
        motoPassword = builder.motoPassword;
        fixedPinpad = builder.fixedPinpad;
    }

    /**
     * Returns a new empty Builder on each call; builders are not shared.
     */
    public static Builder builder(){
        return new Builder();
    }

    /**
     * Returns the string as stored; the amount is not formatted or parsed here.
     */
    public String getProductAmount() {
        return productAmount;
    }

    /**
     * Setters change this object in place and return it, so calls can be chained after build.
     */
    public PaymentParams setProductAmount(String productAmount) {
        this.productAmount = productAmount;
        return this;
    }

    public String getCurrency() {
        return currency;
    }

    public PaymentParams setCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    public String getTipAmount() {
        return tipAmount;
    }

    public PaymentParams setTipAmount(String tipAmount) {
        this.tipAmount = tipAmount;
        return this;
    }

    public boolean isMotoTransaction() {
        return motoTransaction;
    }

    public PaymentParams setMotoTransaction(boolean motoTransaction) {
        this.motoTransaction = motoTransaction;
        return this;
    }

    public boolean isFixedPinpad() {
        return fixedPinpad;
    }

    public PaymentParams setFixedPinpad(boolean fixedPinpad) {
        this.fixedPinpad = fixedPinpad;
        return this;
    }

    public String getPAN() {
        return PAN;
    }

    /**
     * Stores the card number as given, with no masking or checks.
     */
    public PaymentParams setPAN(String PAN) {
        this.PAN = PAN;
        return this;
    }

    public String getExpDate() {
        return expDate;
    }

    public PaymentParams setExpDate(String expDate) {
        this.expDate = expDate;
        return this;
    }

    public boolean isPreauthTransaction() {
        return preauthTransaction;
    }

    public PaymentParams setPreauthTransaction(boolean preauthTransaction) {
        this.preauthTransaction = preauthTransaction;
        return this;
    }

    public int getReceiptConfiguration() {
        return receiptConfiguration;
    }

    public PaymentParams setReceiptConfiguration(int receiptConfiguration) {
        this.receiptConfiguration = receiptConfiguration;
        return this;
    }

    public String getTranRef() {
        return tranRef;
    }

    public PaymentParams setTranRef(String tranRef) {
        this.tranRef = tranRef;
        return this;
    }

    public String getOperatorCode() {
        return operatorCode;
    }

    public PaymentParams setOperatorCode(String operatorCode) {
        this.operatorCode = operatorCode;
        return this;
    }

    public String getMotoPassword() {
        return motoPassword;
    }

    public PaymentParams setMotoPassword(String motoPassword) {
        this.motoPassword = motoPassword;
        return this;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public int getReferenceType() {
        return referenceType;
    }

    /**
     * Number and type are always set together; neither has a setter of its own.
     */
    public PaymentParams setReference(String referenceNumber, int referenceType) {
        this.referenceNumber = referenceNumber;
        this.referenceType = referenceType;
        return this;
    }

    /**
     * Fields left unset keep Java defaults: null strings, false flags, and 0 for
     * receiptConfiguration and referenceType.
     */
    public static class Builder {
        private String productAmount;
        private String currency;
        private String tipAmount;
        private boolean motoTransaction;
        private boolean fixedPinpad;
        private String PAN;
        private String expDate;
        private boolean preauthTransaction;
        private int receiptConfiguration;
        private String tranRef;
        private String operatorCode;
        private String motoPassword;
        private String referenceNumber;
        private int referenceType;

        public Builder productAmount(String productAmount) {
            this.productAmount = productAmount;
            return this;
        }

        public Builder tipAmount(String tipAmount){
            this.tipAmount = tipAmount;
            return this;
        }

        public Builder currency(String currency){
            this.currency = currency;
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

        public Builder preauthTransaction(boolean preauthTransaction){
            this.preauthTransaction = preauthTransaction;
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

        public Builder operatorCode(String operatorCode){
            this.operatorCode = operatorCode;
            return this;
        }

        public Builder motoPassword(String motoPassword){
            this.motoPassword = motoPassword;
            return this;
        }

        /**
         * Sets the reference number and its type in one call, matching setReference on the built
         * object.
         */
        public Builder reference(String referenceNumber, int referenceType){
            this.referenceNumber = referenceNumber;
            this.referenceType = referenceType;
            return this;
        }

        /**
         * Only tranRef gets a default, "" in place of null; other values pass through unchecked.
         * Each call makes a new object, so one builder can produce several.
         */
        public PaymentParams build(){
            if(tranRef == null) {
                tranRef = "";
            }
            return new PaymentParams(this);
        }
    }
}
