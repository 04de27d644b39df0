/*
 * Defines a fixed catalog of role profiles and looks them up by role key. Each profile's starter
 * kit mixes create steps (LabeledItems, built with newAction or shared as scheduleCall) and find
 * steps (FindStep, mostly built with createSearchAction). RELEVANT_GROUPS is derived from the
 * finished roles list. SuggestionEngine scores every entry of roles except "custom". Object
 * properties are initialized top to bottom, and each of these reads an earlier one: roles reads
 * scheduleCall and customProfile, and RELEVANT_GROUPS reads roles. So the declarations must keep
 * this order, or a property would read another before it is set.
 */
package app.sorting

import app.shortcut2.DefaultValue
import app.shortcut2.HomeSection
import app.shortcut2.RecordType

/**
 * The catalog of role profiles.
 *
 * Each role is a [RoleProfile]: its own starter list of "create a new record"
 * and "find an existing record" steps, plus its home sections, models, agenda
 * order, strong and weak Odoo groups and the apps it needs.
 */
object RoleCatalog {

    /**
     * One LabeledItems instance is placed in seven starter kits: sales_rep, sales_manager,
     * recruiter, support, project, purchase and owner. Any change to it therefore shows up in all
     * seven. It is the only create step here with a non-empty defaults map; its single entry keys
     * "activity_type_id" to a DefaultValue. Every step built by newAction gets emptyMap() instead,
     * so another preset field needs a LabeledItems built directly, as this one is.
     */
    private val scheduleCall = LabeledItems(listOf("mail.activity"), "Schedule a call",
            mapOf("activity_type_id" to DefaultValue("Call", "Call", false)))

    /** The "custom" profile: only the basics, for the user to build on. */
    val customProfile: RoleProfile = RoleProfile(
        role = "custom",
        label = "Custom",
        description = "Start from the basics and build your own list.",
        starterKit = listOf(
            newAction("New lead", "crm.lead~lead", "crm.lead"),
            newAction("New contact", "res.partner"),
            newAction("New task", "project.task"),
            createSearchAction(RecordType.FIND),
            createSearchAction(RecordType.MY_DAY)),
        pinnedCount = 5)

