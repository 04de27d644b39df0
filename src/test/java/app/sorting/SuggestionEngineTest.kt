package app.sorting

import app.menu2.CatalogApp
import app.menu2.MenuSnapshot
import org.junit.Assert.assertEquals
import org.junit.Test

class SuggestionEngineTest {

    private fun snapshot(modules: List<String>, groups: Map<String, Boolean>) = MenuSnapshot(
        "admin@odoo", 17, 0L, emptyList(),
        modules.mapIndexed { i, m -> CatalogApp(m, m, m, i, i, i) }, emptyList(), groups,
    )

    private val salesGroups = mapOf(
        "sales_team.group_sale_salesman" to true,
        "sales_team.group_sale_manager" to true,
    )

    @Test
    fun salesManagerIsSuggestedInsteadOfTheRepresentative() {
        val roles = SuggestionEngine.buildSuggestions(snapshot(listOf("crm"), salesGroups), 5)
        assertEquals(listOf("sales_manager"), roles.map { it.role.role })
        assertEquals("Your Odoo user is in the Sales (as a manager) group.", roles[0].reason)
    }

    @Test
    fun aRoleWhoseAppsAreNotInstalledOrWithoutGroupsIsNotSuggested() {
        assertEquals(emptyList<Suggestion>(), SuggestionEngine.buildSuggestions(snapshot(listOf("stock"), salesGroups), 5))
        assertEquals(emptyList<Suggestion>(), SuggestionEngine.buildSuggestions(snapshot(listOf("crm"), emptyMap()), 5))
    }
}
