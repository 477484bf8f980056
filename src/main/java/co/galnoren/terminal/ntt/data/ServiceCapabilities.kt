package co.galnoren.terminal.ntt.data

/**
 * Represents the supported service capabilities of NTT.
 */
public data class ServiceCapabilities(
    val supportsScan: Boolean,
    val supportsShowQr: Boolean,
)
