/*
 * Holds the fixed vocabulary of the IPP message protocol as constants: string keys naming header
 * and body fields, method names, and integer codes for stages, reversal reasons, receipt and logo
 * types, print options, languages, printer presence, stage statuses and transaction statuses. The
 * class has no methods or instance state, and it is package-private, so only classes in this
 * package can refer to it. Every member except PROTOCOL_VERSION is a compile-time constant. Java
 * copies such a value into each class that reads it, so a changed value only takes effect once
 * those classes are recompiled.
 */
package com.fenlalio.slavesdk;

/**
 * Description: class with all the keys for the fields of the protocol
 */

class IPProtocol {

    /**
     * Size of the packet header as a plain int constant. Code that frames or splits packets must
     * use this same value, or a reader would take header bytes as body or the reverse.
     */
    public static final int PACKET_HEADER_SIZE = 2;
    // Packet header and body tags
    public static final String TAG_PROTOCOL = "PROTOCOL";
    public static final String TAG_SID = "SID";
    public static final String TAG_REFERENCE = "REFERENCE";
    public static final String TAG_AMOUNT = "AMOUNT";
    public static final String TAG_CURRENCY = "CURRENCY";
    public static final String TAG_CURRENCY_NAME = "CURRENCY_NAME";
    public static final String TAG_PRINT_DATA = "PRINT_DATA";
    public static final String TAG_PRINT_RECEIPT = "PRINT_RECEIPT";
    public static final String TAG_FINGERPRINT = "FINGERPRINT";
    public static final String TAG_PREAUTH_CODE = "PREAUTH_CODE";

    /**
     * The string value, not the Java name, is what appears in a message. For example, TAG_LANGUAGE
     * carries LANG, TAG_EMAIL carries RECIPIENT_EMAIL and TAG_MULTI_OPERATOR_CODE carries
     * OPERATOR_CODE, so search by the string when matching captured traffic.
     */
    public static final String TAG_VERSION = "VERSION";
    public static final String TAG_CURRENT_VERSION = "CURRENT_VERSION";
    public static final String TAG_METHOD = "METHOD";
    public static final String TAG_LANGUAGE = "LANG";
    public static final String TAG_PREAUTH_TX = "PREAUTH_TX";
    public static final String TAG_COMPLETION_AMOUNT = "COMPLETION_AMOUNT";
    public static final String TAG_REASON = "REASON";
    public static final String TAG_REQUEST_REASON = "REQUEST_REASON";
    public static final String TAG_SID_ORIGINAL = "SID_ORIGINAL";
    public static final String TAG_RECEIPT_TYPE = "RECEIPT_TYPE";
    public static final String TAG_CREDENTIAL = "CREDENTIAL";
    public static final String TAG_MOTO_TX = "MOTO_TX";
    /**
     * TAG_CARD_PAN carries the key PAN, while TAG_PAN further down carries PAN_MASKED. Despite the
     * similar Java names, they are two different fields.
     */
    public static final String TAG_CARD_PAN = "PAN";
    public static final String TAG_EXP_DATE = "EXP_DATE";
    public static final String TAG_TIP_AMOUNT = "TIP_AMOUNT";
    public static final String TAG_MULTI_OPERATOR_CODE = "OPERATOR_CODE";
    public static final String TAG_REFERENCE_NUMBER = "REFERENCE_NUMBER";
    public static final String TAG_REFERENCE_NUMBER_TYPE = "REFERENCE_NUMBER_TYPE";
    public static final String TAG_PASSWORD = "PASSWORD";
    public static final String TAG_EMAIL = "RECIPIENT_EMAIL";
    public static final String TAG_GSM = "RECIPIENT_GSM";
    public static final String TAG_RECIPIENT_NAME = "RECIPIENT_NAME";
    public static final String TAG_EXP_DAYS = "EXP_DAYS";
    public static final String TAG_REQUEST_CODE = "REQUEST_CODE";
    public static final String TAG_CUSTOM_ROW1 = "CUSTOM_ROW1";
    public static final String TAG_CUSTOM_ROW2 = "CUSTOM_ROW2";
    public static final String TAG_TRAN_TYPE = "TRAN_TYPE";
    public static final String TAG_FIXED_PINPAD = "FIXED_PINPAD";

