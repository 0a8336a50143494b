/*
 * Holds the amount and preauthorization code for completing a preauthorization. A Builder collects
 * both and build copies them unchanged. The setters on the built object change it in place and
 * return it for chaining.
 */
package com.fenlalio.slavesdk;

public class PreauthorizationCompletionParams {
    private String productAmount;
    private String preauthorizationCode;

    /**
     * Package-private, so instances come from builder(); both fields may be null if never set.
     */
    PreauthorizationCompletionParams(PreauthorizationCompletionParams.Builder builder) {
        productAmount = builder.productAmount;
        preauthorizationCode = builder.preauthorizationCode;
    }

    public static Builder builder(){
        return new Builder();
    }

    public String getProductAmount() {
        return productAmount;
    }

    public PreauthorizationCompletionParams setProductAmount(String productAmount) {
        this.productAmount = productAmount;
        return this;
    }

    public String getPreauthorizationCode() {
        return preauthorizationCode;
    }

    public PreauthorizationCompletionParams setPreauthorizationCode(String preauthorizationCode) {
        this.preauthorizationCode = preauthorizationCode;
        return this;
    }

    public static class Builder {
        private String productAmount;
        private String preauthorizationCode;

        public Builder productAmount(String productAmount) {
            this.productAmount = productAmount;
            return this;
        }

        public Builder preauthorizationCode(String preauthorizationCode){
            this.preauthorizationCode = preauthorizationCode;
            return this;
        }

        /**
         * Makes a new object on each call; neither the amount string nor the code is checked.
         */
        public PreauthorizationCompletionParams build(){
            return new PreauthorizationCompletionParams(this);
        }
    }
}
