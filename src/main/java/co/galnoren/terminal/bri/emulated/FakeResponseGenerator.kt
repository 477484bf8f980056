/*
 * Simulates a BRI payment terminal: generateRaw reads a JSON payload, picks a scripted outcome
 * from TransactionFakeCode, waits, and builds a BriTerminalResult through createMockResult, which
 * generate then serializes. The outcome is chosen in a fixed order: the connection-failure address
 * first, then the settlement counter, then the first matching TransactionFakeCode entry. The
 * object keeps one counter across all calls, so earlier sales change later outcomes until a
 * settlement resets it.
 */
package co.galnoren.terminal.bri.emulated

import co.galnoren.terminal.bri.data.BRITerminalAction
import co.galnoren.terminal.bri.data.BriStatus
import co.galnoren.terminal.bri.data.BriTerminalResult
import co.galnoren.terminal.bri.data.SaleMethod
import co.galnoren.terminal.bri.data.toError
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.emulated.BaseFakeResponseGenerator
import co.galnoren.terminal.core.util.xenJson
import kotlin.random.Random
import kotlin.time.Clock
import kotlinx.coroutines.delay
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format
import kotlinx.datetime.format.byUnicodePattern
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

object FakeResponseGenerator : BaseFakeResponseGenerator() {
  // we'll track the transaction to simulate need settlement
  private var transactionCount = 0

  /**
   * Runs generateRaw and maps its result, encoding a non-null BriTerminalResult with xenJson.
   */
  override suspend fun generate(
      tid: String?,
      ipaddress: String?,
      payload: Map<String, JsonElement>,
  ): Result<JsonElement> {
    // execute the generate raw and encode the terminal result
    return generateRaw(tid, ipaddress, payload).map { result ->
      result?.let { xenJson.encodeToJsonElement(BriTerminalResult.serializer(), it) }
    }
  }