    public static final String TAG_STATUS = "STATUS";
    public static final String TAG_STAGE = "STAGE";
    public static final String TAG_TIMEOUT = "TIMEOUT";
    /**
     * The host address and port travel under the short keys IP and PORT.
     */
    public static final String TAG_HOST_IP = "IP";
    public static final String TAG_HOST_PORT = "PORT";
    public static final String TAG_TRIES_LEFT = "TRIES_LEFT";

    public static final String TAG_DATA = "DATA";
    public static final String TAG_TRANSACTION_STATUS = "TX_STATUS";
    public static final String TAG_AUTH_CODE = "AUTH_CODE";
    public static final String TAG_APPROVAL = "APPROVAL";
    public static final String TAG_TRANSACTION_LOCAL_DATE = "TX_DATE_LOCAL";
    public static final String TAG_TRANSACTION_LOCAL_TIME = "TX_TIME_LOCAL";
    public static final String TAG_RETRIEVAL_REFERENCE_NUMBER = "RRN";
    public static final String TAG_TERMINAL_ID = "TERMINAL_ID";
    public static final String TAG_MERCHANT_NAME = "MERCHANT_NAME";
    public static final String TAG_MERCHANT_ADDRESS_LINE_1 = "MERCHANT_AL1";
    public static final String TAG_MERCHANT_ADDRESS_LINE_2 = "MERCHANT_AL2";
    public static final String TAG_MERCHANT_ID = "MERCHANT_ID";
    public static final String TAG_PAN = "PAN_MASKED";
    public static final String TAG_EMBOSS_NAME = "EMBOSS_NAME";
    public static final String TAG_APPLICATION_ID = "AID";
    public static final String TAG_APPLICATION_ID_NAME = "AID_NAME";
    public static final String TAG_STAN = "STAN";
    public static final String TAG_SIGNATURE_NOT_REQUIRED = "SIGNATURE_NOT_REQ";
    public static final String TAG_PRINTER = "PRINTER";
    public static final String TAG_PRIMARY_FINGERPRINT = "PRIMARY_FINGERPRINT";
    public static final String TAG_SECONDARY_FINGERPRINT = "SECONDARY_FINGERPRINT";
    public static final String TAG_LAST_TRAN_TYPE = "LAST_TX_TYPE";
    public static final String TAG_CERTIFICATE = "CERT";
    public static final String TAG_CHAIN = "CHAIN";
    public static final String TAG_PRIMARY_CHAIN = "PRIMARY_CHAIN";
    public static final String TAG_SECONDARY_CHAIN = "SECONDARY_CHAIN";
    public static final String TAG_DCC_CURRENCY = "DCC_CURRENCY";
    public static final String TAG_DCC_AMOUNT = "DCC_AMOUNT";
    public static final String TAG_DCC_EXCHANGE_RATE = "DCC_EXCHANGE_RATE";
    public static final String TAG_BALANCE_AMOUNT = "BALANCE_AMOUNT";
    public static final String TAG_BALANCE_CURRENCY = "BALANCE_CURRENCY";
    public static final String TAG_APPL_PREF_NAME = "APPL_PREF_NAME";
    public static final String TAG_CVM = "CVM";
    public static final String TAG_ENTRY_MODE = "ENTRY_MODE";
    public static final String TAG_DECLINED_REASON1 = "DECLINED_REASON1";
    public static final String TAG_DECLINED_REASON2 = "DECLINED_REASON2";
    public static final String TAG_LOGO_TYPE = "LOGO_TYPE";
    public static final String TAG_LOGO_GUID = "LOGO_GUID";
    public static final String TAG_DCC_USED = "DCC_USED";
    public static final String TAG_EXPIRE_DATE = "EXPIRE_DATE";
    public static final String TAG_TERMINAL_NAME = "TERMINAL_NAME";
    public static final String TAG_CONFIG_LOGO = "CONFIG_LOGO";
    /**
     * This key string is MERCHANT_AL1, identical to TAG_MERCHANT_ADDRESS_LINE_1, and
     * TAG_MERCHANT_ADDRESS below equals TAG_MERCHANT_ADDRESS_LINE_2. Either constant of a pair
     * names the same field, so a map keyed by these strings holds only one value for both.
     */
    public static final String TAG_MERCHANT_CITY_COUNTRY = "MERCHANT_AL1";
    public static final String TAG_MERCHANT_ADDRESS = "MERCHANT_AL2";


