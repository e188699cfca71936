/*
 * Unchecked exception type with no message or cause.
 */
package br.com.lanletia.fliper

class TransferStopped : RuntimeException()
