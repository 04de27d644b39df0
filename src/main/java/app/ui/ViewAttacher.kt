/*
 * When invoked, navigates owner's host to the Page that source returns.
 */
package app.ui

internal class ViewAttacher(private val owner: HomeScreen, private val source: () -> Any?, private val kind: Int) : () -> Unit {
    override fun invoke() {
        owner.host.navigateTo(source() as Page)
    }
}