    /**
     * Protocol name string, sent under TAG_PROTOCOL; being final, it is inlined into callers.
     */
    public static final String PROTOCOL_NAME = "IPP";
    /**
     * Unlike its neighbours, this field is not final. Any code can reassign it, and every read
     * after that sees the new value, because reads go to the field at run time instead of being
     * copied into callers.
     */
    public static String PROTOCOL_VERSION = "202";

    /**
     * Equals Language.ENGLISH.getLanguageIso(), so the default matches the ISO code of the English
     * enum value.
     */
    public static final String DEFAULT_LANGUAGE = "EN";

    // Methods available for request
    public static final String METHOD_PURCHASE = "PURCHASE";
    /**
     * Method strings often differ from their Java names. METHOD_COMPLETE_TRANSACTIONS sends
     * COMPLETE_TX, METHOD_PRINT_RANDOM_DATA sends PRINT_EXT and METHOD_GET_TRANSACTION_DATA sends
     * GET_TRN_DATA.
     */
    public static final String METHOD_COMPLETE_TRANSACTIONS = "COMPLETE_TX";
    public static final String METHOD_REFUND = "REFUND";
    public static final String METHOD_COMPLETE_PREAUTH = "COMPLETE_PREAUTH";
    public static final String METHOD_CANCEL_PREAUTH = "CANCEL_PREAUTH";
    public static final String METHOD_GET_STATUS = "GET_STATUS";
    public static final String METHOD_PRINT_RANDOM_DATA = "PRINT_EXT";
    public static final String METHOD_ACTIVATE = "ACTIVATE";
    public static final String METHOD_UPDATE = "UPDATE";
    public static final String METHOD_REPRINT_RECEIPT = "REPRINT_RECEIPT";
    public static final String METHOD_DEACTIVATE = "DEACTIVATE";
    public static final String METHOD_GET_CERTIFICATE = "GET_CERTIFICATE";
    public static final String METHOD_GET_TRANSACTION_DATA = "GET_TRN_DATA";
    public static final String METHOD_PING = "PING";
    public static final String METHOD_CHECK_FOR_PASSWORD = "CHECK_FOR_PASSWORD";
    public static final String METHOD_GIFTCARD_ACTIVATION = "GIFTCARD_ACTIVATION";
    public static final String METHOD_GIFTCARD_DEACTIVATION = "GIFTCARD_DEACTIVATION";
    public static final String METHOD_GIFTCARD_CHECK_BALANCE = "GIFTCARD_CHECK_BALANCE";
    public static final String METHOD_REBOOT = "REBOOT";
    public static final String METHOD_REVERSAL = "REVERSAL";
    public static final String METHOD_PAYMENT_REQUEST = "PAYMENT_REQUEST";
    public static final String METHOD_PAYMENT_REQUEST_REMINDER = "PAYMENT_REQUEST_REMINDER";
    public static final String METHOD_SEND_LOG = "SEND_LOG";
    public static final String METHOD_OPEN_SETTINGS = "OPEN_SETTINGS";
    public static final String METHOD_CLEAR_BATCH = "CLEAR_BATCH";