  /**
   * Suspends for several seconds on every path. The matched fake code decides between a bare
   * error, a mock result passed through toError, or a counted plain success.
   */
  suspend fun generateRaw(
      tid: String?,
      ipaddress: String?,
      payload: Map<String, JsonElement>,
  ): Result<BriTerminalResult> {
    // A missing key gives null, while a non-primitive value makes jsonPrimitive throw.
    val transactionID = payload["trx_id"]?.jsonPrimitive?.contentOrNull
    var plan = payload["plan"]?.jsonPrimitive?.contentOrNull
    var periode = payload["periode"]?.jsonPrimitive?.contentOrNull
    val posAddress = payload["pos_address"]?.jsonPrimitive?.contentOrNull
    val traceNumber = payload["trace_number"]?.jsonPrimitive?.contentOrNull
    val reffID = payload["reff_id"]?.jsonPrimitive?.contentOrNull
    val referenceNumber = payload["reference_number"]?.jsonPrimitive?.contentOrNull
    // Action and method match on the enum's value string, so an unknown string stays null until
    // defaults are applied.
    var action = BRITerminalAction.entries.find { it.value == payload["action"]?.jsonPrimitive?.contentOrNull }
    // REFUND_QRIS and CHECK_STATUS always use 1000. Other actions try an integer first and then a
    // decimal, so 1500.5 resolves as a Double and a missing amount as null.
    val amount =
        if (listOf(
                BRITerminalAction.REFUND_QRIS,
                BRITerminalAction.CHECK_STATUS,
            ).contains(action))
            // use default for refund qris
            1000
        else payload["amount"]?.jsonPrimitive?.intOrNull ?: payload["amount"]?.jsonPrimitive?.doubleOrNull
    var method = SaleMethod.entries.find { it.value == payload["method"]?.jsonPrimitive?.contentOrNull }

    // This exact address waits 20 seconds and fails before any fake code is chosen or the counter
    // changes.
    if (ipaddress == "4.0.0.4") {
      // simulate the loading
      delay(20000L)
      return ErrorCode.UNKNOWN_ERROR.toResult("Failed to connect to the WebSocket")
    }

    // The counter is checked first, so once more than five sales are counted, a sale gets
    // NEED_DO_SETTLEMENT whatever its amount or reference.
    val code =
        if (action in
            listOf(
                BRITerminalAction.SALE,
                BRITerminalAction.CONTACTLESS,
                BRITerminalAction.INSTALLMENT,
            ) && transactionCount > 5
        ) {
          // when we trigger the need settlement, we'll check for three action sale, tap, installment
          TransactionFakeCode.NEED_DO_SETTLEMENT
        } else if (action == BRITerminalAction.SETTLEMENT &&
            transactionCount == 0) {
              TransactionFakeCode.NO_SETTLEMENT
            } else {
              // try to find from dummy
              TransactionFakeCode.entries.firstOrNull { flag ->
                val refNumber = traceNumber ?: reffID ?: referenceNumber
                // Both sides become doubles, so 5000 read as an integer matches a flag amount of
                // 5000.0.
                val matchByAmount = amount != null && flag.amount?.toDouble() == amount.toDouble()
                val matchByRef = refNumber?.equals(flag.traceNumber.toString()) ?: false

                // the flag is mapped if ref number or amount is equal
                val foundFlag = matchByAmount || matchByRef

                // Entries are tried in declaration order, and the first that matches by amount or
                // by reference (trace, then reff, then reference number) and passes the action and
                // method filters wins. A null filter list on a flag accepts any value.
                if (!foundFlag) return@firstOrNull false

                // if action is defined and flag actions is defined and didn't contain the action, skip it
                if (action != null && flag.actions != null && !flag.actions.contains(action)) return@firstOrNull false

                // if method is null let it trough, also call that flag
                if (method == null) return@firstOrNull true

                // if method is defined but not contains, skip it
                return@firstOrNull !(flag.methods != null && !flag.methods.contains(method))
              }
            }

    var amountResolved: Any? = amount
    // TIMEOUT waits 20 seconds. Every other outcome waits 5 to 15 seconds.
    if (code == TransactionFakeCode.TIMEOUT) {
      delay(20000L)
    } else {
      // randomize the delay
      val random = Random.nextLong(0L, 10000L)
      delay(5000 + random)
    }

    // Any matched code except NO_SETTLEMENT ends here without touching the counter. TERMINAL_BUSY
    // and TID_NOT_MATCH return errors with no mock result.
    if (code != null && code != TransactionFakeCode.NO_SETTLEMENT) {
      return when (code) {
        TransactionFakeCode.TERMINAL_BUSY ->
            ErrorCode.TERMINAL_BUSY.toResult("Error occurred when receiving data")
        TransactionFakeCode.TID_NOT_MATCH ->
            ErrorCode.TID_NOT_MATCH.toResult("The TID that was set doesn't match the actual TID")
        else -> {
          method = method ?: SaleMethod.NA
          action = action ?: BRITerminalAction.UNKNOWN
          amountResolved = amountResolved ?: "N/A"
          plan = plan ?: "N/A"
          periode = periode ?: "N/A"

          // The matched code becomes the flag, which sets the status and response. If toError
          // yields an error, Result.Error carries both the data and the error.
          createMockResult(
            tid,
            transactionID,
            action,
            amountResolved,
            method,
            ipaddress,
            posAddress,
            code,
            periode,
            plan,
            refNumber = referenceNumber,
            reffID = reffID,
          ).let { data -> // convert value to error if possible
            toError(data)?.let { error -> return Result.Error(data, error) } ?: Result.Success(data)
          }
        }
      }
    } else {
      // increment count if action trigger
      if (action in
          listOf(BRITerminalAction.SALE, BRITerminalAction.CONTACTLESS, BRITerminalAction.INSTALLMENT))
          // Only calls without a matched code reach this branch, and a NO_SETTLEMENT settlement
          // also ends up resetting the count to 0.
          transactionCount += 1
      // reset count if action is settlement
      if (action in listOf(BRITerminalAction.SETTLEMENT)) transactionCount = 0

      method = method ?: SaleMethod.NA
      action = action ?: BRITerminalAction.UNKNOWN
      // A missing amount defaults to 100, except for settlement, where it becomes "N/A".
      amountResolved =
          amountResolved ?: if (action != BRITerminalAction.SETTLEMENT) 100 else "N/A"
      plan = plan ?: "N/A"
      periode = periode ?: "N/A"

      val data =
          createMockResult(
            tid,
            transactionID,
            action,
            amountResolved,
            method,
            ipaddress,
            posAddress,
            code,
            periode,
            plan,
            refNumber = referenceNumber,
            reffID = reffID,
          )
      // Returned as success without toError, even for NO_SETTLEMENT, whose status is FAILED.
      return Result.Success(data)
    }
  }

  /**
   * Gives a two-digit year, month and day with no separators. createMockResult passes the UTC date
   * here.
   */
  fun formatToSimpleDateTime(dateTime: kotlinx.datetime.LocalDateTime): String {
    val formatter =
        LocalDateTime.Format {
          byUnicodePattern("yyMMdd")
        }
    return dateTime.format(formatter)
  }

  fun formatDateTime(dateTime: kotlinx.datetime.LocalDateTime): String {
    val formatter = LocalDateTime.Format { byUnicodePattern("yyyy-MM-dd HH:mm:ss") }
    return dateTime.format(formatter)
  }

