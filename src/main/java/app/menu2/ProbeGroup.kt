/*
 * Pairs a list of group probe names with a no-argument function from ServiceFactory.
 */
package app.menu2

import app.settings2.ServiceFactory

class ProbeGroup(val groupProbes: List<String>) {
    val cache: () -> Any? = ServiceFactory(5)
}
