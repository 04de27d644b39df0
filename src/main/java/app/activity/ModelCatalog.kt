package app.activity

import app.capture.model.ApiException
import app.capture.model.ModelInfo
import app.domain2.ApiClient
import app.domain2.FormDefinitionException
import app.domain2.FormParseError
import app.domain2.FormRuleError
import app.domain2.FormParseSuccess
import app.domain2.parseForm

/**
 * Loads the form definition of a record type through an [ApiClient]
 * supplied by the caller.
 */
object ModelCatalog {

    /**
     * Returns [FormParseSuccess] with the client and the loaded form, or a
     * [FormRuleError] carrying a message and an error code. Record
     * types without an enabled Odoo model get the `SIMPLE` result.
     */
    fun loadRecord(
        apiProvider: () -> ApiClient,
        type: ModelInfo,
        adminDefaults: Map<String, String>,
    ): FormParseError {
        val odooModel = type.model
        // Disabled types and types without an Odoo model return SIMPLE before the client is
        // created, so apiProvider is never called for them.
        if (!type.enabled || odooModel == null) {
            return FormRuleError("This record type uses the simple form.", "SIMPLE")
        }
        return try {
            // The client is created inside the try, so exceptions thrown while creating it become
            // error results too.
            val client: ApiClient = apiProvider()
            // The form view and its fields, parsed into the form definition.
            val bundle = client.viewBundle(odooModel)
            val result = parseForm(bundle.arch, bundle.fields, bundle.rights)
            FormParseSuccess(client, result)
        } catch (e: ApiException) {
            // ACCESS_DENIED gets a message naming the lowercased type label; the code stays in
            // brackets either way.
            val msg = if (e.normalizedCode() == "ACCESS_DENIED") {
                "Your Odoo user has no access to ${type.label.lowercase()} records. " +
                    "Ask your Odoo administrator. [${e.code}]"
            } else {
                "${e.message} [${e.code}]"
            }
            FormRuleError(msg, e.code)
        } catch (e: FormDefinitionException) {
            val msg = "${e.message} [ARCH]"
            FormRuleError(msg, "ARCH")
        } catch (e: RuntimeException) {
            // Any other RuntimeException becomes INTERNAL, with its class name and a placeholder
            // when the message is null.
            val msg = "${e.javaClass.simpleName}: ${e.message ?: "unexpected error"} [INTERNAL]"
            FormRuleError(msg, "INTERNAL")
        }
    }
}
