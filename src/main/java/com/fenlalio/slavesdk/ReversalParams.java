/*
 * Holds a reversal's password, transaction reference and reason, set through Builder and read by
 * POSHandler.reversal, which validates them before sending. build fills in no defaults, so any
 * unset field, tranRef included, stays null.
 */
package com.fenlalio.slavesdk;

public class ReversalParams {
    private String password;
    private String tranRef;
    private String reason;

    /**
     * Package-private, so the builder is the only way to create one.
     */
    ReversalParams(Builder builder) {
        password = builder.password;
        tranRef = builder.tranRef;
        reason = builder.reason;
    }

    public static Builder builder(){
        return new Builder();
    }

    public String getPassword() {
        return password;
    }

    public String getTranRef() {
        return tranRef;
    }

    public String getReason() {
        return reason;
    }

    public static class Builder {
        private String password;
        private String tranRef;
        private String reason;

        public Builder password(String password){
            this.password = password;
            return this;
        }

        public Builder tranRef(String tranRef){
            this.tranRef = tranRef;
            return this;
        }

        public Builder reason(String reason){
            this.reason = reason;
            return this;
        }

        /**
         * No checks here; Validation.reversal decides whether the values can be sent.
         */
        public ReversalParams build(){
            return new ReversalParams(this);
        }
    }
}
