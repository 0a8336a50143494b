/*
 * Checks request parameters before each kind of terminal operation: purchase, refund, reversal,
 * preauthorization completion and cancellation, and payment request and reminder. Each method runs
 * its checks in a fixed order and returns at the first failure. It returns a Status whose id is a
 * numeric error code and whose description is a localized message loaded through POSHandler's
 * context; passing every check yields id 0 with an empty description. Amount checks go through
 * Utils.formatAmount and write the formatted value back into the parameter object, so the caller
 * sees its amount normalized even when a later check fails. POSHandler must already hold a
 * context, because every failure path reads its strings.
 */
package com.fenlalio.slavesdk;

public class Validation {
    /**
     * The tip is optional: when given it is normalized first, then rejected for preauthorizations
     * and for values not above zero. The product amount follows, then, for MOTO transactions only,
     * PAN, expiry and password, and finally the operator code and reference checks.
     */
    public static Status purchase(PaymentParams transactionRequestParameters) {
        if (transactionRequestParameters.getTipAmount() != null) {
            transactionRequestParameters.setTipAmount(Utils.formatAmount(transactionRequestParameters.getTipAmount()));
            // formatAmount returns "" for unparsable input, or for a fraction while decimals are
            // disallowed, so either case reports format error 58.
            if (transactionRequestParameters.getTipAmount().equalsIgnoreCase("")) {
                return (new Status(58, POSHandler.getContext().getString(R.string.invalid_tip_amount_format)));
            }
            // Checked after formatting, so a malformed tip on a preauthorization reports 58, not
            // 66.
            if (transactionRequestParameters.isPreauthTransaction())
                return (new Status(66, POSHandler.getContext().getString(R.string.preauth_donesnt_support_tips)));

            Double tAmount = 0.0;
            try {
                tAmount = Double.valueOf(transactionRequestParameters.getTipAmount());
            } catch (NumberFormatException e) {
                return (new Status(58, POSHandler.getContext().getString(R.string.invalid_tip_amount)));
            }
            // Formatting keeps zero and negative values (for example "-2" becomes "-2.00"), so the
            // value must be checked here.
            if (tAmount <= 0) {
                return (new Status(58, POSHandler.getContext().getString(R.string.invalid_tip_amount)));
            }
        }
        // A null amount makes formatAmount return "", so it is reported below as format error 23
        // rather than as a missing amount.
        transactionRequestParameters.setProductAmount(Utils.formatAmount(transactionRequestParameters.getProductAmount()));
        if (transactionRequestParameters.getProductAmount().equalsIgnoreCase("")) {
            return (new Status(23, POSHandler.getContext().getString(R.string.invalid_amount_format)));
        }
        Double pAmount = 0.0;
        try {
            pAmount = Double.valueOf(transactionRequestParameters.getProductAmount());
        } catch (NumberFormatException e) {
            return (new Status(23, POSHandler.getContext().getString(R.string.invalid_missing_amount)));
        }
        if (transactionRequestParameters.getProductAmount() == null || pAmount <= 0) {
            return (new Status(23, POSHandler.getContext().getString(R.string.invalid_missing_amount)));
        }
        if (transactionRequestParameters.isMotoTransaction()) {
            // A PAN must be 11 to 19 characters long, and Long.parseLong then rejects any
            // non-numeric text with code 46.
            if ((transactionRequestParameters.getPAN() == null) || (transactionRequestParameters.getPAN().length() < 11) || (transactionRequestParameters.getPAN().length() > 19)) {
                return (new Status(46, POSHandler.getContext().getString(R.string.invalid_missing_pan)));
            }
            try {
                Long.parseLong(transactionRequestParameters.getPAN());
            } catch (NumberFormatException e) {
                return (new Status(46, POSHandler.getContext().getString(R.string.invalid_missing_pan)));
            }
            // Gift cards, recognized by their BIN prefix, need no expiry date.
            if (!Utils.isBrandGiftcard(transactionRequestParameters.getPAN())) {
                int month = -1;
                try {
                    // The month is the first two characters. A null or too-short date, or a
                    // non-numeric month, throws into the empty catch and leaves -1, which the
                    // check below rejects. Example: "1226" gives month 12 and passes; "1326" gives
                    // 13 and fails with 47. Only the month and a length of at least 4 are checked,
                    // not the year.
                    month = Integer.parseInt(transactionRequestParameters.getExpDate().substring(0, 2));
                } catch (Exception ignored) {
                }
                if ((transactionRequestParameters.getExpDate() == null) || (transactionRequestParameters.getExpDate().length() < 4) || (month < 1) || (month > 12)) {
                    return (new Status(47, POSHandler.getContext().getString(R.string.invalid_missing_exp_date)));
                }
            }
            // A MOTO password is optional, but when given it must be 4 to 8 characters long, so
            // the empty string fails with 59.
            if ((transactionRequestParameters.getMotoPassword() != null) && ((transactionRequestParameters.getMotoPassword().length() < 4) || (transactionRequestParameters.getMotoPassword().length() > 8))) {
                return (new Status(59, POSHandler.getContext().getString(R.string.invalid_password_length)));
            }
        }
        if ((transactionRequestParameters.getOperatorCode() != null)) {
            if (transactionRequestParameters.isPreauthTransaction()) {
                return new Status(66, POSHandler.getContext().getString(R.string.preauth_doesnt_support_operation_code));
            }
            boolean valid;
            // The operator code must be 1 to 4 characters and parse to a non-negative int: "0042"
            // passes, "-1" parses to -1 and fails, and "12a" fails parsing.
            valid = transactionRequestParameters.getOperatorCode().length() <= 4 && !transactionRequestParameters.getOperatorCode().isEmpty();
            if (valid) {
                try {
                    valid = Integer.parseInt(transactionRequestParameters.getOperatorCode()) >= 0;
                } catch (NumberFormatException e) {
                    valid = false;
                }
            }
            if (!valid) {
                return new Status(63, POSHandler.getContext().getString(R.string.invalid_operator_code));
            }
        }
        // Runs for every purchase, reference number given or not. The number itself is checked
        // only when the type counts as enabled, and a null number passes
        // Utils.isReferenceNumberValid.
        if (!ReferenceType.isInBound(transactionRequestParameters.getReferenceType()))
            return new Status(64, POSHandler.getContext().getString(R.string.reference_type_out_of_bound));

        if (ReferenceType.isEnabled(transactionRequestParameters.getReferenceType()) && !Utils.isReferenceNumberValid(transactionRequestParameters.getReferenceNumber())) {
            return new Status(65, POSHandler.getContext().getString(R.string.invalid_reference_number));
        }

        return new Status(0, "");
    }

