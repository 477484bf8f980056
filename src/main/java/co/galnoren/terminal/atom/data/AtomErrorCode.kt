/*
 * Maps the numeric codes in terminal responses to descriptions and to the shared ErrorCode
 * categories. AtomTerminalResult.toErrorCode parses its Code string and calls toErrorCode. That
 * method treats 200 as no error, finds the enum entry by number with fromCode, and groups it into
 * a category through an exhaustive when. A number with no entry becomes UNKNOWN_ERROR rather than
 * null.
 */
package co.galnoren.terminal.atom.data

import co.galnoren.terminal.core.data.ErrorCode

/**
 * Each entry pairs a numeric code with a readable description. No two entries share a code, so
 * fromCode finds at most one entry per number.
 */
internal enum class AtomErrorCode(val code: Int, val description: String) {
    INVALID_PARAMETERS(201, "Invalid parameter"),
    INTERRUPT_FLOW(202, "Transaction interrupted"),
    NO_DATA_RESPONSE(203, "No data returned"),
    NULL_POINTER_EXCEPTION(204, "Null pointer"),
    INVALID_DATA_TYPE(205, "Invalid data type"),
    INVALID_TIP(206, "Invalid tip amount"),
    INVALID_AMOUNT(207, "Incorrect amount"),
    UNDER_LIMIT_AMOUNT(208, "Amount below minimum limit"),
    TRANSACTION_TIMEOUT_FROM_EDC(209, "Timeout from EDC"),
    TRANSACTION_TIME_OUT_FROM_BANK_HOST(210, "Time out from system"),
    CANCEL_BY_USER(211, "Transaction canceled by user"),
    UNABLE_PROCESS_TRANSACTION(212, "Transaction cannot be processed"),
    TRANSACTION_ADJUSTED(213, "Transaction has been adjusted"),
    ACQUIRER_INVALID(214, "Incorrect acquirer"),
    MESSAGE_ERROR(215, "Message error"),
    CHECKSUM_FAILED(216, "Calculation check error"),
    TRACE_NO_INVALID(217, "Invoice number does not exist"),
    INVALID_CURRENCY_CODE(218, "Invalid currency code"),
    UNKNOWN_ERROR(219, "Unknown error"),
    MUST_SETTLE_BATCH_FIRST(220, "Must perform settlement first"),
    EXPIRED_CARD(221, "Card expired"),
    INVALID_PAN(222, "Invalid card number"),
    READ_CARD_ERROR(223, "Card read error"),
    UNSUPPORT_CARD(224, "Card not supported"),
    EMPTY_BATCH(225, "No transaction found"),
    OUT_OF_PAPER(226, "Out of paper"),
    NETWORK_ERROR(227, "Network error"),
    CLEAR_REVERSAL(228, "Please delete reversal transaction"),
    TRANSACTION_FAIL(229, "Transaction failed"),
    TRANSACTION_NOT_ALLOWED(230, "Transaction not permitted"),
    /**
     * No entry has code 231, so a response carrying it comes out of toErrorCode as UNKNOWN_ERROR.
     */
    REVERSAL_FAIL(232, "Reversal transaction failed"),
    CHECK_UPDATE_SUCCESS(233, "Update check successful"),
    PLEASE_INITIALIZE(234, "Please initialize the parameters"),
    CAN_NOT_CONNECT(235, "Unable to connect"),
    PRINT_TOO_HOT(236, "Printer overheating"),
    PRINT_OTHER_ERROR(237, "Printer error"),
    PRINT_FAIL(238, "Printing failed"),
    PIN_INVALID(239, "Invalid PIN"),
    NO_PRE_AUTH(240, "Deposit transaction not found"),
    GET_LOG_FAIL(241, "Failed to retrieve log"),
    LOW_BATTERY(242, "Low battery"),
    NO_CONNECT_POWER(243, "No charger connection"),
    /**
     * The EMV outcomes run from 301 to 328, skip ahead to 398 and 399, and the numbering resumes
     * at 400.
     */
    EMV_OTHER_INTERFACE(301, "Try another method"),
    EMV_QPBOC_OFFLINE(302, "QPBOC Offline"),
    EMV_QPBOC_ONLINE(303, "QPBOC Online"),
    EMV_PBOC_ONLINE(304, "Pboc Online"),
    EMV_MSD_ONLINE(305, "MSD Online"),
    EMV_EC_ACCEPT(306, "Ec Accept"),
    EMV_OFFLINE_ACCEPT(307, "Offline Accept"),
    EMV_CARD_REMOVED(308, "Card has been removed"),
    EMV_COMMAND_FAIL(309, "EMV command failure"),
    EMV_CARD_BLOCK(310, "Card locked"),
    EMV_PARA_ERR(311, "Missing parameter error"),
    EMV_CANDIDATELIST_EMPTY(312, "No matching application"),
    EMV_APP_BLOCK(313, "The application is locked"),
    EMV_FALLBACK(314, "FallBack"),
    EMV_AUTH_FAIL(315, "Authentication failed"),
    EMV_APP_INEFFECT(316, "Application Ineffective"),
    EMV_APP_EXPIRED(317, "Application expired"),
    EMV_CVM_FAIL(318, "CVM failure"),
    EMV_ONLINE(319, "Emv Online"),
    EMV_CANCEL(320, "EMV canceled"),
    EMV_DECLINED(321, "EMV declined"),
    EMV_ARPC_FAIL(322, "EMV ARPC failure"),
    EMV_SCRIPT_FAIL(323, "EMV Script failure"),
    EMV_APP_NOACCEPT(324, "EMV application not accepted"),
    EMV_OFFLINE_DECLINED(325, "Offline decline"),
    EMV_SUCCESS_ARPC_FAIL(326, "Success Arpc failure"),
    EMV_PLZ_SEE_PHONE(327, "Please check the device"),
    EMV_TERMINATE(328, "Emv cancel"),
    EMV_FAIL(398, "Emv failure"),
    EMV_OTHER_ERROR(399, "Other EMV error"),
    LOADING_KEY_FAILURE(400, "Key loading failed"),
    INVOICE_NO_INVALID(401, "No matching invoiceNo found"),
    NO_METHOD_SUPPORTED(402, "Invalid payment method"),
    MISSING_BILL_URL(403, "Missing BILL path"),
    CONTACT_REQUIRED(404, "Contact transaction required"),
    FALLBACK_REQUIRED(405, "Swipe transaction required"),
    READ_CARD_FEEDBACK(406, "Chip card transaction required"),
    REVERSAL_REQUIRED(407, "Transaction reversal required"),
    READ_CARD_TIMEOUT(408, "Card reading timeout"),
    INPUT_PIN_TIMEOUT(409, "PIN entry timeout"),
    NO_INTERNET(410, "No Internet connection"),
    NO_APP_SUPPORTED(411, "No suitable application found"),
    BANK_NOT_AVAILABLE(412, "Declined by Host Bank"),
    SECRET_KEY_NOT_VALID(413, "Invalid Secret Key"),
    /**
     * Codes 414 and 415 have no entry, so they fall back to UNKNOWN_ERROR like any other unlisted
     * number.
     */
    SETTLEMENT_NO_TRANSACTION(416, "Settlement batch has no successful transactions"),
    VOID_TRANSACTION_FAILED(417, "Void transaction failed");

