package com.fenlalio.slavesdk;

/**
 * Asked by the SDK when a finished transaction needs an e-receipt credential. The app answers
 * through the given listener.
 */
public interface POSCredentialsListener {
    void askForCredentials(CredentialsListener listener);
}