    // Method processing stages
    public static final int METHOD_STAGE_INIT = 1;
    /**
     * Stage codes fall in three separate bands: 1 to 5, 11 to 14, and 100 on its own. A received
     * value such as 7 or 50 matches none of these constants, so a switch over them needs a default
     * branch.
     */
    public static final int METHOD_STAGE_CARD = 2;
    public static final int METHOD_STAGE_PIN = 3;
    public static final int METHOD_STAGE_HOST = 4;
    public static final int METHOD_STAGE_COMPLETE = 5;

    public static final int METHOD_STAGE_PRESENT_CARD_SCREEN = 11;
    public static final int METHOD_STAGE_SELECT_DCC_SCREEN = 12;
    public static final int METHOD_STAGE_ENTER_PIN_SCREEN = 13;
    public static final int METHOD_STAGE_DCC_BEEN_SELECTED = 14;

    public static final int METHOD_STAGE_INTERACTION = 100;

    /**
     * Zero means unknown here, as it does for RECEIPT_TYPE, REQUEST_LANGUAGE and
     * TRANSACTION_STATUS. An int left at its Java default of 0 therefore reads as the unknown
     * case.
     */
    public static final int REVERSAL_REASON_UNKNOWN = 0;
    public static final int REVERSAL_REASON_USER_CANCELLATION = 1;
    public static final int REVERSAL_REASON_SYSTEM_ERROR = 2;
    public static final int REVERSAL_REASON_PARTIAL = 3;

    public static final int RECEIPT_TYPE_UNKNOWN = 0;
    public static final int RECEIPT_TYPE_PAPER = 1;
    public static final int RECEIPT_TYPE_EMAIL = 2;
    public static final int RECEIPT_TYPE_SMS = 3;

    /**
     * Logo types start at 1, so an int left at its default of 0 matches no logo constant.
     */
    public static final int LOGO_TYPE_NO_LOGO = 1;
    public static final int LOGO_TYPE_STANDARD = 2;
    public static final int LOGO_TYPE_CUSTOM = 3;

    // Receipts options
    public static final int RECEIPT_PRINT_AUTOMATICALLY = 0;
    /**
     * Print options run from 0 to 3, and 0 is RECEIPT_PRINT_AUTOMATICALLY. An uninitialised int
     * option of 0 therefore selects automatic printing rather than no printing.
     */
    public static final int RECEIPT_PRINT_AFTER_CONFIRMATION = 1;
    public static final int RECEIPT_PRINT_ONLY_MERCHANT_COPY = 2;
    public static final int RECEIPT_DO_NOT_PRINT = 3;

    // Language constants
    public static final int REQUEST_LANGUAGE_UNKNOWN = 0;
    /**
     * These codes cover only three languages and do not follow the order of the Language enum. For
     * example, BULGARIAN has ordinal 9 in that enum but code 1 here, and ENGLISH has ordinal 0 but
     * code 2. Convert between the two explicitly rather than through ordinal().
     */
    public static final int REQUEST_LANGUAGE_BULGARIAN = 1;
    public static final int REQUEST_LANGUAGE_ENGLISH = 2;
    public static final int REQUEST_LANGUAGE_CROATIAN = 3;

    // Printer
    public static final int HAS_NO_PRINTER = 0;
    /**
     * Printer presence as a 0/1 int flag rather than a boolean.
     */
    public static final int HAS_PRINTER = 1;