    companion object {
        /**
         * Scans all entries in order and returns null for any number not listed, for example 231
         * or 0.
         */
        fun fromCode(code: Int): AtomErrorCode? = entries.find { it.code == code }

        /**
         * Returns null only for 200. Every other input, listed or not, yields a category.
         */
        fun toErrorCode(code: Int): ErrorCode? {
            // This is checked before the lookup because 200 has no enum entry. Without this line a
            // success would be reported as UNKNOWN_ERROR.
            if (code == 200) return null
            // A missing or non-numeric Code arrives here as 0 from AtomTerminalResult.toErrorCode.
            // It finds no entry and gives UNKNOWN_ERROR.
            val atomErrorCode = fromCode(code) ?: return ErrorCode.UNKNOWN_ERROR
            // The when names every entry and has no else branch, so adding an enum entry stops
            // compilation until it is placed in a category.
            return when (atomErrorCode) {
                NULL_POINTER_EXCEPTION, UNKNOWN_ERROR, GET_LOG_FAIL, EMV_CANDIDATELIST_EMPTY -> ErrorCode.UNKNOWN_ERROR
                // INTERRUPT_FLOW shares the CANCELLED category with the user and EMV cancellations
                // further down.
                INTERRUPT_FLOW -> ErrorCode.CANCELLED
                NO_DATA_RESPONSE, NO_PRE_AUTH, EMPTY_BATCH, TRACE_NO_INVALID, SETTLEMENT_NO_TRANSACTION -> ErrorCode.DATA_NOT_FOUND
                MUST_SETTLE_BATCH_FIRST -> ErrorCode.NEED_DO_SETTLEMENT
                // PLEASE_INITIALIZE is grouped with the parameter and format errors. A terminal
                // still waiting for initialisation therefore reports INVALID_REQUEST, not a
                // category of its own.
                INVALID_PARAMETERS, PLEASE_INITIALIZE, INVALID_DATA_TYPE, INVALID_TIP, INVALID_AMOUNT, UNDER_LIMIT_AMOUNT, ACQUIRER_INVALID, MESSAGE_ERROR, CHECKSUM_FAILED, INVALID_CURRENCY_CODE, EMV_PARA_ERR, INVOICE_NO_INVALID, NO_METHOD_SUPPORTED, MISSING_BILL_URL -> ErrorCode.INVALID_REQUEST
                CANCEL_BY_USER, EMV_CANCEL, EMV_TERMINATE -> ErrorCode.CANCELLED
                TRANSACTION_TIMEOUT_FROM_EDC, TRANSACTION_TIME_OUT_FROM_BANK_HOST, READ_CARD_TIMEOUT, INPUT_PIN_TIMEOUT -> ErrorCode.TIMEOUT
                PIN_INVALID -> ErrorCode.WRONG_PIN
                CAN_NOT_CONNECT, NO_INTERNET, NETWORK_ERROR -> ErrorCode.FAILED_TO_CONNECT
                SECRET_KEY_NOT_VALID, EMV_AUTH_FAIL, LOADING_KEY_FAILURE -> ErrorCode.AUTHENTICATION_FAILED
                CLEAR_REVERSAL, REVERSAL_FAIL, REVERSAL_REQUIRED -> ErrorCode.RECONCILE_ERROR
                READ_CARD_ERROR, INVALID_PAN, UNSUPPORT_CARD, EMV_CARD_REMOVED, EMV_CARD_BLOCK, EMV_APP_BLOCK, EMV_APP_INEFFECT, EMV_APP_NOACCEPT -> ErrorCode.INVALID_CARD
                EXPIRED_CARD, EMV_APP_EXPIRED -> ErrorCode.CARD_EXPIRED
                UNABLE_PROCESS_TRANSACTION, TRANSACTION_FAIL, EMV_COMMAND_FAIL, EMV_CVM_FAIL, EMV_ARPC_FAIL, EMV_SCRIPT_FAIL, EMV_SUCCESS_ARPC_FAIL, EMV_FAIL, EMV_OTHER_ERROR, PRINT_FAIL, VOID_TRANSACTION_FAILED -> ErrorCode.TRANSACTION_FAILED
                // TRANSACTION_NOT_ALLOWED here and NO_APP_SUPPORTED below both map to UNSUPPORTED,
                // so callers cannot tell them apart by category.
                TRANSACTION_NOT_ALLOWED -> ErrorCode.UNSUPPORTED
                EMV_DECLINED, EMV_OFFLINE_DECLINED, BANK_NOT_AVAILABLE -> ErrorCode.DECLINED_BY_ISSUER
                NO_APP_SUPPORTED -> ErrorCode.UNSUPPORTED
                // Battery and printer problems have no category of their own. They fold into
                // UNKNOWN_ERROR, as do the internal errors at the top of the when.
                LOW_BATTERY, NO_CONNECT_POWER, PRINT_TOO_HOT, PRINT_OTHER_ERROR, OUT_OF_PAPER -> ErrorCode.UNKNOWN_ERROR
                // These codes ask for another card interface or a check on the device. They are
                // reported as an action that cannot be completed rather than as a failed
                // transaction.
                EMV_OTHER_INTERFACE, EMV_FALLBACK, CONTACT_REQUIRED, FALLBACK_REQUIRED, READ_CARD_FEEDBACK, EMV_PLZ_SEE_PHONE -> {
                    ErrorCode.ACTION_CANNOT_BE_COMPLETED
                }

                // These entries read as progress or acceptance states, but reaching here means the
                // code was not 200, so they are reported as UNKNOWN_ERROR.
                CHECK_UPDATE_SUCCESS, TRANSACTION_ADJUSTED, EMV_QPBOC_OFFLINE, EMV_QPBOC_ONLINE, EMV_PBOC_ONLINE, EMV_MSD_ONLINE, EMV_EC_ACCEPT, EMV_OFFLINE_ACCEPT, EMV_ONLINE -> {
                    ErrorCode.UNKNOWN_ERROR
                }
            }
        }
    }
}
