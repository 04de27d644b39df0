/*
 * Central lookup tables for turning a model name into display details and for deciding which
 * models stay out of view. findApp resolves a model, with an optional discriminator value, to a
 * ContactType by trying the combined "model~value" table before the per-model table, and returns
 * null when neither has an entry. isHiddenModel runs a fixed sequence of name checks and reports a
 * model as hidden at the first one that matches. The other lists supply per-module icon and colour
 * pairs and the allowed icon and colour names, all read-only and shared through the singleton.
 */
package app.menu2

/**
 * As a Kotlin object, Config is created once on first access, so every map and list below is built
 * a single time and shared by all callers; nothing in Config reads typeFieldByModel.
 */
object Config {
  /** Discriminator field per model. */
  val typeFieldByModel = mapOf(
    "account.move" to "move_type",
    "crm.lead" to "type",
    "stock.picking" to "picking_type_code",
    "account.payment" to "payment_type",
    "hr.leave.allocation" to "holiday_type",
    "product.template" to "detailed_type",
    "res.partner" to "company_type",
  )
  /** Display info per model; specific `model~type` entries in [appByModelType] take precedence. */
  val appByModel = mapOf(
    "crm.lead" to ContactType("Lead", "bolt", "Purple", "lead"),
    "res.partner" to ContactType("Contact", "person", "Blue", "contact"),
    "hr.applicant" to ContactType("Applicant", "person", "Teal", "applicant"),
    "helpdesk.ticket" to ContactType("Ticket", "chat", "Red", "ticket"),
    "project.task" to ContactType("Task", "check", "Green", "task"),
    "calendar.event" to ContactType("Meeting", "calendar", "Orange", "meeting"),
    "project.project" to ContactType("Project", "list", "Green", null),
    "sale.order" to ContactType("Quotation", "file", "Purple", null),
    "purchase.order" to ContactType("Request for quotation", "tray", "Orange", null),
    "hr.expense" to ContactType("Expense", "file", "Teal", null),
    "hr.expense.sheet" to ContactType("Expense report", "file", "Teal", null),
    "hr.leave" to ContactType("Time off", "sun", "Orange", null),
    "hr.leave.allocation" to ContactType("Time off allocation", "sun", "Gray", null),
    "account.analytic.line" to ContactType("Timesheet", "clock", "Green", null),
    "stock.picking" to ContactType("Transfer", "tray", "Blue", null),
    "product.template" to ContactType("Product", "grid", "Indigo", null),
    "product.product" to ContactType("Product variant", "grid", "Indigo", null),
    "account.payment" to ContactType("Payment", "cloud", "Green", null),
    "event.event" to ContactType("Event", "calendar", "Indigo", null),
    "survey.survey" to ContactType("Survey", "list", "Teal", null),
    "mailing.mailing" to ContactType("Mass mailing", "share", "Red", null),
    "mailing.contact" to ContactType("Mailing contact", "person", "Red", null),
    "repair.order" to ContactType("Repair order", "gear", "Orange", null),
    "maintenance.request" to ContactType("Maintenance request", "gear", "Orange", null),
    "maintenance.equipment" to ContactType("Equipment", "gear", "Gray", null),
    "fleet.vehicle" to ContactType("Vehicle", "mirror", "Blue", null),
    "fleet.vehicle.log.services" to ContactType("Vehicle service", "gear", "Blue", null),
    "fleet.vehicle.log.contract" to ContactType("Vehicle contract", "file", "Blue", null),
    "mrp.production" to ContactType("Manufacturing order", "gear", "Indigo", null),
    "mrp.bom" to ContactType("Bill of materials", "list", "Indigo", null),
    "hr.employee" to ContactType("Employee", "person", "Teal", null),
    "hr.job" to ContactType("Job position", "list", "Teal", null),
    "hr.department" to ContactType("Department", "grid", "Teal", null),
    "hr.attendance" to ContactType("Attendance", "clock", "Teal", null),
    "lunch.order" to ContactType("Lunch order", "tray", "Orange", null),
    "crm.team" to ContactType("Sales team", "person", "Gray", null),
    "product.category" to ContactType("Product category", "grid", "Gray", null),
    "stock.warehouse" to ContactType("Warehouse", "tray", "Gray", null),
    "stock.lot" to ContactType("Lot / serial number", "list", "Gray", null),
    "stock.scrap" to ContactType("Scrap", "trash", "Gray", null),
    "stock.quant" to ContactType("Inventory count", "list", "Blue", null),
    "utm.campaign" to ContactType("Campaign", "share", "Gray", null),
    "res.partner.category" to ContactType("Contact tag", "link", "Gray", null),
    "crm.tag" to ContactType("Lead tag", "link", "Gray", null),
    "mail.activity" to ContactType("Activity", "clock", "Orange", "activity"),
    "note.note" to ContactType("Note", "edit", "Orange", null),
  )
  /**
   * Keys join a model name and a discriminator value with "~", the same form findApp builds. Only
   * crm.lead, account.move, stock.picking, account.payment and res.partner have entries here, so
   * hr.leave.allocation and product.template always fall back to appByModel. account.move has no
   * plain entry, so findApp("account.move", null) or an unlisted value returns null, while
   * "in_invoice" gives Vendor bill.
   */
  val appByModelType = mapOf(
    "crm.lead~lead" to ContactType("Lead", "bolt", "Purple", "lead"),
    "crm.lead~opportunity" to ContactType("Opportunity", "bolt", "Purple", "lead"),
    "account.move~out_invoice" to ContactType("Customer invoice", "file", "Green", null),
    "account.move~in_invoice" to ContactType("Vendor bill", "file", "Orange", null),
    "account.move~out_refund" to ContactType("Credit note", "file", "Red", null),
    "account.move~in_refund" to ContactType("Vendor refund", "file", "Red", null),
    "account.move~entry" to ContactType("Journal entry", "list", "Gray", null),
    "account.move~out_receipt" to ContactType("Sales receipt", "file", "Green", null),
    "account.move~in_receipt" to ContactType("Purchase receipt", "file", "Orange", null),
    "stock.picking~incoming" to ContactType("Receipt", "tray", "Blue", null),
    "stock.picking~outgoing" to ContactType("Delivery", "tray", "Blue", null),
    "stock.picking~internal" to ContactType("Internal transfer", "tray", "Blue", null),
    "account.payment~inbound" to ContactType("Customer payment", "cloud", "Green", null),
    "account.payment~outbound" to ContactType("Vendor payment", "cloud", "Orange", null),
    "res.partner~company" to ContactType("Company contact", "person", "Blue", "contact"),
    "res.partner~person" to ContactType("Contact", "person", "Blue", "contact"),
  )
  /** Icon and colour per app module. */
  val iconColours = mapOf(
    "crm" to Pair("bolt", "Purple"),
    "sale" to Pair("file", "Purple"),
    "sale_management" to Pair("file", "Purple"),
    "purchase" to Pair("tray", "Orange"),
    "stock" to Pair("tray", "Blue"),
    "account" to Pair("file", "Green"),
    "project" to Pair("check", "Green"),
    "hr" to Pair("person", "Teal"),
    "hr_recruitment" to Pair("person", "Teal"),
    "hr_expense" to Pair("file", "Teal"),
    "hr_holidays" to Pair("sun", "Orange"),
    "hr_timesheet" to Pair("clock", "Green"),
    "calendar" to Pair("calendar", "Orange"),
    "event" to Pair("calendar", "Indigo"),
    "mass_mailing" to Pair("share", "Red"),
    "survey" to Pair("list", "Teal"),
    "maintenance" to Pair("gear", "Orange"),
    "repair" to Pair("gear", "Orange"),
    "fleet" to Pair("mirror", "Blue"),
    "mrp" to Pair("gear", "Indigo"),
    "helpdesk" to Pair("chat", "Red"),
    "contacts" to Pair("person", "Blue"),
    "mail" to Pair("chat", "Gray"),
    "lunch" to Pair("tray", "Orange"),
  )
  /**
   * The list names "tray" twice; distinct() keeps the first occurrence, leaving 25 names in listed
   * order.
   */
  val iconNames = listOf(
    "plus", "bolt", "person", "chat", "check", "calendar", "clock", "file",
    "tray", "grid", "list", "search", "sun", "gear", "mirror", "share",
    "cloud", "edit", "phone", "link", "book", "scan", "plan", "sparkle", "wand", "tray",
  ).distinct()
  /**
   * Every colour used in appByModel, appByModelType and iconColours is one of these eight.
   */
  val colourNames = listOf("Purple", "Blue", "Green", "Orange", "Red", "Gray", "Teal", "Indigo")
  /** Entries ending in "." match by prefix; others match the model itself or its sub-models. */
  val hiddenModelPrefixes = listOf(
    "ir.", "base.", "bus.", "auth.", "res.users", "res.groups", "res.config", "res.company",
    "res.lang", "res.currency", "res.country", "res.bank", "mail.message", "mail.activity",
    "mail.mail", "mail.template", "mail.alias", "mail.channel", "discuss.", "website.", "digest.",
    "web_editor.", "web.", "payment.", "iap.", "sms.", "uom.", "decimal.", "account.account",
    "account.journal", "account.tax", "account.fiscal", "account.chart", "account.move.line",
    "account.reconcile", "base_import.", "report.", "wizard.", "mail.wizard", "portal.", "snailmail.",
    "format.address", "privacy.", "change.password", "res.partner.bank", "res.partner.industry",
    "res.partner.title",
  )