    // Possible stage statuses returned by the Slave .
    public static final int STAGE_STATUS_UNKNOWN = -1;
    /**
     * Unknown is -1 here because 0 is taken by STAGE_STATUS_OK. An int status left at its default
     * of 0 therefore reads as success, not as unknown.
     */
    public static final int STAGE_STATUS_OK = 0;
    public static final int STAGE_STATUS_TERMINAL_BUSY  = 1;
    public static final int STAGE_STATUS_SYNTAX_ERROR  = 2;
    public static final int STAGE_STATUS_NOT_SUPPORTED_PARAM   = 3;
    public static final int STAGE_STATUS_NOT_SUPPORTED_METHOD = 4;

    public static final int STAGE_STATUS_NO_CARD_FOUND = 5;
    public static final int STAGE_STATUS_NOT_SUPPORTED_CARD = 6;
    public static final int STAGE_STATUS_CARD_CHIP_ERROR = 7;
    public static final int STAGE_STATUS_FALLBACK_TO_MAGSTRIPE = 8;

    public static final int STAGE_STATUS_INVALID_PIN = 9;
    public static final int STAGE_STATUS_MAX_PIN_COUNT_EXCEEDED = 10;
    public static final int STAGE_STATUS_PIN_CHECK_ONLINE = 11;

    public static final int STAGE_STATUS_HOST_RECEIVE_ERROR = 12;

    public static final int STAGE_STATUS_USER_CANCEL = 13;
    public static final int STAGE_STATUS_INTERNAL_ERROR = 14;
    public static final int STAGE_STATUS_CONNECTION_ERROR = 15;
    public static final int STAGE_STATUS_SSL_ERROR = 16;
    public static final int STAGE_STATUS_TRANSACTION_NOT_FOUND = 17;
    public static final int STAGE_STATUS_REVERSAL_NOT_FOUND = 18;
    public static final int STAGE_STATUS_INVALID_REVERSAL_AMOUNT = 19;

    public static final int STAGE_STATUS_LAST_TRANSACTION_NOT_COMPLETED = 20;
    public static final int STAGE_STATUS_NO_PRINTER_AVAILABLE = 21;
    public static final int STAGE_STATUS_NO_PAPER = 22;
    public static final int STAGE_STATUS_INCORRECT_PRINT_DATA = 23;
    public static final int STAGE_STATUS_INCORRECT_LOGO_INDEX = 24;

    public static final int STAGE_STATUS_ACTIVATION_REQUIRED = 25;
    public static final int STAGE_STATUS_UPDATE_REQUIRED = 26;
    public static final int STAGE_STATUS_ACTIVATION_NOT_REQUIRED = 27;
    public static final int STAGE_STATUS_ACTIVATION_UNSUCCESSFUL = 28;
    public static final int STAGE_STATUS_UPDATE_NOT_FOUND = 29;
    public static final int STAGE_STATUS_UPDATE_UNSUCCESSFUL = 30;
    public static final int STAGE_STATUS_UPDATE_DO_NOT_WAIT_HOST = 31;
    public static final int STAGE_STATUS_UPDATE_WAIT_HOST = 32;
    public static final int STAGE_STATUS_DEACTIVATION_UNSUCCESSFUL = 33;
    public static final int STAGE_STATUS_UPDATE_OPTIONAL = 34;
    public static final int STAGE_STATUS_WRONG_CODE = 35;
    public static final int STAGE_STATUS_DEACTIVATION_NOT_FINISHED = 36;
    public static final int STAGE_STATUS_FINGERPRINT_NOT_FOUND = 37;
    public static final int STAGE_STATUS_UNSUPPORTED_PROTOCOL_VERSION = 38;
    public static final int STAGE_STATUS_WRONG_PREAUTH_CODE = 39;
    public static final int STAGE_STATUS_PREAUTH_IS_COMPLETED = 40;

    public static final int STAGE_STATUS_REMOTELY_ACTIVATED = 41;
    /**
     * Codes jump from 41 to 47; values 42 to 46 have no constant in this class.
     */
    public static final int STAGE_STATUS_INVALID_PAN = 47;
    public static final int STAGE_STATUS_INVALID_EXP_DATE = 48;
    public static final int STAGE_STATUS_WRONG_PASSWORD = 49;
    public static final int STAGE_STATUS_TRANSACTION_FORBIDDEN = 50;
    public static final int STAGE_STATUS_PASSWORD_REQUIRED = 51;