  /**
   * Later steps overwrite earlier ones. Card data set for sales is replaced for QRIS sales and
   * cleared for settlement, and reffID finally overrides tc.
   */
  private fun createMockResult(
      tid: String?,
      transactionID: String?,
      action: BRITerminalAction,
      amount: Any,
      method: SaleMethod?,
      ipaddress: String?,
      posAddress: String?,
      flag: TransactionFakeCode?,
      period: String? = "N/A",
      plan: String? = "N/A",
      refNumber: String? = null,
      reffID: String? = null,
  ): BriTerminalResult {
    val now = Clock.System.now()
    // A random six-digit reference, for example 42 becomes "000042".
    var retrivalRef: String? = (1..999999).random().toString().padStart(6, '0')
    var tc: String? = "N/A"
    var cardNo: String? =
        if (listOf(BRITerminalAction.VOID).contains(action) && method == SaleMethod.PURCHASE)
            "4011 1234 * * * * 3344"
        else "N/A"
    var bankName: String?
    var transTime: String?
    var batchNo: String?
    var binNo: String?
    var cardType: String?
    var entryMode: String?
    var aidLable: String?

    if (listOf(
            BRITerminalAction.CONTACTLESS,
            BRITerminalAction.INSTALLMENT,
            BRITerminalAction.SALE,
        ).contains(action) && method != SaleMethod.QRIS) {
      // For card sales, the batch number is the first six digits of epoch seconds, so 1234567890
      // gives "123456".
      batchNo = now.epochSeconds.toString().substring(0, 6)
      transTime = formatToSimpleDateTime(now.toLocalDateTime(TimeZone.UTC))
      entryMode = if (action != BRITerminalAction.CONTACTLESS && method != SaleMethod.BRIZZI) "N/A" else "TAP"
      // Only for Brizzi
      if (method == SaleMethod.BRIZZI) {
        binNo = "N/A"
        bankName = "N/A"
        cardType = "N/A"
        aidLable = "N/A"
      } else {
        aidLable = "true"
        // Non-Brizzi card sales report CHIP in place of the N/A set above; contactless keeps TAP.
        if (action != BRITerminalAction.CONTACTLESS) entryMode = "CHIP"
        cardType = "VISA"
        bankName = "VISA BANK LAIN"
        cardNo = "4011 1234 * * * * 3344"
        binNo = "true"
      }
    } else {
      aidLable = "N/A"
      binNo = "N/A"
      batchNo = "N/A"
      transTime = "N/A"
      bankName = "N/A"
      entryMode = "N/A"
      cardType = "N/A"
    }
    // A QRIS sale uses epoch milliseconds as tc and reports SCAN.
    if (listOf(BRITerminalAction.SALE).contains(action) && method == SaleMethod.QRIS) {
      tc = now.toEpochMilliseconds().toString()
      entryMode = "SCAN"
      binNo = "N/A"
      cardNo = "N/A"
      aidLable = "N/A"
    }

    var procCode: String? = flag?.code ?: "00"

    var finalRefNumber: String?
    if (action == BRITerminalAction.SETTLEMENT) {
      // Settlement clears card, batch, time and processing fields. The reference is refilled below
      // with epoch seconds, and tc is refilled when reffID is present.
      finalRefNumber = null
      binNo = null
      batchNo = null
      tc = null
      cardType = null
      entryMode = null
      transTime = null
      aidLable = null
      bankName = null
      cardNo = null
      procCode = null
      retrivalRef = null
    } else {
      finalRefNumber = refNumber
    }
    val verifiedAmount = amount.toString()
    val terminalIP = ipaddress ?: "192.168.1.3"
    val response =
        if (flag == null) {
          when (action) {
            BRITerminalAction.SETTLEMENT -> "Settlement Success"
            BRITerminalAction.REPRINT_ANY -> "transaksi berhasil dicetak"
            BRITerminalAction.REPRINT_LAST -> "transaksi berhasil dicetak"
            BRITerminalAction.REFUND_QRIS -> "refund berhasil"
            else -> "Transaction Success"
          }
        } else {
          flag.message ?: "Transaction Failed"
        }
    if (reffID != null) tc = reffID
    if (finalRefNumber == null) finalRefNumber = now.epochSeconds.toString()
    // DUPLICATED counts as SUCCESS and PAYMENT_UNPAID as UNPAID, and any other flag is FAILED.
    // Without a flag, QRIS sales, refunds and status checks are PAID, and every other action is
    // SUCCESS.
    val status =
        when (flag) {
          TransactionFakeCode.DUPLICATED -> BriStatus.SUCCESS
          TransactionFakeCode.PAYMENT_UNPAID -> BriStatus.UNPAID
          null ->
              when (action) {
                BRITerminalAction.REFUND_QRIS -> BriStatus.PAID
                BRITerminalAction.SALE ->
                    if (method == SaleMethod.QRIS) BriStatus.PAID else BriStatus.SUCCESS
                BRITerminalAction.REFUND_QRIS, BRITerminalAction.CHECK_STATUS -> BriStatus.PAID
                else -> BriStatus.SUCCESS
              }
          else -> BriStatus.FAILED
        }
    // Unlike the UTC transaction time, this date uses the system default time zone.
    val transactionDate = formatDateTime(now.toLocalDateTime(TimeZone.currentSystemDefault()))
    return BriTerminalResult(
        "000001999503115",
        tid,
        action,
        verifiedAmount,
        batchNo,
        transTime,
        bankName,
        cardType,
        entryMode,
        terminalIP,
        aidLable,
        binNo,
        method,
        response,
        cardNo,
        tc,
        period,
        plan,
        posAddress,
        procCode,
        finalRefNumber,
        status,
        retrivalRef,
        transactionDate,
        transactionID,
    )
  }
}
