package com.fenlalio.slavesdk;

/**
 * An info status with its message text, as POSInfoMessages maps a terminal response.
 */
public class StatusMessageModel {
    private int infoStatus;
    private String infoMessage;

    public int getInfoStatus() {
        return infoStatus;
    }

    public void setInfoStatus(int infoStatus) {
        this.infoStatus = infoStatus;
    }

    public String getInfoMessage() {
        return infoMessage;
    }

    public void setInfoMessage(String infoMessage) {
        this.infoMessage = infoMessage;
    }
}
