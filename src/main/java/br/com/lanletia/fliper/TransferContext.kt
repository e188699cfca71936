/*
 * Passes progress reports and stop checks through to the two functions supplied by the caller.
 */
package br.com.lanletia.fliper

class TransferContext(
    private val report: (Long) -> Unit,
    private val stopped: () -> Boolean
) {
    fun isStopRequested(): Boolean = stopped()
    fun reportProgress(completedBytes: Long) = report(completedBytes)
}
