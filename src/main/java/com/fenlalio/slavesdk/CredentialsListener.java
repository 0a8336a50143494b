package com.fenlalio.slavesdk;

/**
 * Receives the e-receipt credential (e-mail or phone) the merchant entered; "" means no receipt.
 */
public interface CredentialsListener {
    void onCredentialsSet(String credentials);
}
