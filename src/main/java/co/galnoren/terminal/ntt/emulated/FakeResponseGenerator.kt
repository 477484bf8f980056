/*
 * Simulates an NTT payment terminal by turning a request payload into a delayed, canned terminal
 * result without any device. generate hands the payload to generateRaw, which reads the request
 * fields, picks a TransactionFakeCode, waits a simulated processing time, and builds an
 * NTTTerminalResult through createMockResult. Depending on the chosen code, it returns a failure
 * or a success carrying that result. transactionCount lives in the singleton, so it is shared by
 * every caller and persists between calls.
 */
package co.galnoren.terminal.ntt.emulated

import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.emulated.BaseFakeResponseGenerator
import co.galnoren.terminal.core.util.xenJson
import co.galnoren.terminal.ntt.data.NTTPaymentMethod
import co.galnoren.terminal.ntt.data.NTTTerminalResult
import co.galnoren.terminal.ntt.data.NTTTransactionType
import kotlin.random.Random
import kotlin.ranges.random
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.format.byUnicodePattern
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

object FakeResponseGenerator: BaseFakeResponseGenerator() {

    private var transactionCount = 0

    override suspend fun generate(
        tid: String?,
        ipaddress: String?,
        payload: Map<String, JsonElement>
    ): Result<JsonElement> {
        val generateRaw = generateRaw(tid, ipaddress, payload)
        // Re-encodes the raw result as JSON; a successful null result stays null rather than
        // becoming a JSON value.
        return generateRaw.map {
            if (it != null)
                xenJson.encodeToJsonElement(NTTTerminalResult.serializer(), it)
            else null
        }
    }

    suspend fun generateRaw(
        tid: String?,
        ipaddress: String?,
        payload: Map<String, JsonElement>
    ): Result<NTTTerminalResult?> {
        val posRefNo = payload["pos_ref_no"]?.jsonPrimitive?.contentOrNull
        val invoiceNo = payload["invoice_no"]?.jsonPrimitive?.contentOrNull
        val transactionType = payload["transaction_type"]?.jsonPrimitive?.contentOrNull
        // doubleOrNull makes a non-numeric amount null, so it can then only match a code by
        // invoice number.
        val amount = payload["amount"]?.jsonPrimitive?.doubleOrNull
        val method = payload["trade_type"]?.jsonPrimitive?.contentOrNull
        val posAddress = null

        // Matches on each enum's value string; an unknown or missing value gives null, which later
        // acts as a wildcard in the lookup.
        val nttTransactionType =
            NTTTransactionType.entries.find { it.value == transactionType }
        val nttPaymentMethod = NTTPaymentMethod.entries.find { it.value == method }

        // Simulated unreachable terminal
        if (ipaddress == "4.0.0.4") {
            delay(20*1000)
            return ErrorCode.UNKNOWN_ERROR.toResult("Failed to connect to the WebSocket")
        }

        // A SALE takes the lookup branch, and is counted, only while transactionCount is at most
        // five. Past that, it gets NEED_DO_SETTLEMENT and the count resets to zero. A type that is
        // null or unrecognised is not SALE, so it always takes the lookup branch.
        val fakeCode = if(transactionCount <= 5 || !nttTransactionType.let {
                listOf(NTTTransactionType.SALE).contains(it)
            }) {
            if (nttTransactionType == NTTTransactionType.SALE) transactionCount += 1
            // First code matching amount or trace number that also allows the action and method
            TransactionFakeCode.entries.find { fakeCode ->
                ((amount != null && fakeCode.amount?.toDouble() == amount) ||
                        invoiceNo != null && fakeCode.traceNumber.toString() == invoiceNo) &&
                        (nttTransactionType == null || fakeCode.actions?.let {
                            nttTransactionType in it
                        } ?: true) &&
                        (nttPaymentMethod == null || fakeCode.methods?.let {
                            nttPaymentMethod in it
                        } ?: true)
            }
        } else {
            transactionCount = 0
            TransactionFakeCode.NEED_DO_SETTLEMENT
        }

        if (fakeCode == TransactionFakeCode.TIMEOUT) {
            delay(20.seconds)
        } else {
            // Adds a random 0 to 9.999 seconds to a 5-second base, so ordinary replies take 5 to
            // just under 15 seconds; TIMEOUT instead waits a fixed 20 seconds.
            delay(5000L + Random.nextLong(0L, 10L * 1000L))
        }
        val mockResult = createMockResult(
            tid = tid,
            transactionID = posRefNo,
            action = nttTransactionType ?: NTTTransactionType.SALE,
            amount = amount,
            method = nttPaymentMethod ?: NTTPaymentMethod.CARD,
            ipaddress = ipaddress,
            posAddress = posAddress,
            code = fakeCode
        )

        when (fakeCode) {

            // These two codes return an error without the mock result, although it has already
            // been built and the delay has already passed.
            TransactionFakeCode.TERMINAL_BUSY -> {
                ErrorCode.TERMINAL_BUSY.toResult("Error occurred when receiving data")
                    .also { return it }
            }

            TransactionFakeCode.TID_NOT_MATCH -> {
                ErrorCode.TID_NOT_MATCH.toResult("The TID that was set doesn't match the actual TID")
                    .also { return it }
            }

            else -> {}
        }

        // Every other code goes through the result's own error mapping; only when that gives an
        // error code and a result does the call fail, otherwise the mock is returned as success.
        val errorCode = mockResult.toErrorCode()
        errorCode?.let {
            it.toResult(mockResult.responseMsg, mockResult)?.also { return it }
        }
        return Result.Success(mockResult)
    }


