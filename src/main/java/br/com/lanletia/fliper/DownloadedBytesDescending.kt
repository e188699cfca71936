/*
 * Sorts LibraryRepository.Downloaded entries by bytes, largest first, by passing the arguments to
 * compareValues in swapped order.
 */
package br.com.lanletia.fliper

import java.util.Comparator

internal class DownloadedBytesDescending<T> : Comparator<Any?> {
    override fun compare(first: Any?, second: Any?): Int = compareValues(
        (second as LibraryRepository.Downloaded).bytes, (first as LibraryRepository.Downloaded).bytes
    )
}
