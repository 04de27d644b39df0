/*
 * Walks a parsed schema.org JSON-LD tree recursively and fills caller-owned holders shared across
 * every call. The first non-empty organization and person names are kept. Phones, emails and URLs
 * accumulate in visit order, possibly with duplicates, and each later address overwrites the
 * earlier one. Recursion follows arrays, "@graph" and "mainEntity", bounded by depth and array
 * length.
 */
package app.util

import app.address.Address
import org.json.JSONArray
import org.json.JSONObject
import kotlin.jvm.internal.Ref

object JsonLdContactParser {
    /**
     * Non-string values such as numbers or nested objects give an empty string.
     */
    fun optStringValue(key: String, json: JSONObject): String {
        val value = json.opt(key)
        return if (value is String) value.trim() else ""
    }

    fun collectSchemaContacts(
        orgName: Ref.ObjectRef<String>,
        personName: Ref.ObjectRef<String>,
        personJob: Ref.ObjectRef<String>,
        phones: ArrayList<String>,
        emails: ArrayList<String>,
        urls: ArrayList<String>,
        address: Ref.ObjectRef<Address?>,
        node: Any?,
        depth: Int
    ) {
        // A top call at depth 0 visits levels 0 through 5 and nothing deeper.
        if (depth > 5) return
        when (node) {
            is JSONArray -> {
                // Only the first 20 array elements are visited.
                val len = minOf(node.length(), 20)
                for (i in 0 until len) {
                    collectSchemaContacts(
                        orgName,
                        personName,
                        personJob,
                        phones,
                        emails,
                        urls,
                        address,
                        node.opt(i),
                        depth + 1
                    )
                }
            }

            is JSONObject -> {
                // Nodes such as a bare "@graph" wrapper carry no "@type".
                val type = node.opt("@type")?.toString() ?: ""
                // Substring match on the type text, so "LocalBusiness" or "Store" anywhere in it
                // counts. An array-valued @type is matched on its JSON text.
                val isOrg = Regex("(?i)Organization|LocalBusiness|Store|Corporation|Company|ProfessionalService|Restaurant|Hotel").containsMatchIn(type)
                val isPerson = Regex("(?i)Person").containsMatchIn(type)
                if (isOrg && orgName.element.isEmpty()) orgName.element = optStringValue("name", node)
                // The job title is overwritten together with the name, so it always comes from the
                // same person node.
                if (isPerson && personName.element.isEmpty()) { personName.element = optStringValue("name", node); personJob.element = optStringValue("jobTitle", node) }
                if (isOrg || isPerson) {
                    optStringValue("telephone", node).takeIf { it.isNotEmpty() }?.let { phones.add(it) }
                    optStringValue("email", node).removePrefix("mailto:").takeIf { it.contains('@') }?.let { emails.add(it) }
                    optStringValue("url", node).takeIf { it.startsWith("http", true) }?.let { urls.add(it) }
                    (node.opt("address") as? JSONObject)?.let { a ->
                        val street = optStringValue("streetAddress", a)
                        val locality = optStringValue("addressLocality", a)
                        val region = optStringValue("addressRegion", a)
                        val postcode = optStringValue("postalCode", a)
                        var country = optStringValue("addressCountry", a)
                        // Only the two-letter code "IN" is expanded, case-insensitively; other
                        // codes are kept as given.
                        if (country.length == 2 && country.equals("IN", true)) country = "India"
                        address.element = Address(street, locality, region, postcode, country)
                    }
                    (node.opt("contactPoint") as? JSONObject)?.let { cp ->
                        optStringValue("telephone", cp).takeIf { it.isNotEmpty() }?.let { phones.add(it) }
                        optStringValue("email", cp).removePrefix("mailto:").takeIf { it.contains('@') }?.let { emails.add(it) }
                    }
                        // worksFor fills the organization only while no organization name has been
                        // found yet.
                        if (orgName.element.isEmpty()) (node.opt("worksFor") as? JSONObject)?.let { orgName.element = optStringValue("name", it) }
                                        }
                // Nested nodes are searched whatever this node's type, one level deeper each time.
                node.opt("@graph")?.let { collectSchemaContacts(orgName, personName, personJob, phones, emails, urls, address, it, depth + 1) }
                node.opt("mainEntity")?.let { collectSchemaContacts(orgName, personName, personJob, phones, emails, urls, address, it, depth + 1) }
            }
        }
    }
}
