/*
 * Sends a reboot request to the POS device with a random UUID as SID, and ignores whatever it
 * replies.
 */
package com.fenlalio.slavesdk;

import java.util.UUID;

class CommandReboot extends BaseCommand {

    /**
     * Initialisation of reboot command
     */
    public CommandReboot() {
        mCommand = 0;
    }

    /**
     * Because this is empty, neither the complete listener nor onError is ever called from a reply
     * to this command.
     */
    @Override
    public void processResponse() {
        // NOTHING TO DO IN HERE

    }

    @Override
    public void sendCommand() {
        super.sendCommand();

        UUID sid = UUID.randomUUID();

        MPOSRequest mposRequest = MPOSRequest.reboot(sid.toString().getBytes());
        sendDataToPos(mposRequest);
    }
}