  /**
   * A non-null type is tried first as "model~type"; if that key is absent, or type is null, the
   * plain model entry is used. For example ("crm.lead", "opportunity") gives Opportunity,
   * ("crm.lead", "other") falls back to Lead, and ("hr.leave.allocation", anything) gives Time off
   * allocation.
   */
  fun findApp(model: String, type: String?): ContactType? =
    type?.let { appByModelType["$model~$it"] } ?: appByModel[model]

  /**
   * Checks stop at the first hit; a model that passes all of them counts as visible even if
   * appByModel has no entry for it.
   */
  fun isHiddenModel(model: String): Boolean {
    // Empty or whitespace-only names are treated as hidden rather than looked up.
    if (model.isBlank()) return true
    // An entry ending in "." matches its bare name or any name starting with it, so "ir." hides
    // "ir" and "ir.model". Other entries match the exact name or names continuing after a dot:
    // "account.move.line" hides "account.move.line.x" but not "account.move", and
    // "res.partner.bank" leaves "res.partner" visible.
    if (hiddenModelPrefixes.any { p ->
        model == p.trimEnd('.') || (p.endsWith(".") && model.startsWith(p)) || (!p.endsWith(".") && model.startsWith(p + "."))
      }
    ) return true
    // Wizard models are caught whether "wizard" is the last segment or a middle one; a leading
    // "wizard." is already covered by the prefix list.
    if (model.endsWith(".wizard") || model.contains(".wizard.")) return true
    // Settings and report models are hidden by suffix, and ".report." catches report names with
    // further segments; names starting with "report." were matched above.
    if (model.endsWith(".config.settings") || model.endsWith(".report") || model.contains(".report.")) return true
    // Only a last segment of import or setup hides the model, so a name such as "x.import.line"
    // passes.
    if (model.endsWith(".import") || model.endsWith(".setup")) return true
    return false
  }
}