    /**
     * Uses the same amount and MOTO card checks as purchase, with no tip, operator code or
     * reference checks.
     */
    public static Status refund(RefundParams refundRequestParameters) {
        refundRequestParameters.setRefundAmount(Utils.formatAmount(refundRequestParameters.getRefundAmount()));
        if (refundRequestParameters.getRefundAmount().equalsIgnoreCase("")) {
            return (new Status(23, POSHandler.getContext().getString(R.string.invalid_amount_format)));
        }
        Double amount;
        try {
            amount = Double.valueOf(refundRequestParameters.getRefundAmount());
        } catch (NumberFormatException e) {
            return (new Status(23, POSHandler.getContext().getString(R.string.invalid_missing_amount)));
        }
        if ((refundRequestParameters.getRefundAmount() == null) || (amount <= 0)) {
            return (new Status(23, POSHandler.getContext().getString(R.string.invalid_missing_amount)));
        }
        if(refundRequestParameters.isMotoTransaction()) {
            if ((refundRequestParameters.getPAN() == null) || (refundRequestParameters.getPAN().length() < 11) || (refundRequestParameters.getPAN().length() > 19)) {
                return (new Status(46, POSHandler.getContext().getString(R.string.invalid_missing_pan)));
            }
            try {
                Long.parseLong(refundRequestParameters.getPAN());
            } catch (NumberFormatException e) {
                return (new Status(46, POSHandler.getContext().getString(R.string.invalid_missing_pan)));
            }
            if (!Utils.isBrandGiftcard(refundRequestParameters.getPAN())) {
                int month = -1;
                try {
                    month = Integer.parseInt(refundRequestParameters.getExpDate().substring(0, 2));
                } catch (Exception e) {
                }
                if ((refundRequestParameters.getExpDate() == null) || (refundRequestParameters.getExpDate().length() < 4) || (month < 1) || (month > 12)) {
                    return (new Status(47, POSHandler.getContext().getString(R.string.invalid_missing_exp_date)));
                }
            }
        }
        // Unlike in purchase, the password rule applies to every refund, not only MOTO ones.
        if ((refundRequestParameters.getPassword() != null) && ((refundRequestParameters.getPassword().length() < 4) || (refundRequestParameters.getPassword().length() > 8))) {
            return (new Status(59, POSHandler.getContext().getString(R.string.invalid_password_length)));
        }
        return (new Status(0, ""));
    }