        fun formatToSimpleDateTime(dateTime: LocalDateTime): String {
            return dateTime.format(
                LocalDateTime.Format {
                    // Two-digit year, month and day, so a date in March of year 25 gives "250314".
                    byUnicodePattern("yyMMdd")
                }
            )
        }

        fun formatDateTime(dateTime: LocalDateTime): String {
            return dateTime.format(
                LocalDateTime.Format {
                    // Four-digit year followed by a 24-hour clock time to the second.
                    byUnicodePattern("yyyy-MM-dd HH:mm:ss")
                }
            )
        }

    private fun createMockResult(
        tid: String?,
        transactionID: String?,
        action: NTTTransactionType,
        amount: Any?,
        method: NTTPaymentMethod?,
        ipaddress: String?,
        posAddress: String?,
        code: TransactionFakeCode?,
        period: String? = null,
        plan: String? = null,
        refNumber: String? = null,
        reffID: String? = null
    ): NTTTerminalResult {

        val now = Clock.System.now()
        // Pads to six digits, so a draw of 42 becomes "000042".
        val traceNo = (1..999999).random().toString().padStart(6, '0')


        val isQRIS = listOf(NTTTransactionType.VOID).contains(action)

        // Only a SALE paid by CARD gets an approval code, date, masked card number and card type;
        // every other combination leaves them null.
        val isCARDS =
            listOf(
                NTTTransactionType.SALE
            ).contains(action) && method == NTTPaymentMethod.CARD

        // Takes the first six digits of the current epoch seconds as the approval code.
        val approvalCode = if(isCARDS) now.epochSeconds.toString().substring(0, 6) else null
        val dateTime =  if(isCARDS) formatToSimpleDateTime(now.toLocalDateTime(TimeZone.UTC)) else null

        val cardNumber = if (isCARDS) "4011 1234 * * * * 3344"
        else null
        val cardType = if (isCARDS) "VISA" else null

        return NTTTerminalResult(
            transactionID = transactionID,
            transactionType = action,
            paymentMethod = method,
            amount = amount.toString().toDoubleOrNull(),
            responseCode = code?.code ?: "00",
            responseMsg = code?.message ?: "SUCCESS",
            tid = tid,
            transactionTime = null,
            refNumber = null,
            traceNumber = traceNo,
            cardNumber = cardNumber,
            cardType = cardType ,
            approvalCode = approvalCode,
            MID = null,
            batchNumber = null,
            errorString = null
        )
    }

}
