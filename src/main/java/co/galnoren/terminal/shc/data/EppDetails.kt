/*
 * Serializable installment-plan details whose JSON keys are the capitalized names in SerialName;
 * tenure and all amounts are kept as strings.
 */
package co.galnoren.terminal.shc.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EppDetails(
    @SerialName("Acquirer")
    val acquirer: String,
    @SerialName("Tenure")
    val tenure: String,
    @SerialName("TotalAmt")
    val totalAmt: String,
    @SerialName("MonthlyAmt")
    val monthlyAmt: String,
    @SerialName("FinalAmt")
    val finalAmt: String
)
