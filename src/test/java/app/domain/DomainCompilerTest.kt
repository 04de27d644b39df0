package app.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DomainCompilerTest {

    @Test
    fun compilesPrefixOperatorsAndListValues() {
        val domain = listOf("|", listOf("stage", "=", 1), "!", listOf("state", "in", listOf(1, "it's")))
        assertEquals("(stage == 1 or (not state in 1, 'it\\'s'))", DomainCompiler.toExpression(domain))
        assertEquals("a == True and False", DomainCompiler.toExpression(listOf(listOf("a", "=", true), listOf(0, "=", 1))))
        assertEquals("True", DomainCompiler.toExpression(emptyList<Any>()))
    }

    @Test
    fun malformedDomainsGiveNull() {
        assertNull(DomainCompiler.toExpression(listOf("&", listOf("a", "=", 1))))
        assertNull(DomainCompiler.toExpression(listOf(listOf("partner_id.name", "=", "x"))))
        assertNull(DomainCompiler.toExpression(listOf(listOf("a", "in", "x"))))
    }
}
