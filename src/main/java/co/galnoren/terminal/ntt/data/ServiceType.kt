package co.galnoren.terminal.ntt.data

/**
 * Represents the different service types supported transactions for NTT.
 */
public enum class ServiceType {
    /**
     * PaymentIntentParametersBuilder picks one of these from the method's ServiceCapabilities
     * flags.
     */
    SCAN,
    SHOWQR,
}
