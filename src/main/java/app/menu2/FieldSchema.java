/*
 * Groups fixed tables of field names and model names used to classify record fields: text and name
 * fields, per-model note fields, record models, binary-like types, line fields and message fields.
 * getFieldType reads a field's type from a JSON map of field descriptions and returns an empty
 * string rather than null when nothing is found.
 */
package app.menu2;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public abstract class FieldSchema {
    public static final List<String> TEXT_FIELD_NAMES = kotlin.collections.CollectionsKt.listOf(new String[]{"description", "note", "notes", "x_notes", "x_description", "x_note", "internal_notes", "internal_note", "comment", "remarks", "narration"});

    /**
     * Each pair links a model name to the one field that holds its note text for that model.
     */
    public static final Set NOTE_FIELDS_BY_MODEL = kotlin.collections.SetsKt.setOf(new kotlin.Pair[]{new kotlin.Pair("sale.order", "note"), new kotlin.Pair("purchase.order", "notes"), new kotlin.Pair("account.move", "narration"), new kotlin.Pair("stock.picking", "note_printed"), new kotlin.Pair("sale.order.template", "note")});

    public static final List<String> NAME_FIELDS = kotlin.collections.CollectionsKt.listOf(new String[]{"name", "x_name", "subject", "title", "display_name"});

    public static final Set RECORD_MODELS = kotlin.collections.SetsKt.setOf(new String[]{"sale.order", "purchase.order", "account.move", "account.payment", "stock.picking", "mrp.production", "repair.order", "stock.scrap", "fleet.vehicle", "hr.leave", "hr.leave.allocation", "mrp.unbuild", "stock.valuation.layer", "survey.user_input", "account.analytic.line", "hr.attendance", "lunch.cashmove", "event.registration"});

    public static final Set BINARY_TYPES = kotlin.collections.SetsKt.setOf(new String[]{"binary", "image", "properties", "properties_definition", "reference", "json", "serialized", "many2one_reference"});

    /**
     * A listed name must end the string and stand either at its start or after an underscore:
     * "order_line" and "x_order_line" match, "myorder_line" does not.
     */
    public static final kotlin.text.Regex LINE_FIELD_PATTERN = new kotlin.text.Regex("(^|_)(order_line|invoice_line_ids|line_ids|move_ids_without_package|move_raw_ids|bom_line_ids|expense_line_ids|operations|question_ids|product_line_ids|order_lines|lines|move_line_ids|sale_line_ids)$");

    public static final Set MESSAGE_FIELDS = kotlin.collections.SetsKt.setOf(new String[]{"message_ids", "activity_ids", "message_follower_ids", "website_message_ids", "rating_ids", "attachment_ids", "message_attachment_count"});

    public static final String getFieldType(String field, JSONObject fields) {
        // optJSONObject gives null when the key is absent or not an object; optString gives an
        // empty string when "type" is missing, so the null fallback covers only a missing object.
        JSONObject info = fields.optJSONObject(field);
        String type = info != null ? info.optString("type") : null;
        return type == null ? "" : type;
    }
}
