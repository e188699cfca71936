/*
 * Wraps ArcadeNames.title as a plain LocalFile-to-String function.
 */
package br.com.lanletia.fliper

internal class QuickLibraryTitleFunction(private val names: ArcadeNames) :
    (LocalFile) -> String {
    override fun invoke(file: LocalFile): String = names.title(file)
}
