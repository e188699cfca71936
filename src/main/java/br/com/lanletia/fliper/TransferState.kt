/*
 * Possible states of a transfer, written as lowercase constants.
 */
package br.com.lanletia.fliper

enum class TransferState { queued, running, paused, completed, failed, cancelled }