    public static Status reversal(ReversalParams reversalRequestParameters) {
        // A null or empty password is accepted; any other password must be 4 to 8 characters long.
        if ((reversalRequestParameters.getPassword() != null) && (reversalRequestParameters.getPassword().isEmpty() == false) && ((reversalRequestParameters.getPassword().length() < 4) || (reversalRequestParameters.getPassword().length() > 8))) {
            return (new Status(59, POSHandler.getContext().getString(R.string.invalid_password_length)));
        }
        return (new Status(0, ""));
    }

    /**
     * Validates the amount as purchase does, then requires a preauthorization code that parses as
     * an int and is exactly six characters long.
     */
    public static Status preauthCompletion(PreauthorizationCompletionParams preauthCompletionParams) {
        preauthCompletionParams.setProductAmount(Utils.formatAmount(preauthCompletionParams.getProductAmount()));
        if (preauthCompletionParams.getProductAmount().equalsIgnoreCase("")) {
            return (new Status(23, POSHandler.getContext().getString(R.string.invalid_amount_format)));
        }
        Double amount;
        try {
            amount = Double.valueOf(preauthCompletionParams.getProductAmount());
        } catch (NumberFormatException e) {
            return (new Status(23, POSHandler.getContext().getString(R.string.invalid_missing_amount)));
        }
        if (preauthCompletionParams.getProductAmount() == null || amount <= 0) {
            return (new Status(23, POSHandler.getContext().getString(R.string.invalid_missing_amount)));
        }
        try {
            // Integer.parseInt throws NumberFormatException for null as well, so a missing code
            // gets the format message before the length check. "012345" passes both checks, while
            // "12345" parses but fails the length check with 43.
            Integer.parseInt(preauthCompletionParams.getPreauthorizationCode());
        } catch (NumberFormatException e) {
            return (new Status(43, POSHandler.getContext().getString(R.string.invalid_preauth_code_format)));
        }
        if ((preauthCompletionParams.getPreauthorizationCode() == null) || (preauthCompletionParams.getPreauthorizationCode().length() != 6)) {
            return (new Status(43, POSHandler.getContext().getString(R.string.missing_preauth_code)));
        }
        return (new Status(0, ""));
    }

    /**
     * Applies the same code check as preauthCompletion, with no amount involved.
     */
    public static Status preauthCancellation(PreauthorizationCancellationParams preauthCancellationParams) {
        try {
            Integer.parseInt(preauthCancellationParams.getPreauthorizationCode());
        } catch (NumberFormatException e) {
            return (new Status(43, POSHandler.getContext().getString(R.string.invalid_preauth_code_format)));
        }
        if ((preauthCancellationParams.getPreauthorizationCode() == null) || (preauthCancellationParams.getPreauthorizationCode().length() != 6)) {
            return (new Status(43, POSHandler.getContext().getString(R.string.missing_preauth_code)));
        }
        return (new Status(0, ""));
    }

