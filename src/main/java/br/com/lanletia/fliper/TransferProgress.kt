/*
 * Byte counts done and expected for one transfer.
 */
package br.com.lanletia.fliper

data class TransferProgress(val completedBytes: Long, val totalBytes: Long)
