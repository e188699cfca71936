/*
 * Adapts ArcadeNames.title into a LocalFile-to-String function value.
 */
package br.com.lanletia.fliper

internal class LibraryTitleFunction(private val names: ArcadeNames) : (LocalFile) -> String {
    override fun invoke(file: LocalFile): String = names.title(file)
}
