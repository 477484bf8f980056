/*
 * Memberless marker type; its receipt-printing extension acts only on MultiTerminalOperation
 * instances.
 */
package co.galnoren.terminal.core

public interface PrintReceiptConfiguration
