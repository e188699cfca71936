/*
 * IOException for lack of space; its message formats the shortfall, needed minus free.
 */
package br.com.lanletia.fliper

import java.io.IOException

class NoSpaceException(
    val needed: Long,
    val free: Long,
) :
    IOException(
        "Espaço insuficiente: faltam ${StoragePolicy.format(needed - free)}",
    )