    /**
     * OK_WITH_INFO is 100, outside the 0 to 51 range. A test such as status == STAGE_STATUS_OK
     * does not treat it as success, so both values must be checked where either counts as success.
     */
    public static final int STAGE_STATUS_OK_WITH_INFO = 100;

    // Possible transaction statuses
    public static final int TRANSACTION_STATUS_UNKNOWN = 0;
    /**
     * Transaction statuses use their own numbering, separate from the stage statuses above. The
     * same condition gets a different number: invalid PIN is 6 here but 9 as a stage status, and
     * no printer is 17 here but 21. Never compare a value from one set with a constant from the
     * other.
     */
    public static final int TRANSACTION_STATUS_IN_PROGRESS = 1;
    public static final int TRANSACTION_STATUS_ASK_FOR_RECEIPT = 2;
    public static final int TRANSACTION_STATUS_END_SUCCESS = 3;

    public static final int TRANSACTION_STATUS_SETTLEMENT_END_SUCCESS = 4;
    public static final int TRANSACTION_STATUS_CONTINUE = 5;

    public static final int TRANSACTION_STATUS_INVALID_PIN = 6;
    public static final int TRANSACTION_STATUS_DATA_NOT_CORRECT = 7;
    public static final int TRANSACTION_STATUS_USER_CANCEL = 8;
    public static final int TRANSACTION_STATUS_BUSY = 9;
    public static final int TRANSACTION_STATUS_BLUETOOTH_NOT_CONNECTED = 10;
    public static final int TRANSACTION_STATUS_ABORT = 11;

    public static final int TRANSACTION_STATUS_CARD_BLOCKED = 12;
    public static final int TRANSACTION_STATUS_HOST_COMMUNICATION_FAIL = 13;

    public static final int TRANSACTION_STATUS_DECLINED_BY_HOST = 14;
    public static final int TRANSACTION_STATUS_DECLINED_BY_CARD_OR_TERMINAL = 15;

    public static final int TRANSACTION_STATUS_NOT_FOUND = 16;

    public static final int TRANSACTION_STATUS_NO_PRINTER_AVAILABLE = 17;
    public static final int TRANSACTION_STATUS_NO_PAPER = 18;
    public static final int TRANSACTION_STATUS_INCORRECT_PRINT_DATA = 19;
    public static final int TRANSACTION_STATUS_INCORRECT_LOGO_INDEX = 20;

    /**
     * These constants lack the TRANSACTION_STATUS_ prefix but continue its sequence from 21. Each
     * mirrors a stage status of the same name with a value lower by four. For example,
     * ACTIVATION_REQUIRED is 21 against STAGE_STATUS_ACTIVATION_REQUIRED at 25, and
     * FINGERPRINT_NOT_FOUND is 33 against 37.
     */
    public static final int ACTIVATION_REQUIRED = 21;
    public static final int UPDATE_REQUIRED = 22;
    public static final int ACTIVATION_NOT_REQUIRED = 23;
    public static final int ACTIVATION_NOT_SUCCESSFUL = 24;
    public static final int UPDATE_NOT_FOUND = 25;
    public static final int UPDATE_UNSUCCESSFUL = 26;
    public static final int UPDATE_DO_NOT_WAIT_HOST = 27;
    public static final int UPDATE_WAIT_HOST = 28;
    public static final int DEACTIVATION_UNSUCCESSFUL = 29;
    public static final int UPDATE_OPTIONAL = 30;
    public static final int WRONG_CODE = 31;
    public static final int DEACTIVATION_NOT_FINISHED = 32;
    public static final int FINGERPRINT_NOT_FOUND = 33;
}
