package com.fenlalio.slavesdk;

/**
 * Reprints the last receipt, code 7. Placeholder: it sends nothing yet.
 */
class CommandReprintReceipt extends BaseCommand {

    public CommandReprintReceipt() {
        mCommand = 7;
    }

    @Override
    public void processResponse() {
    }
}