    public static Status paymentRequest(PaymentRequestParams paymentRequestParams) {
        paymentRequestParams.setProductAmount(Utils.formatAmount(paymentRequestParams.getProductAmount()));
        if (paymentRequestParams.getProductAmount().equalsIgnoreCase("")) {
            return (new Status(23, POSHandler.getContext().getString(R.string.invalid_amount_format)));
        }
        Double amount;
        try {
            amount = Double.valueOf(paymentRequestParams.getProductAmount());
        } catch (NumberFormatException e) {
            return (new Status(23, POSHandler.getContext().getString(R.string.invalid_missing_amount)));
        }
        if (paymentRequestParams.getProductAmount() == null || amount <= 0) {
            return (new Status(23, POSHandler.getContext().getString(R.string.invalid_missing_amount)));
        }

        // A recipient channel counts as given only when its string is non-null and non-empty.
        boolean isGSMApplied = paymentRequestParams.getGSM() != null && !paymentRequestParams.getGSM().isEmpty();
        boolean isEmailApplied = paymentRequestParams.getEMail() != null && !paymentRequestParams.getEMail().isEmpty();

        // At least one channel is required, and each one supplied must then be valid, so a good
        // phone number with a malformed e-mail still fails with 67.
        if (!isGSMApplied && !isEmailApplied) {
            return new Status(67, POSHandler.getContext().getString(R.string.missing_payment_request_recipient));
        }

        if (isGSMApplied && !Utils.isMobileNumberValid(paymentRequestParams.getGSM())) {
            return new Status(67, POSHandler.getContext().getString(R.string.invalid_payment_request_phone));
        }

        if (isEmailApplied && !Utils.isEmailValid(paymentRequestParams.getEMail())) {
            return new Status(67, POSHandler.getContext().getString(R.string.invalid_payment_request_email));
        }

        // Expiry days must lie in 0 to 180 inclusive, so 0 and 180 pass and 181 fails with 68.
        if (!(paymentRequestParams.getExpiryDays().intValue() >= 0 && paymentRequestParams.getExpiryDays().intValue() <= 180)) {
            return new Status(68, POSHandler.getContext().getString(R.string.invalid_payment_request_expiry_days));
        }

        return (new Status(0, ""));
    }

    /**
     * Applies the same recipient rules as paymentRequest, plus a non-empty request code (69); no
     * amount is involved.
     */
    public static Status paymentRequestReminder(PaymentRequestReminderParams paymentRequestReminderParams) {
        boolean isGSMApplied = paymentRequestReminderParams.getGSM() != null && !paymentRequestReminderParams.getGSM().isEmpty();
        boolean isEmailApplied = paymentRequestReminderParams.getEMail() != null && !paymentRequestReminderParams.getEMail().isEmpty();

        if (!isGSMApplied && !isEmailApplied) {
            return new Status(67, POSHandler.getContext().getString(R.string.missing_payment_request_recipient));
        }

        if (isGSMApplied && !Utils.isMobileNumberValid(paymentRequestReminderParams.getGSM())) {
            return new Status(67, POSHandler.getContext().getString(R.string.invalid_payment_request_phone));
        }

        if (isEmailApplied && !Utils.isEmailValid(paymentRequestReminderParams.getEMail())) {
            return new Status(67, POSHandler.getContext().getString(R.string.invalid_payment_request_email));
        }

        if (paymentRequestReminderParams.getRequestCode() == null || paymentRequestReminderParams.getRequestCode().isEmpty()) {
            return new Status(69, POSHandler.getContext().getString(R.string.missing_payment_request_code));
        }

        return (new Status(0, ""));
    }


    /**
     * Result of a validation: id 0 means every check passed, and any other id is one of the error
     * codes above. The same code is reused across request types for the same kind of problem, with
     * the description telling them apart.
     */
    public static class Status {
        private int id;
        private String description;

        public int getId() {
            return id;
        }

        public String getDescription() {
            return description;
        }

        public Status(int status, String description) {
            this.id = status;
            this.description = description;
        }
    }

}
