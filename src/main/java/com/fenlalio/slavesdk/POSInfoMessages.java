/*
 * Translates a terminal's command, stage and status codes into a StatusMessageModel that carries a
 * numeric info status and a message read from Android string resources. The work runs in two
 * passes over two local variables. The first is a generic else-if chain, keyed mostly on status
 * alone, where the first matching test wins. The second is a per-command block that overwrites
 * both values whenever one of its stage and status tests matches. Nothing is stored between calls,
 * and every message lookup goes through POSHandler.getContext(), so that context must be usable
 * whenever this runs.
 */
package com.fenlalio.slavesdk;

/**
 * Package-private and made of one static method with no fields, so callers in this package need no
 * instance and no call can affect another.
 */
class POSInfoMessages {

    /**
     * Maps a terminal command, its stage and its status code to a status model with the
     * info status code and a localized message.
     */
    public static StatusMessageModel getMessage(int command, int stage, int status) {
        // These two locals carry the result from the generic pass into the command pass. When
        // neither pass matches, they are returned unchanged. Command 1 with stage 3 and status 14
        // is one such case: the generic chain has no status 14 test, and the purchase stage 3
        // branch only handles statuses 0, 9, 10 and 11.
        String infoMessage = "";
        // -1 means that no mapping was found. A terminal status of -1 maps to 80 below, so a
        // returned -1 never echoes that status.
        int infoStatus = -1;

        // generic statuses, independent of the command
        if (status == -1) {
            // Status -1 is tested first, so it beats every later test in this chain; stage 11 with
            // status -1 gives 80, not 74. The command pass can still replace it: command 6 at
            // stage 1 sets 9 regardless of status.
            infoStatus = 80;
            // Context.getString resolves the resource id in the current locale. If getContext()
            // gave no usable context, this call would fail before any model is built.
            infoMessage = POSHandler.getContext().getString(R.string.something_went_wrong);
        } else if (status == 29) {
            // The status-only tests from here through status 13 apply at any stage and for any
            // command, until a matching command branch overwrites them.
            infoStatus = 6;
            infoMessage = POSHandler.getContext().getString(R.string.no_update_found);
        } else if (status == 25) {
            infoStatus = 10;
            infoMessage = POSHandler.getContext().getString(R.string.activation_required);
        } else if (status == 34) {
            infoStatus = 8;
            infoMessage = POSHandler.getContext().getString(R.string.optional_update_found);
        } else if (status == 26) {
            infoStatus = 7;
            infoMessage = POSHandler.getContext().getString(R.string.mandatory_update_found);
        } else if (status == 13) {
            // Cancellation comes before the stage 5 success test, so stage 5 with status 13 yields
            // 2, not 0.
            infoStatus = 2;
            infoMessage = POSHandler.getContext().getString(R.string.user_cancel_the_operation);
        } else if (stage == 5 && status == 0) {
            // This generic success is a fallback for commands with no stage 5, status 0 branch of
            // their own. Command 1 at stage 5 with status 0 gets 0 here, and the purchase branch
            // then replaces it with 34. A command such as 3, which has no branch below, keeps 0.
            infoStatus = 0;
            infoMessage = POSHandler.getContext().getString(R.string.operation_completed_successfully);
        } else if (status == 1) {
            // No command branch tests status 1. So busy (4) is only replaced by branches that
            // ignore status: stage 1 of commands 6, 10, 11, 13, 14, 15 and 16, and every stage of
            // command 12.
            infoStatus = 4;
            infoMessage = POSHandler.getContext().getString(R.string.terminal_is_busy);
        } else if (status == 38) {
            infoStatus = 5;
            infoMessage = POSHandler.getContext().getString(R.string.unsupported_sdk_version);
        } else if (status == 36) {
            // Code 12 is also produced by command 5 at stage 5 with status 33, with a different
            // message, so the number alone does not tell the two apart.
            infoStatus = 12;
            infoMessage = POSHandler.getContext().getString(R.string.deactivation_not_completed);
        } else if (status == 2 || status == 3 || status == 4) {
            // Three terminal statuses collapse into code 3, the same code the command pass assigns
            // to status 14.
            infoStatus = 3;
            infoMessage = POSHandler.getContext().getString(R.string.internal_error_occurred);
        } else if (status == 15) {
            infoStatus = 79;
            infoMessage = POSHandler.getContext().getString(R.string.connection_was_lost);
        } else if (status == 47) {
            // The info codes here are not the status values shifted by a fixed amount: 47 gives
            // 46, 48 gives 47, 49 gives 59, 50 gives 70 and 51 gives 78.
            infoStatus = 46;
            infoMessage = POSHandler.getContext().getString(R.string.invalid_missing_pan);
        } else if (status == 48) {
            infoStatus = 47;
            infoMessage = POSHandler.getContext().getString(R.string.invalid_missing_exp_date);
        } else if (status == 49) {
            infoStatus = 59;
            infoMessage = POSHandler.getContext().getString(R.string.missing_wrong_password);
        } else if (status == 50) {
            infoStatus = 70;
            infoMessage = POSHandler.getContext().getString(R.string.transaction_type_forbidden);
        } else if (status == 51) {
            infoStatus = 78;
            infoMessage = POSHandler.getContext().getString(R.string.transaction_type_require_password);
        } else if (stage == 11) {
            // The stage 11 to 14 tests come after all the status tests above, so they only apply
            // when the status matched none of them. Stage 13 with status 0 gives 76, but stage 13
            // with status 13 gives 2.
            infoStatus = 74;
            infoMessage = POSHandler.getContext().getString(R.string.present_card_displayed);
        } else if (stage == 12) {
            infoStatus = 75;
            infoMessage = POSHandler.getContext().getString(R.string.select_dcc_displayed);
        } else if (stage == 13) {
            infoStatus = 76;
            infoMessage = POSHandler.getContext().getString(R.string.enter_pin_displayed);
        } else if (stage == 14) {
            infoStatus = 77;
            infoMessage = POSHandler.getContext().getString(R.string.dcc_been_selected);
        } else if (status == 5) {
            // Status 5 is tested last, so a report at stages 11 to 14 with status 5 gives 74 to 77
            // rather than 24.
            infoStatus = 24;
            infoMessage = POSHandler.getContext().getString(R.string.no_card_found);
        }

        // command specific statuses override the generic ones
        if (command == 4) {
            // activation
            if (stage == 1) {
                if (status == 0) {
                    // Command pass: each branch runs after the generic chain and overwrites both
                    // locals only when its inner test matches; an unmatched inner test leaves the
                    // generic result. Activation at stage 1 with status 0 turns the generic -1
                    // into 17.
                    infoStatus = 17;
                    infoMessage = POSHandler.getContext().getString(R.string.wait_activation_required);
                }
            } else if (stage == 4) {
                if (status == 0) {
                    // Code 11 serves as the processing code for several commands; only the message
                    // differs between them.
                    infoStatus = 11;
                    infoMessage = POSHandler.getContext().getString(R.string.activation_processing);

                } else if (status == 14) {
                    // The generic chain has no status 14 test, so without this branch activation
                    // at stage 4 with status 14 would return -1.
                    infoStatus = 3;
                    infoMessage = POSHandler.getContext().getString(R.string.internal_error_occurred);
                }
            } else if (stage == 5) {
                if (status == 0) {
                    // Replaces the generic stage 5 success code 0 with the activation-specific 31.
                    infoStatus = 31;
                    infoMessage = POSHandler.getContext().getString(R.string.activation_completed_successfully);
                } else if (status == 14) {
                    infoStatus = 3;
                    infoMessage = POSHandler.getContext().getString(R.string.internal_error_occurred);
                } else if (status == 27) {
                    // Statuses 27 and 28 are mapped only inside this branch; for any other command
                    // or stage they leave whatever the generic pass produced, which is -1 for
                    // both.
                    infoStatus = 13;
                    infoMessage = POSHandler.getContext().getString(R.string.activation_not_required);

                } else if (status == 28) {
                    infoStatus = 14;
                    infoMessage = POSHandler.getContext().getString(R.string.activation_completed_unsuccessfully);

                } else if (status == 35) {
                    // Status 35 maps to 15 here and to 16 under command 5. For every other command
                    // it stays unmapped and returns -1.
                    infoStatus = 15;
                    infoMessage = POSHandler.getContext().getString(R.string.wrong_activation_code);
                }
            }
        } else if (command == 5) {
            // deactivation
            if (stage == 1) {
                if (status == 0) {
                    // Deactivation mirrors activation with its own codes: 18 at stage 1, 11 at
                    // stage 4, and 32, 12 or 16 at stage 5.
                    infoStatus = 18;
                    infoMessage = POSHandler.getContext().getString(R.string.wait_deactivation_required);
                }
            } else if (stage == 4) {
                if (status == 0) {
                    infoStatus = 11;
                    infoMessage = POSHandler.getContext().getString(R.string.deactivation_processing);
                } else if (status == 14) {
                    infoStatus = 3;
                    infoMessage = POSHandler.getContext().getString(R.string.internal_error_occurred);
                }
            } else if (stage == 5) {
                if (status == 0) {
                    infoStatus = 32;
                    infoMessage = POSHandler.getContext().getString(R.string.deactivation_completed_successfully);

                } else if (status == 14) {
                    infoStatus = 3;
                    infoMessage = POSHandler.getContext().getString(R.string.internal_error_occurred);

                } else if (status == 33) {
                    // Code 12 matches the generic result for status 36, although the message here
                    // is a different resource.
                    infoStatus = 12;
                    infoMessage = POSHandler.getContext().getString(R.string.deactivation_completed_unsuccessfully);

                } else if (status == 35) {
                    infoStatus = 16;
                    infoMessage = POSHandler.getContext().getString(R.string.wrong_deactivation_code);
                }
            }
        } else if (command == 6) {
            // update
            if (stage == 1) {
                // Update stage 1 sets 9 without testing status, so it overwrites even a
                // cancellation or -1. Command 6 at stage 1 with status 13 returns 9, not 2.
                infoStatus = 9;
                infoMessage = POSHandler.getContext().getString(R.string.update_processing);
            } else if (stage == 4) {
                // Update stage 4 has no status 0 branch, and the generic chain matches nothing for
                // stage 4 with status 0, so that case returns -1.
                if (status == 14) {
                    infoStatus = 3;
                    infoMessage = POSHandler.getContext().getString(R.string.internal_error_occurred);
                }
            } else if (stage == 5) {
                if (status == 0) {
                    // Replaces the generic success 0 with 33 for update.
                    infoStatus = 33;
                    infoMessage = POSHandler.getContext().getString(R.string.update_completed_successfully);
                } else if (status == 14) {
                    infoStatus = 3;
                    infoMessage = POSHandler.getContext().getString(R.string.internal_error_occurred);

                } else if (status == 30) {
                    // Status 30 gives 19 only for command 6 at stage 5.
                    infoStatus = 19;
                    infoMessage = POSHandler.getContext().getString(R.string.update_completed_unsuccessfully);
                }
            }
        } else if (command == 1) {
            // purchase
            if (stage == 1) {
                if (status == 0) {
                    // Purchase and refund share code 1 at stage 1 and differ only in the message.
                    // Their later stages use the same codes, apart from the completion code: 34
                    // for purchase, 35 for refund.
                    infoStatus = 1;
                    infoMessage = POSHandler.getContext().getString(R.string.pending_user_interaction_purchase);
                }
            } else if (stage == 2) {
                if (status == 5) {
                    // This gives the same 24 the generic status 5 test already set for stage 2.
                    // Status 6 then gives 25 and status 7 gives 26.
                    infoStatus = 24;
                    infoMessage = POSHandler.getContext().getString(R.string.no_card_found);
                } else if (status == 6) {
                    infoStatus = 25;
                    infoMessage = POSHandler.getContext().getString(R.string.card_not_supported);
                } else if (status == 7) {
                    infoStatus = 26;
                    infoMessage = POSHandler.getContext().getString(R.string.card_chip_error);
                } else if (status == 14) {
                    infoStatus = 3;
                    // For purchase and refund, status 14 pairs code 3 with the
                    // operation-not-permitted message, while other commands pair 3 with the
                    // internal-error message. A caller keying on the code alone sees 3 either way.
                    infoMessage = POSHandler.getContext().getString(R.string.operation_not_permitted);
                }
            } else if (stage == 3) {
                if (status == 0) {
                    infoStatus = 11;
                    infoMessage = POSHandler.getContext().getString(R.string.processing);
                } else if (status == 9) {
                    // PIN statuses 9, 10 and 11 become 27, 28 and 29, but only at stage 3 and only
                    // for commands 1, 2 and 15.
                    infoStatus = 27;
                    infoMessage = POSHandler.getContext().getString(R.string.invalid_pin);
                } else if (status == 10) {
                    infoStatus = 28;
                    infoMessage = POSHandler.getContext().getString(R.string.maximum_pin_tries_reached);

                } else if (status == 11) {
                    infoStatus = 29;
                    infoMessage = POSHandler.getContext().getString(R.string.pin_check_online);
                }
            } else if (stage == 4) {
                if (status == 14) {
                    infoStatus = 3;
                    infoMessage = POSHandler.getContext().getString(R.string.operation_not_permitted);
                }
            } else if (stage == 5) {
                if (status == 0) {
                    // Overwrites the generic success 0 with 34.
                    infoStatus = 34;
                    infoMessage = POSHandler.getContext().getString(R.string.purchase_completed_successfully);

                } else if (status == 14) {
                    infoStatus = 3;
                    infoMessage = POSHandler.getContext().getString(R.string.operation_not_permitted);

                } else if (status == 22) {
                    // The paper-out code happens to equal the status value, 22.
                    infoStatus = 22;
                    infoMessage = POSHandler.getContext().getString(R.string.no_printer_paper);
                }
            }
        } else if (command == 2) {
            // refund
            if (stage == 1) {
                if (status == 0) {
                    infoStatus = 1;
                    // Same shape as purchase; only the message resource differs for stage 1.
                    infoMessage = POSHandler.getContext().getString(R.string.pending_user_interaction_refund);
                }
            } else if (stage == 2) {
                if (status == 5) {
                    infoStatus = 24;
                    infoMessage = POSHandler.getContext().getString(R.string.no_card_found);
                } else if (status == 6) {
                    infoStatus = 25;
                    infoMessage = POSHandler.getContext().getString(R.string.card_not_supported);
                } else if (status == 7) {
                    infoStatus = 26;
                    infoMessage = POSHandler.getContext().getString(R.string.card_chip_error);
                } else if (status == 14) {
                    infoStatus = 3;
                    infoMessage = POSHandler.getContext().getString(R.string.operation_not_permitted);
                }
            } else if (stage == 3) {
                if (status == 0) {
                    infoStatus = 11;
                    infoMessage = POSHandler.getContext().getString(R.string.processing);
                } else if (status == 9) {
                    infoStatus = 27;
                    infoMessage = POSHandler.getContext().getString(R.string.invalid_pin);
                } else if (status == 10) {
                    infoStatus = 28;
                    infoMessage = POSHandler.getContext().getString(R.string.maximum_pin_tries_reached);

                } else if (status == 11) {
                    infoStatus = 29;
                    infoMessage = POSHandler.getContext().getString(R.string.pin_check_online);
                }
            } else if (stage == 4) {
                if (status == 14) {
                    infoStatus = 3;
                    infoMessage = POSHandler.getContext().getString(R.string.operation_not_permitted);
                }
            } else if (stage == 5) {
                if (status == 0) {
                    // Refund completion gets 35 in place of the generic 0.
                    infoStatus = 35;
                    infoMessage = POSHandler.getContext().getString(R.string.refund_completed_successfully);

                } else if (status == 14) {
                    infoStatus = 3;
                    infoMessage = POSHandler.getContext().getString(R.string.operation_not_permitted);

                } else if (status == 22) {
                    infoStatus = 22;
                    infoMessage = POSHandler.getContext().getString(R.string.no_printer_paper);
                }
            }
        } else if (command == 7) {
            // reprint of the last receipt
            if (stage == 1) {
                if (status == 0) {
                    // Reprint treats status 0 as success at stage 1 and at stage 5, both giving
                    // 37.
                    infoStatus = 37;
                    infoMessage = POSHandler.getContext().getString(R.string.reprint_completed_successfully);

                } else if (status == 14) {
                    infoStatus = 3;
                    infoMessage = POSHandler.getContext().getString(R.string.internal_error_occurred);

                } else if (status == 17) {
                    // Status 17 gives 20 only at reprint stage 1. Command 16 reuses code 20 at
                    // stage 5 with a different message.
                    infoStatus = 20;
                    infoMessage = POSHandler.getContext().getString(R.string.no_transaction_for_reprint);
                } else if (status == 21) {
                    infoStatus = 21;
                    infoMessage = POSHandler.getContext().getString(R.string.terminal_dosnt_have_printer);

                } else if (status == 22) {
                    infoStatus = 22;
                    infoMessage = POSHandler.getContext().getString(R.string.no_printer_paper);
                }
            } else if (stage == 5) {
                if (status == 0) {
                    infoStatus = 37;
                    infoMessage = POSHandler.getContext().getString(R.string.reprint_completed_successfully);

                } else if (status == 21) {
                    // Reprint stage 5 has no status 22 branch, so paper-out reported there returns
                    // -1.
                    infoStatus = 21;
                    infoMessage = POSHandler.getContext().getString(R.string.terminal_dosnt_have_printer);
                }
            }
        } else if (command == 8) {
            // print of custom data
            if (stage == 1) {
                if (status == 0) {
                    // Custom print reports success as 42 at stage 1 or stage 5.
                    infoStatus = 42;
                    infoMessage = POSHandler.getContext().getString(R.string.print_completed_successfully);

                } else if (status == 21) {
                    infoStatus = 21;
                    infoMessage = POSHandler.getContext().getString(R.string.terminal_dosnt_have_printer);

                } else if (status == 22) {
                    infoStatus = 22;
                    infoMessage = POSHandler.getContext().getString(R.string.no_printer_paper);
                } else if (status == 23) {
                    // Format and logo-index errors, statuses 23 and 24, become 40 and 41, and only
                    // at print stage 1.
                    infoStatus = 40;
                    infoMessage = POSHandler.getContext().getString(R.string.print_data_format_incorrect);
                } else if (status == 24) {
                    infoStatus = 41;
                    infoMessage = POSHandler.getContext().getString(R.string.logo_index_incorrect);
                }
            } else if (stage == 5) {
                if (status == 0) {
                    infoStatus = 42;
                    infoMessage = POSHandler.getContext().getString(R.string.print_completed_successfully);

                } else if (status == 21) {
                    infoStatus = 21;
                    infoMessage = POSHandler.getContext().getString(R.string.terminal_dosnt_have_printer);
                }
            }
        } else if (command == 10) {
            // pre-authorization completion
            if (stage == 1) {
                // Set for any status at stage 1, so it overrides generic results such as busy (4)
                // or cancel (2).
                infoStatus = 48;
                infoMessage = POSHandler.getContext().getString(R.string.preauth_completion_processing);
            } else if (stage == 4) {
                if (status == 14) {
                    infoStatus = 3;
                    infoMessage = POSHandler.getContext().getString(R.string.internal_error_occurred);
                }
            } else if (stage == 5) {

                // Commands 10 and 11 share their stage 5 mappings: 14 gives 3, 39 gives 43, 40
                // gives 45 and 19 gives 44. Only their success codes differ, 50 versus 51. The
                // tests are mutually exclusive, so their order does not change the result.
                if (status == 14) {
                    infoStatus = 3;
                    infoMessage = POSHandler.getContext().getString(R.string.internal_error_occurred);
                } else if (status == 39) {
                    infoStatus = 43;
                    infoMessage = POSHandler.getContext().getString(R.string.invalid_preauth_code);
                } else if (status == 40) {
                    infoStatus = 45;
                    infoMessage = POSHandler.getContext().getString(R.string.preauth_already_finished);
                } else if (status == 19) {
                    infoStatus = 44;
                    infoMessage = POSHandler.getContext().getString(R.string.amount_higher_preauth);
                } else if (status == 0) {
                    infoStatus = 50;
                    // Replaces the generic stage 5 success 0 with 50.
                    infoMessage = POSHandler.getContext().getString(R.string.preauth_completion_completed_successfully);
                }
            }
        } else if (command == 11) {
            // pre-authorization cancellation
            if (stage == 1) {
                infoStatus = 49;
                // Like command 10, stage 1 ignores status and always yields 49.
                infoMessage = POSHandler.getContext().getString(R.string.preauth_cancellation_processing);
            } else if (stage == 4) {
                if (status == 14) {
                    infoStatus = 3;
                    infoMessage = POSHandler.getContext().getString(R.string.internal_error_occurred);
                }
            } else if (stage == 5) {

                if (status == 14) {
                    infoStatus = 3;
                    infoMessage = POSHandler.getContext().getString(R.string.internal_error_occurred);
                } else if (status == 39) {
                    infoStatus = 43;
                    infoMessage = POSHandler.getContext().getString(R.string.invalid_preauth_code);
                } else if (status == 40) {
                    infoStatus = 45;
                    infoMessage = POSHandler.getContext().getString(R.string.preauth_already_finished);
                } else if (status == 19) {
                    infoStatus = 44;
                    infoMessage = POSHandler.getContext().getString(R.string.amount_higher_preauth);
                } else if (status == 0) {
                    infoStatus = 51;
                    // Cancellation success is 51, the only code where command 11 differs from
                    // command 10 at stage 5.
                    infoMessage = POSHandler.getContext().getString(R.string.preauth_cancellation_completed_successfully);
                }
            }
        } else if (command == 13) {
            // gift card activation
            if (stage == 1) {
                // Gift card activation, deactivation and balance check each set a fixed stage 1
                // code for any status: 52, 53 and 54.
                infoStatus = 52;
                infoMessage = POSHandler.getContext().getString(R.string.giftcard_activation_processing);
            } else if (stage == 2) {
                if (status == 0) {
                    // At stage 2 only status 0 is mapped, to 11; other stage 2 statuses keep the
                    // generic result.
                    infoStatus = 11;
                    infoMessage = POSHandler.getContext().getString(R.string.processing);
                }
            } else if (stage == 4) {
                if (status == 14) {
                    infoStatus = 3;
                    infoMessage = POSHandler.getContext().getString(R.string.internal_error_occurred);
                }
            } else if (stage == 5) {
                if (status == 14) {
                    infoStatus = 3;
                    infoMessage = POSHandler.getContext().getString(R.string.internal_error_occurred);
                } else if (status == 0) {
                    // Gift card activation success is 55 instead of the generic 0.
                    infoStatus = 55;
                    infoMessage = POSHandler.getContext().getString(R.string.giftcard_activation_completed_successfully);
                }
            }
        } else if (command == 14) {
            // gift card deactivation
            if (stage == 1) {
                infoStatus = 53;
                infoMessage = POSHandler.getContext().getString(R.string.giftcard_deactivation_processing);
            } else if (stage == 2) {
                if (status == 0) {
                    infoStatus = 11;
                    infoMessage = POSHandler.getContext().getString(R.string.processing);
                }
            } else if (stage == 4) {
                if (status == 14) {
                    infoStatus = 3;
                    infoMessage = POSHandler.getContext().getString(R.string.internal_error_occurred);
                }
            } else if (stage == 5) {
                if (status == 14) {
                    infoStatus = 3;
                    infoMessage = POSHandler.getContext().getString(R.string.internal_error_occurred);
                } else if (status == 0) {
                    // Gift card deactivation success is 56.
                    infoStatus = 56;
                    infoMessage = POSHandler.getContext().getString(R.string.giftcard_deactivation_completed_successfully);
                }
            }
        } else if (command == 15) {
            // gift card balance check
            if (stage == 1) {
                infoStatus = 54;
                infoMessage = POSHandler.getContext().getString(R.string.giftcard_check_balance_processing);
            } else if (stage == 3) {
                // The balance check handles PIN outcomes at stage 3 with the same codes as
                // purchase and refund.
                if (status == 0) {
                    infoStatus = 11;
                    infoMessage = POSHandler.getContext().getString(R.string.processing);
                } else if (status == 9) {
                    infoStatus = 27;
                    infoMessage = POSHandler.getContext().getString(R.string.invalid_pin);
                } else if (status == 10) {
                    infoStatus = 28;
                    infoMessage = POSHandler.getContext().getString(R.string.maximum_pin_tries_reached);

                } else if (status == 11) {
                    infoStatus = 29;
                    infoMessage = POSHandler.getContext().getString(R.string.pin_check_online);
                }
            } else if (stage == 4) {
                if (status == 14) {
                    infoStatus = 3;
                    infoMessage = POSHandler.getContext().getString(R.string.internal_error_occurred);
                }
            } else if (stage == 5) {
                if (status == 14) {
                    infoStatus = 3;
                    infoMessage = POSHandler.getContext().getString(R.string.internal_error_occurred);
                } else if (status == 0) {
                    // Balance check success is 57.
                    infoStatus = 57;
                    infoMessage = POSHandler.getContext().getString(R.string.giftcard_check_balance_completed_successfully);
                }
            }
        } else if (command == 16) {
            // reversal
            if (stage == 1) {
                // Reversal stage 1 yields 60 whatever the status.
                infoStatus = 60;
                infoMessage = POSHandler.getContext().getString(R.string.reversal_processing);

            } else if (stage == 4) {
                if (status == 14) {
                    infoStatus = 3;
                    infoMessage = POSHandler.getContext().getString(R.string.internal_error_occurred);
                }
            } else if (stage == 5) {
                if (status == 14) {
                    infoStatus = 3;
                    infoMessage = POSHandler.getContext().getString(R.string.internal_error_occurred);
                } else if (status == 0) {
                    // Reversal success is 61. Status 17 then gives 20, and status 18 gives 62.
                    infoStatus = 61;
                    infoMessage = POSHandler.getContext().getString(R.string.reversal_completed_successfully);
                } else if (status == 17) {
                    infoStatus = 20;
                    infoMessage = POSHandler.getContext().getString(R.string.no_tran_to_reverse);

                } else if (status == 18) {
                    infoStatus = 62;
                    infoMessage = POSHandler.getContext().getString(R.string.no_tran_found);
                }
            }
        } else if (command == 12) {
            // ping
            if (stage == 5 && status == 0) {

                // Every ping branch sets both values, so the generic result is always discarded
                // for command 12. Stage 5 with status 13 gives 73, not 2, and stage 1 with status
                // 1 gives 11, not 4.
                infoStatus = 72;
                infoMessage = POSHandler.getContext().getString(R.string.ping_successfully);

            } else if (stage == 5) {
                // Any status other than 0 at stage 5 counts as a failed ping, including -1 and the
                // generic error statuses.
                infoStatus = 73;
                infoMessage = POSHandler.getContext().getString(R.string.ping_failed);
            } else {
                // Every stage other than 5, for any status, reports ping processing as 11.
                infoStatus = 11;
                infoMessage = POSHandler.getContext().getString(R.string.ping_processing);
            }
        }

        // A new model is built on each call from the two locals, so the method never returns null.
        StatusMessageModel statusMessageModel = new StatusMessageModel();
        statusMessageModel.setInfoMessage(infoMessage);
        statusMessageModel.setInfoStatus(infoStatus);

        return statusMessageModel;
    }
}
