/*
 * Holds the code of a preauthorization to cancel; the Builder's preauthorization code is the only
 * value build copies into the result.
 */
package com.fenlalio.slavesdk;

public class PreauthorizationCancellationParams {
    private String preauthorizationCode;

    /**
     * Package-private, so instances come from builder(); an unset code stays null.
     */
    PreauthorizationCancellationParams(PreauthorizationCancellationParams.Builder builder) {
        preauthorizationCode = builder.preauthorizationCode;
    }

    public static Builder builder(){
        return new Builder();
    }

    public String getPreauthorizationCode() {
        return preauthorizationCode;
    }

    public PreauthorizationCancellationParams setPreauthorizationCode(String preauthorizationCode) {
        this.preauthorizationCode = preauthorizationCode;
        return this;
    }

    public static class Builder {
        private String preauthorizationCode;
        private String referenceNumber;
        private int referenceType;

        public Builder preauthorizationCode(String preauthorizationCode) {
            this.preauthorizationCode = preauthorizationCode;
            return this;
        }

        public PreauthorizationCancellationParams build(){
            return new PreauthorizationCancellationParams(this);
        }
    }
}