    /**
     * Holds eleven scored roles followed by customProfile, twelve entries in all, and role keys
     * must stay unique because findRole returns the first match. SuggestionEngine interpolates
     * groupLabels[profile.role] into its texts, and the map has a key for each role except
     * "custom". A new role without a label would print "null" in its reason and question. Ranking
     * sorts by score, then by role key, so list position does not change suggestion order. Every
     * groupsWeak list here also feeds the engine's 60% low-signal test: the 11 distinct weak
     * groups now listed mean 6 granted (0.55) counts as low and 7 (0.64) does not.
     */
    val roles: List<RoleProfile> = listOf(
        // Sales / CRM
        RoleProfile(
            role = "sales_rep",
            label = "Sales representative",
            description = "Leads first, then contacts, quotations and follow-up calls.",
            starterKit = listOf(
                newAction("New lead", "crm.lead~lead", "crm.lead~opportunity", "crm.lead"),
                newAction("New contact", "res.partner"),
                scheduleCall,
                newAction("New opportunity", "crm.lead~opportunity"),
                newAction("New meeting", "calendar.event"),
                createSearchAction(RecordType.FIND,
                        listOf("crm.lead", "res.partner", "sale.order")),
                createSearchAction(RecordType.MY_DAY),
                createSearchAction(RecordType.LEAD_QUEUE),
                createSearchAction(RecordType.PLAN),
                createSearchAction(RecordType.TODAY)),
            pinnedCount = 5,
            homeSections = listOf(HomeSection.QUICK, HomeSection.TODAY,
                    HomeSection.RECENTS, HomeSection.APPS),
            models = listOf("crm.lead", "res.partner", "sale.order", "calendar.event"),
            agendaOrder = listOf("activities", "meetings", "tasks"),
            groupsStrong = listOf("sales_team.group_sale_salesman"),
            appsRequired = listOf("crm", "sale", "sale_management")),
        RoleProfile(
            role = "sales_manager",
            label = "Sales manager",
            description = "Opportunities and quotations of the team, plus contacts and meetings.",
            starterKit = listOf(
                newAction("New opportunity", "crm.lead~opportunity", "crm.lead"),
                newAction("New lead", "crm.lead~lead"),
                newAction("New contact", "res.partner"),
                newAction("New meeting", "calendar.event"),
                scheduleCall,
                createSearchAction(RecordType.FIND,
                        listOf("crm.lead", "sale.order", "res.partner")),
                createSearchAction(RecordType.PLAN),
                createSearchAction(RecordType.MY_DAY),
                createSearchAction(RecordType.LEAD_QUEUE)),
            pinnedCount = 5,
            homeSections = listOf(HomeSection.QUICK, HomeSection.TODAY,
                    HomeSection.APPS, HomeSection.RECENTS),
            models = listOf("crm.lead", "sale.order", "res.partner", "calendar.event"),
            agendaOrder = listOf("meetings", "activities", "tasks"),
            groupsStrong = listOf("sales_team.group_sale_manager"),
            appsRequired = listOf("crm", "sale", "sale_management")),
        // Recruitment / HR
        RoleProfile(
            role = "recruiter",
            label = "Recruiter / HR",
            description = "New applicant first, then find a candidate, schedule an interview" +
                    " and add a contact.",
            starterKit = listOf(
                newAction("New applicant", "hr.applicant"),
                FindStep(RecordType.FIND, label = "Find candidate",
                        findModels = listOf("hr.applicant", "res.partner")),
                newAction("Schedule interview", "calendar.event"),
                newAction("New contact", "res.partner"),
                newAction("New job position", "hr.job"),
                newAction("New employee", "hr.employee"),
                scheduleCall,
                createSearchAction(RecordType.MY_DAY),
                createSearchAction(RecordType.PLAN)),
            pinnedCount = 5,
            homeSections = listOf(HomeSection.QUICK, HomeSection.TODAY,
                    HomeSection.RECENTS, HomeSection.APPS),
            models = listOf("hr.applicant", "res.partner", "hr.employee", "calendar.event"),
            agendaOrder = listOf("meetings", "activities", "tasks"),
            groupsStrong = listOf("hr_recruitment.group_hr_recruitment_user"),
            groupsWeak = listOf("hr.group_hr_user"),
            appsRequired = listOf("hr_recruitment")),
        // Helpdesk / support
        RoleProfile(
            role = "support",
            label = "Support agent",
            description = "Tickets first, then tasks, contacts and call-backs.",
            starterKit = listOf(
                newAction("New ticket", "helpdesk.ticket"),
                newAction("New task", "project.task"),
                newAction("New contact", "res.partner"),
                scheduleCall,
                newAction("Note on a record", "note"),
                createSearchAction(RecordType.FIND,
                        listOf("helpdesk.ticket", "res.partner", "project.task")),
                createSearchAction(RecordType.MY_DAY),
                createSearchAction(RecordType.PLAN)),
            pinnedCount = 5,
            models = listOf("helpdesk.ticket", "res.partner", "project.task"),
            agendaOrder = listOf("activities", "tasks", "meetings"),
            groupsStrong = listOf("helpdesk.group_helpdesk_user"),
            appsRequired = listOf("helpdesk")),
        // Project / tasks
        RoleProfile(
            role = "project",
            label = "Project / task manager",
            description = "Tasks and projects, timesheets, meetings.",
            starterKit = listOf(
                newAction("New task", "project.task"),
                newAction("New project", "project.project"),
                newAction("New timesheet", "account.analytic.line"),
                newAction("New meeting", "calendar.event"),
                scheduleCall,
                newAction("Note on a record", "note"),
                createSearchAction(RecordType.FIND,
                        listOf("project.task", "project.project", "res.partner")),
                createSearchAction(RecordType.PLAN),
                createSearchAction(RecordType.MY_DAY)),
            pinnedCount = 5,
            homeSections = listOf(HomeSection.QUICK, HomeSection.TODAY,
                    HomeSection.APPS, HomeSection.RECENTS),
            models = listOf("project.task", "project.project", "res.partner"),
            agendaOrder = listOf("tasks", "activities", "meetings"),
            groupsStrong = listOf("project.group_project_manager"),
            groupsWeak = listOf("project.group_project_user"),
            appsRequired = listOf("project")),
        // Accounting / finance
        RoleProfile(
            role = "accountant",
            label = "Accountant / finance",
            description = "Invoices, vendor bills and payments; contacts and expense reports.",
            starterKit = listOf(
                newAction("New customer invoice", "account.move~out_invoice"),
                newAction("New vendor bill", "account.move~in_invoice"),
                newAction("New payment", "account.payment~inbound", "account.payment"),
                newAction("New contact", "res.partner"),
                newAction("New expense", "hr.expense.sheet", "hr.expense"),
                newAction("New journal entry", "account.move~entry"),
                createSearchAction(RecordType.FIND,
                        listOf("account.move", "res.partner", "sale.order", "purchase.order")),
                createSearchAction(RecordType.MY_DAY),
                createSearchAction(RecordType.PLAN)),
            pinnedCount = 5,
            models = listOf("account.move", "res.partner", "sale.order", "purchase.order"),
            agendaOrder = listOf("activities", "tasks", "meetings"),
            groupsStrong = listOf("account.group_account_invoice", "account.group_account_user"),
            groupsWeak = listOf("account.group_account_manager"),
            appsRequired = listOf("account")),
        // Purchasing
        RoleProfile(
            role = "purchase",
            label = "Purchase",
            description = "Requests for quotation, vendors, products and vendor bills.",
            starterKit = listOf(
                newAction("New request for quotation", "purchase.order"),
                newAction("New vendor", "res.partner"),
                newAction("New product", "product.template"),
                newAction("New vendor bill", "account.move~in_invoice"),
                scheduleCall,
                createSearchAction(RecordType.FIND,
                        listOf("purchase.order", "res.partner", "product.product")),
                createSearchAction(RecordType.MY_DAY),
                createSearchAction(RecordType.PLAN)),
            pinnedCount = 5,
            models = listOf("purchase.order", "res.partner", "product.product", "account.move"),
            agendaOrder = listOf("activities", "tasks", "meetings"),
            groupsWeak = listOf("purchase.group_purchase_user"),
            appsRequired = listOf("purchase")),
        // Inventory / warehouse
        RoleProfile(
            role = "warehouse",
            label = "Warehouse / inventory",
            description = "Transfers, products, manufacturing and scrap.",
            starterKit = listOf(
                newAction("New receipt", "stock.picking~incoming", "stock.picking"),
                newAction("New delivery", "stock.picking~outgoing"),
                newAction("New product", "product.template"),
                newAction("New manufacturing order", "mrp.production"),
                newAction("New scrap", "stock.scrap"),
                newAction("Note on a record", "note"),
                createSearchAction(RecordType.FIND,
                        listOf("stock.picking", "product.product", "mrp.production")),
                createSearchAction(RecordType.MY_DAY),
                createSearchAction(RecordType.PLAN)),
            pinnedCount = 5,
            models = listOf("stock.picking", "product.product", "mrp.production", "res.partner"),
            agendaOrder = listOf("tasks", "activities", "meetings"),
            groupsWeak = listOf("stock.group_stock_user", "mrp.group_mrp_user"),
            appsRequired = listOf("stock", "mrp")),
        // Marketing / events / surveys
        RoleProfile(
            role = "marketing",
            label = "Marketing / events",
            description = "Mailings, events and surveys, with leads and contacts.",
            starterKit = listOf(
                newAction("New mailing", "mailing.mailing"),
                newAction("New event", "event.event"),
                newAction("New survey", "survey.survey"),
                newAction("New lead", "crm.lead~lead", "crm.lead"),
                newAction("New contact", "res.partner"),
                newAction("New campaign", "utm.campaign"),
                newAction("New meeting", "calendar.event"),
                createSearchAction(RecordType.FIND,
                        listOf("res.partner", "crm.lead", "event.event")),
                createSearchAction(RecordType.PLAN),
                createSearchAction(RecordType.MY_DAY)),
            pinnedCount = 5,
            models = listOf("res.partner", "crm.lead", "event.event"),
            agendaOrder = listOf("meetings", "activities", "tasks"),
            groupsWeak = listOf("mass_mailing.group_mass_mailing_user",
                    "event.group_event_user", "survey.group_survey_user"),
            appsRequired = listOf("mass_mailing", "event", "survey")),
        // Maintenance / field service
        RoleProfile(
            role = "field_service",
            label = "Field service / maintenance",
            description = "Maintenance and repair requests, tasks, vehicle services and notes" +
                    " from the field.",
            starterKit = listOf(
                newAction("New maintenance request", "maintenance.request"),
                newAction("New repair order", "repair.order"),
                newAction("New task", "project.task"),
                newAction("New vehicle service", "fleet.vehicle.log.services"),
                newAction("Note on a record", "note"),
                newAction("New meeting", "calendar.event"),
                createSearchAction(RecordType.FIND,
                        listOf("maintenance.request", "maintenance.equipment", "repair.order")),
                createSearchAction(RecordType.MY_DAY),
                createSearchAction(RecordType.PLAN)),
            pinnedCount = 5,
            models = listOf("maintenance.request", "maintenance.equipment", "repair.order", "project.task"),
            agendaOrder = listOf("tasks", "activities", "meetings"),
            groupsWeak = listOf("maintenance.group_equipment_manager", "fleet.fleet_group_user"),
            appsRequired = listOf("maintenance", "repair", "fleet")),
        // Owner: a bit of everything
        RoleProfile(
            role = "owner",
            label = "Owner / CEO",
            description = "A bit of everything: the most used record types of every app you have.",
            starterKit = listOf(
                newAction("New lead", "crm.lead~lead", "crm.lead~opportunity", "crm.lead"),
                newAction("New contact", "res.partner"),
                newAction("New task", "project.task"),
                newAction("New meeting", "calendar.event"),
                newAction("New applicant", "hr.applicant"),
                newAction("New vendor bill", "account.move~in_invoice"),
                newAction("New request for quotation", "purchase.order"),
                newAction("New expense", "hr.expense"),
                scheduleCall,
                newAction("Note on a record", "note"),
                createSearchAction(RecordType.FIND,
                        listOf("res.partner", "crm.lead", "sale.order", "account.move")),
                createSearchAction(RecordType.MY_DAY),
                createSearchAction(RecordType.PLAN),
                createSearchAction(RecordType.LEAD_QUEUE)),
            pinnedCount = 6,
            models = listOf("res.partner", "crm.lead", "sale.order", "account.move", "project.task"),
            agendaOrder = listOf("meetings", "activities", "tasks"),
            groupsStrong = listOf("base.group_system"),
            appsRequired = emptyList()),
        // Custom: only the basics
        customProfile
    )

    /** Every strong and weak group named by a role, without duplicates. */
    val RELEVANT_GROUPS: List<String> =
            roles.flatMap { it.groupsStrong + it.groupsWeak }.distinct()

    /**
     * A linear scan comparing the key with exact, case-sensitive equality. Any key absent from
     * roles, the empty string included, gives null. "custom" resolves to customProfile because
     * that profile is the last element of roles.
     */
    fun findRole(role: String): RoleProfile? = roles.firstOrNull { it.role == role }

    // ---- helpers to write profiles less verbosely ----

    fun newAction(label: String, vararg techno: String): LabeledItems =
            LabeledItems(techno.toList(), label, emptyMap())

    /**
     * Passes null as FindStep's second constructor argument, and the models list defaults to
     * empty. Every MY_DAY, PLAN, LEAD_QUEUE and TODAY step, and the custom profile's FIND step,
     * carry no models. The other FIND steps pass three or four model names. The recruiter's "Find
     * candidate" step skips this helper and calls FindStep directly with a label and findModels.
     */
    fun createSearchAction(type: RecordType, models: List<String> = emptyList()):
            FindStep = FindStep(type, null, models)
}
