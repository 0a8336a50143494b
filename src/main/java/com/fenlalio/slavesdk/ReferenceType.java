package com.fenlalio.slavesdk;

/**
 * Types of the reference number a purchase may carry (PaymentParams.reference). OFF sends none.
 */
public class ReferenceType {
    public static final int OFF = 0;
    public static final int REFERENCE_NUMBER = 1;

    static boolean isInBound(int referenceType) {
        return referenceType >= OFF && referenceType <= REFERENCE_NUMBER;
    }

    static boolean isEnabled(int referenceType) {
        return referenceType != OFF;
    }
}
