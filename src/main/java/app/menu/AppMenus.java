/*
 * Builds a fixed in-memory catalogue of app entries and shortcut records, and indexes both by key
 * when the class is loaded. Seven builder methods return AppEntry2 slices, each app carrying a
 * category key that matches one of categories. Six more builders return MenuRecord slices, and
 * each record's second argument names one of those app keys. The fields apps and shortcuts splice
 * the slices together in a fixed order. A static block then walks those two combined lists to fill
 * appsByKey and shortcutsByKey, so both lookups exist before any caller touches the class and
 * iterate in the combined-list order.
 */
package app.menu;

import common.Capacity;
import common.CollectionSizes;
import common.CollectionUtils;
import kotlin.collections.EmptyList;
import common.ListUtils;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import util.SingletonLists;

/**
 * Static catalogue of Odoo apps and shortcut entries, grouped by category,
 * with lookups by key.
 */
public abstract class AppMenus {

    /**
     * Category table as key/label pairs. The keys are the exact strings that AppEntry2 takes in
     * its third argument and MenuRecord in its fourth. Renaming a key here therefore means editing
     * every entry that uses it, because nothing in this file checks that an entry's category
     * appears in this list. Declaration order puts 'sales' first and 'custom' last.
     */
    public static final List<AliasPair> categories = ListUtils.listOf(
            new AliasPair("sales", "Sales"),
            new AliasPair("finance", "Finance"),
            new AliasPair("supply", "Inventory & Manufacturing"),
            new AliasPair("services", "Services"),
            new AliasPair("hr", "Human Resources"),
            new AliasPair("website", "Websites"),
            new AliasPair("marketing", "Marketing"),
            new AliasPair("productivity", "Productivity"),
            new AliasPair("admin", "Customization & Administration"),
            new AliasPair("detected", "Other apps on your Odoo"),
            new AliasPair("custom", "My shortcuts")
    );

    /**
     * Despite the field name, these strings are app keys (the first AppEntry2 argument), not the
     * technical module names in the fifth argument. 'sales' refers to the entry whose module is
     * 'sale_management', 'invoicing' to 'account', 'inventory' to 'stock', 'discuss' to 'mail' and
     * 'employees' to 'hr'. Each of the twelve values is a key present in apps, so looking them up
     * in appsByKey finds an entry.
     */
    public static final List<String> coreModules = ListUtils.listOf("crm", "sales", "invoicing",
            "purchase", "inventory", "project", "helpdesk", "contacts", "calendar", "discuss",
            "employees", "website");

    /**
     * First slice of the app catalogue. Despite its name, its twelve entries span three
     * categories: six 'sales' (crm through members), four 'finance' (invoicing, expenses,
     * documents, sign) and two 'supply' (purchase, inventory). Category comes from each entry's
     * third argument, not from which builder holds it. Each call allocates new objects; the shared
     * instances are the ones captured once in apps.
     */
    private static List<AppEntry2> salesApps() {
        // Each AppEntry2 is positional: key, display name, category key, a short token such as
        // 'lead' or 'app-sales', module name, a list of further identifiers in module-name style
        // (sales adds 'sale'), a list of dotted menu identifiers, a list of alternative names, a
        // SocialLink, a list of lowercase terms (some written as escaped non-Latin text), and
        // 'community' or 'enterprise'. In the whole catalogue only invoicing fills the
        // alternative-name slot, with 'Accounting'. Empty slots reuse Kotlin's shared
        // EmptyList.INSTANCE.
        return ListUtils.listOf(
                new AppEntry2("crm", "CRM", "sales", "lead", "crm", EmptyList.INSTANCE,
                        SingletonLists.singletonListOf("crm.crm_menu_root"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 29, "crm.crm_lead_action_pipeline", null, null),
                        ListUtils.listOf("pipeline", "leads", "lead", "opportunities", "prospects", "enquiry", "inquiry", "\u0938\u0940\u0906\u0930\u090f\u092e", "\u0932\u0940\u0921", "\u092a\u0942\u091b\u0924\u093e\u091b", "\u0ab8\u0ac0\u0a86\u0ab0\u0a8f\u0aae", "\u0ab2\u0ac0\u0aa1", "\u0aaa\u0ac2\u0a9b\u0aaa\u0ab0\u0a9b"), "community"),
                new AppEntry2("sales", "Sales", "sales", "app-sales", "sale_management",
                        SingletonLists.singletonListOf("sale"),
                        SingletonLists.singletonListOf("sale.sale_menu_root"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 29, "sale.action_quotations_with_onboarding", null, null),
                        ListUtils.listOf("sale", "quotations", "quotation", "quote", "sales orders", "vechan", "bikri", "\u092c\u093f\u0915\u094d\u0930\u0940", "\u0915\u094b\u091f\u0947\u0936\u0928", "\u0ab5\u0ac7\u0a9a\u0abe\u0aa3", "\u0a95\u0acd\u0ab5\u0acb\u0a9f\u0ac7\u0ab6\u0aa8"), "community"),
                new AppEntry2("subscriptions", "Subscriptions", "sales", "app-subscriptions",
                        "sale_subscription", EmptyList.INSTANCE,
                        SingletonLists.singletonListOf("sale_subscription.menu_sale_subscription_root"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 29, "sale_subscription.sale_subscription_action", null, null),
                        ListUtils.listOf("subscription", "recurring", "renewals", "mrr", "\u0938\u0926\u0938\u094d\u092f\u0924\u093e", "\u0ab2\u0ab5\u0abe\u0a9c\u0aae"), "enterprise"),
                new AppEntry2("rental", "Rental", "sales", "app-rental", "sale_renting",
                        EmptyList.INSTANCE,
                        SingletonLists.singletonListOf("sale_renting.rental_menu_root"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 29, "sale_renting.rental_order_action", null, null),
                        ListUtils.listOf("rent", "rentals", "lease", "kiraya", "\u0915\u093f\u0930\u093e\u092f\u093e", "\u0aad\u0abe\u0aa1\u0ac1\u0a82"), "enterprise"),
                new AppEntry2("pos", "Point of Sale", "sales", "app-pos", "point_of_sale",
                        SingletonLists.singletonListOf("pos_restaurant"),
                        SingletonLists.singletonListOf("point_of_sale.menu_point_root"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 29, "point_of_sale.action_pos_config_kanban", null, null),
                        ListUtils.listOf("pos", "shop", "counter", "cash register", "retail", "dukan", "\u092c\u093f\u0915\u094d\u0930\u0940 \u0915\u0947\u0902\u0926\u094d\u0930", "\u0926\u0941\u0915\u093e\u0928", "\u0ab5\u0ac7\u0a9a\u0abe\u0aa3 \u0a95\u0ac7\u0aa8\u0acd\u0aa6\u0acd\u0ab0", "\u0aa6\u0ac1\u0a95\u0abe\u0aa8"), "community"),
                new AppEntry2("members", "Members", "sales", "app-members", "membership",
                        EmptyList.INSTANCE,
                        SingletonLists.singletonListOf("membership.menu_association"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 29, "membership.action_membership_members", null, null),
                        ListUtils.listOf("membership", "association", "member", "\u0938\u0926\u0938\u094d\u092f", "\u0ab8\u0aad\u0acd\u0aaf"), "community"),
                new AppEntry2("invoicing", "Invoicing", "finance", "app-invoicing", "account",
                        ListUtils.listOf("account_accountant", "accountant"),
                        ListUtils.listOf("account.menu_finance", "account_accountant.menu_accounting"),
                        SingletonLists.singletonListOf("Accounting"),
                        new SocialLink(null, 29, "account.action_move_out_invoice_type", null, null),
                        ListUtils.listOf("accounting", "invoices", "invoice", "bill", "bills", "finance", "accounts", "hisab", "\u091a\u093e\u0932\u093e\u0928", "\u0932\u0947\u0916\u093e", "\u0939\u093f\u0938\u093e\u092c", "\u092c\u093f\u0932", "\u0a87\u0aa8\u0acd\u0ab5\u0ac9\u0a87\u0ab8", "\u0ab9\u0abf\u0ab8\u0abe\u0aac", "\u0a8f\u0a95\u0abe\u0a89\u0aa8\u0acd\u0a9f\u0abf\u0a82\u0a97", "\u0aac\u0abf\u0ab2"), "community"),
                new AppEntry2("expenses", "Expenses", "finance", "app-expenses", "hr_expense",
                        EmptyList.INSTANCE,
                        SingletonLists.singletonListOf("hr_expense.menu_hr_expense_root"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 29, "hr_expense.hr_expense_actions_my_all", null, null),
                        ListUtils.listOf("expense", "reimbursement", "claims", "kharcha", "\u0916\u0930\u094d\u091a", "\u0935\u094d\u092f\u092f", "\u0a96\u0ab0\u0acd\u0a9a"), "community"),
                new AppEntry2("documents", "Documents", "finance", "app-documents", "documents",
                        EmptyList.INSTANCE,
                        SingletonLists.singletonListOf("documents.menu_root"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 29, "documents.document_action", null, null),
                        ListUtils.listOf("files", "dms", "scans", "dastavej", "\u0926\u0938\u094d\u0924\u093e\u0935\u0947\u091c\u093c", "\u0aa6\u0ab8\u0acd\u0aa4\u0abe\u0ab5\u0ac7\u0a9c"), "enterprise"),
                new AppEntry2("sign", "Sign", "finance", "app-sign", "sign",
                        EmptyList.INSTANCE,
                        SingletonLists.singletonListOf("sign.menu_document"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 29, "sign.sign_template_action", null, null),
                        ListUtils.listOf("esign", "signature", "signatures", "hastakshar", "\u0939\u0938\u094d\u0924\u093e\u0915\u094d\u0937\u0930", "\u0ab8\u0ab9\u0ac0"), "enterprise"),
                new AppEntry2("purchase", "Purchase", "supply", "app-purchase", "purchase",
                        EmptyList.INSTANCE,
                        SingletonLists.singletonListOf("purchase.menu_purchase_root"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 29, "purchase.purchase_rfq", null, null),
                        ListUtils.listOf("purchases", "buy", "rfq", "purchase orders", "vendors", "procurement", "kharid", "\u0916\u0930\u0940\u0926", "\u0916\u0930\u0940\u0926\u093e\u0930\u0940", "\u0a96\u0ab0\u0ac0\u0aa6\u0ac0"), "community"),
                new AppEntry2("inventory", "Inventory", "supply", "app-inventory", "stock",
                        EmptyList.INSTANCE,
                        SingletonLists.singletonListOf("stock.menu_stock_root"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 29, "stock.stock_picking_type_action", null, null),
                        ListUtils.listOf("stock", "warehouse", "transfers", "deliveries", "receipts", "godown", "maal", "\u0938\u094d\u091f\u0949\u0915", "\u0917\u094b\u0926\u093e\u092e", "\u092e\u093e\u0932", "\u0ab8\u0acd\u0a9f\u0acb\u0a95", "\u0a97\u0acb\u0aa1\u0abe\u0a89\u0aa8", "\u0aae\u0abe\u0ab2"), "community")
        );
    }

    /**
     * Second slice: seven entries, all filed under 'supply'. Three of them (shopfloor, quality,
     * repairs) give two menu identifiers instead of one. Quality also lists 'quality' as a further
     * identifier alongside its 'quality_control' module. Any change here shifts positions in apps
     * right after the salesApps entries.
     */
    private static List<AppEntry2> supplyApps() {
        // Most entries here pass a SocialLink shaped (null, 29, dotted action id, null, null).
        // Shopfloor instead uses (null, 27, null, '/web', null), which carries a path in the
        // fourth slot and no action id. Throughout this file the second SocialLink argument
        // changes together with which other slots are non-null, so a new entry should copy the
        // full shape of an existing one with the same number rather than mixing slots.
        return ListUtils.listOf(
                new AppEntry2("barcode", "Barcode", "supply", "app-barcode", "stock_barcode",
                        EmptyList.INSTANCE,
                        SingletonLists.singletonListOf("stock_barcode.stock_barcode_menu"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 29, "stock_barcode.stock_barcode_action_main_menu", null, null),
                        ListUtils.listOf("scanner", "scan", "\u092c\u093e\u0930\u0915\u094b\u0921", "\u0aac\u0abe\u0ab0\u0a95\u0acb\u0aa1"), "enterprise"),
                new AppEntry2("manufacturing", "Manufacturing", "supply", "app-mrp", "mrp",
                        EmptyList.INSTANCE,
                        SingletonLists.singletonListOf("mrp.menu_mrp_root"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 29, "mrp.mrp_production_action", null, null),
                        ListUtils.listOf("mrp", "production", "bom", "bill of materials", "work orders", "utpadan", "\u0909\u0924\u094d\u092a\u093e\u0926\u0928", "\u0928\u093f\u0930\u094d\u092e\u093e\u0923", "\u0a89\u0aa4\u0acd\u0aaa\u0abe\u0aa6\u0aa8"), "community"),
                new AppEntry2("shopfloor", "Shop Floor", "supply", "app-shopfloor", "mrp_workorder",
                        EmptyList.INSTANCE,
                        ListUtils.listOf("mrp_workorder.menu_mrp_workorder_root", "mrp_workorder.menu_shop_floor"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 27, null, "/web", null),
                        ListUtils.listOf("operators", "workcenter tablet", "\u0936\u0949\u092a \u092b\u094d\u0932\u094b\u0930", "\u0ab6\u0acb\u0aaa \u0aab\u0acd\u0ab2\u0acb\u0ab0"), "enterprise"),
                new AppEntry2("quality", "Quality", "supply", "app-quality", "quality_control",
                        SingletonLists.singletonListOf("quality"),
                        ListUtils.listOf("quality_control.menu_quality_root", "quality.menu_quality_root"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 29, "quality_control.quality_check_action_main", null, null),
                        ListUtils.listOf("quality control", "qc", "inspection", "gunvatta", "\u0917\u0941\u0923\u0935\u0924\u094d\u0924\u093e", "\u0a97\u0ac1\u0aa3\u0ab5\u0aa4\u0acd\u0aa4\u0abe"), "enterprise"),
                new AppEntry2("plm", "PLM", "supply", "app-plm", "mrp_plm",
                        EmptyList.INSTANCE,
                        SingletonLists.singletonListOf("mrp_plm.menu_mrp_plm_root"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 29, "mrp_plm.mrp_eco_action_main", null, null),
                        ListUtils.listOf("product lifecycle", "eco", "engineering change", "\u0909\u0924\u094d\u092a\u093e\u0926 \u091c\u0940\u0935\u0928\u091a\u0915\u094d\u0930", "\u0a89\u0aa4\u0acd\u0aaa\u0abe\u0aa6\u0aa8 \u0a9c\u0ac0\u0ab5\u0aa8\u0a9a\u0a95\u0acd\u0ab0"), "enterprise"),
                new AppEntry2("maintenance", "Maintenance", "supply", "app-maintenance", "maintenance",
                        EmptyList.INSTANCE,
                        SingletonLists.singletonListOf("maintenance.menu_maintenance_title"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 29, "maintenance.hr_equipment_request_action", null, null),
                        ListUtils.listOf("equipment", "breakdown", "preventive", "\u0930\u0916\u0930\u0916\u093e\u0935", "\u0a9c\u0abe\u0ab3\u0ab5\u0aa3\u0ac0"), "community"),
                new AppEntry2("repairs", "Repairs", "supply", "app-repairs", "repair",
                        EmptyList.INSTANCE,
                        ListUtils.listOf("repair.repair_menu", "repair.menu_repair_order"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 29, "repair.action_repair_order_tree", null, null),
                        ListUtils.listOf("repair", "service orders", "fix", "marammat", "\u092e\u0930\u092e\u094d\u092e\u0924", "\u0ab8\u0aae\u0abe\u0ab0\u0a95\u0abe\u0aae"), "community")
        );
    }

    /**
     * Third slice: five entries, all in category 'services'. Project names 'project_enterprise' as
     * a further identifier. Helpdesk uses the token 'ticket' rather than the 'app-' style token
     * most entries carry. Appointments, also a 'services' app, is not here; it opens hrApps.
     */
    private static List<AppEntry2> serviceApps() {
        // The order written here carries into apps and, from there, into appsByKey's iteration
        // order. Moving an entry between builders changes where it sits in that order even if its
        // category stays the same. Every entry in this slice uses the (null, 29, action id, null,
        // null) link shape.
        return ListUtils.listOf(
                new AppEntry2("project", "Project", "services", "app-project", "project",
                        SingletonLists.singletonListOf("project_enterprise"),
                        SingletonLists.singletonListOf("project.menu_main_pm"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 29, "project.open_view_project_all", null, null),
                        ListUtils.listOf("projects", "tasks", "kanban", "pariyojana", "\u092a\u0930\u093f\u092f\u094b\u091c\u0928\u093e", "\u092a\u094d\u0930\u094b\u091c\u0947\u0915\u094d\u091f", "\u0aaa\u0acd\u0ab0\u0acb\u0a9c\u0ac7\u0a95\u0acd\u0a9f", "\u0aaf\u0acb\u0a9c\u0aa8\u0abe"), "community"),
                new AppEntry2("timesheets", "Timesheets", "services", "app-timesheets", "hr_timesheet",
                        EmptyList.INSTANCE,
                        SingletonLists.singletonListOf("hr_timesheet.timesheet_menu_root"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 29, "hr_timesheet.act_hr_timesheet_line", null, null),
                        ListUtils.listOf("timesheet", "hours", "time tracking", "log time", "\u0938\u092e\u092f \u092a\u0924\u094d\u0930\u0915", "\u0ab8\u0aae\u0aaf \u0aaa\u0aa4\u0acd\u0ab0\u0a95"), "community"),
                new AppEntry2("fieldservice", "Field Service", "services", "app-fsm", "industry_fsm",
                        EmptyList.INSTANCE,
                        SingletonLists.singletonListOf("industry_fsm.fsm_menu_root"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 29, "industry_fsm.project_task_action_fsm", null, null),
                        ListUtils.listOf("fsm", "onsite", "technician", "site visit", "\u092b\u0940\u0932\u094d\u0921 \u0938\u0947\u0935\u093e", "\u0aab\u0ac0\u0ab2\u0acd\u0aa1 \u0ab8\u0ac7\u0ab5\u0abe"), "enterprise"),
                new AppEntry2("planning", "Planning", "services", "app-planning", "planning",
                        EmptyList.INSTANCE,
                        SingletonLists.singletonListOf("planning.planning_menu_root"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 29, "planning.planning_action_schedule_by_resource", null, null),
                        ListUtils.listOf("shifts", "schedule", "roster", "yojana", "\u092f\u094b\u091c\u0928\u093e", "\u0936\u093f\u092b\u094d\u091f", "\u0a86\u0aaf\u0acb\u0a9c\u0aa8", "\u0ab6\u0abf\u0aab\u0acd\u0a9f"), "enterprise"),
                new AppEntry2("helpdesk", "Helpdesk", "services", "ticket", "helpdesk",
                        EmptyList.INSTANCE,
                        SingletonLists.singletonListOf("helpdesk.menu_helpdesk_root"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 29, "helpdesk.helpdesk_team_dashboard_action_main", null, null),
                        ListUtils.listOf("tickets", "support", "customer care", "complaints", "shikayat", "\u0938\u0939\u093e\u092f\u0924\u093e", "\u0936\u093f\u0915\u093e\u092f\u0924", "\u0ab8\u0ab9\u0abe\u0aaf", "\u0aab\u0ab0\u0abf\u0aaf\u0abe\u0aa6"), "enterprise")
        );
    }

    /**
     * Twelve entries: eleven in category 'hr', plus appointments first, which is filed under
     * 'services' despite the method name. Code that needs all apps of one category must filter
     * apps by the category slot rather than call a single builder.
     */
    private static List<AppEntry2> hrApps() {
        // Skills is the only entry in this slice with an empty menu-identifier list, so that list
        // can be empty for an app. Referrals, skills and frontdesk use the (null, 27, null,
        // '/web', null) link shape instead of an action id. The other nine use the (null, 29,
        // action id, null, null) shape.
        return ListUtils.listOf(
                new AppEntry2("appointments", "Appointments", "services", "app-appointments",
                        "appointment", EmptyList.INSTANCE,
                        SingletonLists.singletonListOf("appointment.main_menu_appointments"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 29, "appointment.appointment_type_action", null, null),
                        ListUtils.listOf("appointment", "booking", "slots", "mulakat", "\u092e\u0941\u0932\u093e\u0915\u093e\u0924", "\u0905\u092a\u0949\u0907\u0902\u091f\u092e\u0947\u0902\u091f", "\u0aae\u0ac1\u0ab2\u0abe\u0a95\u0abe\u0aa4", "\u0a8f\u0aaa\u0acb\u0a87\u0aa8\u0acd\u0a9f\u0aae\u0ac7\u0aa8\u0acd\u0a9f"), "enterprise"),
                new AppEntry2("employees", "Employees", "hr", "users", "hr",
                        EmptyList.INSTANCE,
                        SingletonLists.singletonListOf("hr.menu_hr_root"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 29, "hr.open_view_employee_list_my", null, null),
                        ListUtils.listOf("employee", "staff", "team members", "hr", "karmachari", "\u0915\u0930\u094d\u092e\u091a\u093e\u0930\u0940", "\u0a95\u0ab0\u0acd\u0aae\u0a9a\u0abe\u0ab0\u0ac0"), "community"),
                new AppEntry2("recruitment", "Recruitment", "hr", "applicant", "hr_recruitment",
                        EmptyList.INSTANCE,
                        SingletonLists.singletonListOf("hr_recruitment.menu_hr_recruitment_root"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 29, "hr_recruitment.action_hr_job", null, null),
                        ListUtils.listOf("hiring", "jobs", "applicants", "candidates", "bharti", "\u092d\u0930\u094d\u0924\u0940", "\u0aad\u0ab0\u0aa4\u0ac0"), "community"),
                new AppEntry2("timeoff", "Time Off", "hr", "app-timeoff", "hr_holidays",
                        EmptyList.INSTANCE,
                        SingletonLists.singletonListOf("hr_holidays.menu_hr_holidays_root"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 29, "hr_holidays.hr_leave_action_my", null, null),
                        ListUtils.listOf("leave", "leaves", "holidays", "vacation", "chhutti", "\u091b\u0941\u091f\u094d\u091f\u0940", "\u0905\u0935\u0915\u093e\u0936", "\u0ab0\u0a9c\u0abe"), "community"),
                new AppEntry2("attendances", "Attendances", "hr", "app-attendance", "hr_attendance",
                        EmptyList.INSTANCE,
                        SingletonLists.singletonListOf("hr_attendance.menu_hr_attendance_root"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 29, "hr_attendance.hr_attendance_action", null, null),
                        ListUtils.listOf("attendance", "check in", "check out", "hajri", "\u0939\u093e\u091c\u093c\u093f\u0930\u0940", "\u0909\u092a\u0938\u094d\u0925\u093f\u0924\u093f", "\u0ab9\u0abe\u0a9c\u0ab0\u0ac0"), "community"),
                new AppEntry2("appraisals", "Appraisals", "hr", "app-appraisals", "hr_appraisal",
                        EmptyList.INSTANCE,
                        SingletonLists.singletonListOf("hr_appraisal.menu_hr_appraisal_root"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 29, "hr_appraisal.open_view_hr_appraisal_tree", null, null),
                        ListUtils.listOf("appraisal", "reviews", "performance", "mulyankan", "\u092e\u0942\u0932\u094d\u092f\u093e\u0902\u0915\u0928", "\u0aae\u0ac2\u0ab2\u0acd\u0aaf\u0abe\u0a82\u0a95\u0aa8"), "enterprise"),
                new AppEntry2("referrals", "Referrals", "hr", "app-referrals", "hr_referral",
                        EmptyList.INSTANCE,
                        SingletonLists.singletonListOf("hr_referral.menu_hr_referral_root"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 27, null, "/web", null),
                        ListUtils.listOf("referral", "refer a friend", "\u0930\u0947\u092b\u093c\u0930\u0932", "\u0ab0\u0ac7\u0aab\u0ab0\u0ab2"), "enterprise"),
                new AppEntry2("payroll", "Payroll", "hr", "app-payroll", "hr_payroll",
                        EmptyList.INSTANCE,
                        SingletonLists.singletonListOf("hr_payroll.menu_hr_payroll_root"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 29, "hr_payroll.action_view_hr_payslip_month_form", null, null),
                        ListUtils.listOf("salary", "payslip", "payslips", "wages", "pagar", "vetan", "\u0935\u0947\u0924\u0928", "\u0924\u0928\u0916\u094d\u0935\u093e\u0939", "\u0aaa\u0a97\u0abe\u0ab0"), "enterprise"),
                new AppEntry2("fleet", "Fleet", "hr", "app-fleet", "fleet",
                        EmptyList.INSTANCE,
                        SingletonLists.singletonListOf("fleet.menu_root"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 29, "fleet.fleet_vehicle_action", null, null),
                        ListUtils.listOf("vehicles", "cars", "gaadi", "\u0935\u093e\u0939\u0928", "\u0917\u093e\u0921\u093c\u0940", "\u0ab5\u0abe\u0ab9\u0aa8", "\u0a97\u0abe\u0aa1\u0ac0"), "community"),
                new AppEntry2("lunch", "Lunch", "hr", "app-lunch", "lunch",
                        EmptyList.INSTANCE,
                        SingletonLists.singletonListOf("lunch.menu_lunch"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 29, "lunch.lunch_product_action_order", null, null),
                        ListUtils.listOf("food", "meals", "canteen", "khana", "\u092d\u094b\u091c\u0928", "\u0916\u093e\u0928\u093e", "\u0aad\u0acb\u0a9c\u0aa8", "\u0a9c\u0aae\u0ab5\u0abe\u0aa8\u0ac1\u0a82"), "community"),
                new AppEntry2("skills", "Skills", "hr", "app-skills", "hr_skills",
                        EmptyList.INSTANCE,
                        EmptyList.INSTANCE,
                        EmptyList.INSTANCE,
                        new SocialLink(null, 27, null, "/web", null),
                        ListUtils.listOf("competencies", "resume", "kaushal", "\u0915\u094c\u0936\u0932", "\u0a95\u0acc\u0ab6\u0ab2\u0acd\u0aaf"), "community"),
                new AppEntry2("frontdesk", "Frontdesk", "hr", "app-frontdesk", "frontdesk",
                        EmptyList.INSTANCE,
                        SingletonLists.singletonListOf("frontdesk.frontdesk_menu_root"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 27, null, "/web", null),
                        ListUtils.listOf("front desk", "visitors", "reception", "\u0938\u094d\u0935\u093e\u0917\u0924 \u0915\u0915\u094d\u0937", "\u0906\u0917\u0902\u0924\u0941\u0915", "\u0ab8\u0acd\u0ab5\u0abe\u0a97\u0aa4 \u0a95\u0a95\u0acd\u0ab7", "\u0aae\u0ac1\u0ab2\u0abe\u0a95\u0abe\u0aa4\u0ac0"), "enterprise")
        );
    }

    /**
     * Public builder for twelve entries: six 'website' (website through livechat) and six
     * 'marketing' (emailmarketing through surveys). Each call allocates fresh AppEntry2 and
     * SocialLink objects, so what it returns is never the same instances as those held in apps and
     * appsByKey. Comparisons against catalogue entries must not rely on reference identity.
     */
    public static List<AppEntry2> websiteApps() {
        // Ecommerce, blog and forum leave all three list slots empty and reach their target only
        // through a path-style link with second argument 27 ('/shop', '/blog', '/forum'). The
        // website entry also uses 27, with the path '/', but still lists one menu identifier. The
        // other entries here use the 29 action-id shape.
        return ListUtils.listOf(
                new AppEntry2("website", "Website", "website", "globe", "website", EmptyList.INSTANCE,
                        SingletonLists.singletonListOf("website.menu_website_configuration"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 27, null, "/", null),
                        ListUtils.listOf("site", "web pages", "vebsite", "\u0935\u0947\u092c\u0938\u093e\u0907\u091f", "\u0ab5\u0ac7\u0aac\u0ab8\u0abe\u0a87\u0a9f"), "community"),
                new AppEntry2("ecommerce", "eCommerce", "website", "app-ecommerce", "website_sale",
                        EmptyList.INSTANCE, EmptyList.INSTANCE, EmptyList.INSTANCE,
                        new SocialLink(null, 27, null, "/shop", null),
                        ListUtils.listOf("e-commerce", "online shop", "shop orders", "online store", "\u0911\u0928\u0932\u093e\u0907\u0928 \u0926\u0941\u0915\u093e\u0928", "\u0a93\u0aa8\u0ab2\u0abe\u0a87\u0aa8 \u0aa6\u0ac1\u0a95\u0abe\u0aa8"), "community"),
                new AppEntry2("blog", "Blog", "website", "app-blog", "website_blog", EmptyList.INSTANCE, EmptyList.INSTANCE, EmptyList.INSTANCE,
                        new SocialLink(null, 27, null, "/blog", null),
                        ListUtils.listOf("blog posts", "news", "\u092c\u094d\u0932\u0949\u0917", "\u0aac\u0acd\u0ab2\u0acb\u0a97"), "community"),
                new AppEntry2("forum", "Forum", "website", "app-forum", "website_forum", EmptyList.INSTANCE, EmptyList.INSTANCE, EmptyList.INSTANCE,
                        new SocialLink(null, 27, null, "/forum", null),
                        ListUtils.listOf("community", "questions", "q&a", "\u092b\u093c\u094b\u0930\u092e", "\u092e\u0902\u091a", "\u0aab\u0acb\u0ab0\u0aae"), "community"),
                new AppEntry2("elearning", "eLearning", "website", "app-elearning", "website_slides",
                        EmptyList.INSTANCE,
                        SingletonLists.singletonListOf("website_slides.website_slides_menu_root"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 29, "website_slides.slide_channel_action_overview", null, null),
                        ListUtils.listOf("e-learning", "courses", "training", "lms", "\u092a\u094d\u0930\u0936\u093f\u0915\u094d\u0937\u0923", "\u092a\u093e\u0920\u094d\u092f\u0915\u094d\u0930\u092e", "\u0aa4\u0abe\u0ab2\u0ac0\u0aae", "\u0a85\u0aad\u0acd\u0aaf\u0abe\u0ab8\u0a95\u0acd\u0ab0\u0aae"), "community"),
                new AppEntry2("livechat", "Live Chat", "website", "app-livechat", "im_livechat",
                        EmptyList.INSTANCE,
                        SingletonLists.singletonListOf("im_livechat.menu_livechat_root"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 29, "im_livechat.im_livechat_channel_action", null, null),
                        ListUtils.listOf("livechat", "website chat", "visitors chat", "\u0932\u093e\u0907\u0935 \u091a\u0948\u091f", "\u0ab2\u0abe\u0a87\u0ab5 \u0a9a\u0ac7\u0a9f"), "community"),
                new AppEntry2("emailmarketing", "Email Marketing", "marketing", "send", "mass_mailing",
                        EmptyList.INSTANCE,
                        SingletonLists.singletonListOf("mass_mailing.mass_mailing_menu_root"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 29, "mass_mailing.mailing_mailing_action_mail", null, null),
                        ListUtils.listOf("newsletter", "mailing", "mass mailing", "email campaign", "\u0908\u092e\u0947\u0932 \u092e\u093e\u0930\u094d\u0915\u0947\u091f\u093f\u0902\u0917", "\u0a87\u0aae\u0ac7\u0a87\u0ab2 \u0aae\u0abe\u0ab0\u0acd\u0a95\u0ac7\u0a9f\u0abf\u0a82\u0a97"), "community"),
                new AppEntry2("smsmarketing", "SMS Marketing", "marketing", "app-sms", "mass_mailing_sms",
                        EmptyList.INSTANCE,
                        SingletonLists.singletonListOf("mass_mailing_sms.mass_mailing_sms_menu_root"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 29, "mass_mailing_sms.mailing_mailing_action_sms", null, null),
                        ListUtils.listOf("sms", "text messages", "bulk sms", "\u090f\u0938\u090f\u092e\u090f\u0938", "\u0a8f\u0ab8\u0a8f\u0aae\u0a8f\u0ab8"), "community"),
                new AppEntry2("mautomation", "Marketing Automation", "marketing", "app-automation",
                        "marketing_automation", EmptyList.INSTANCE,
                        SingletonLists.singletonListOf("marketing_automation.marketing_automation_menu"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 29, "marketing_automation.marketing_campaign_action", null, null),
                        ListUtils.listOf("automation", "drip", "workflows", "\u0938\u094d\u0935\u091a\u093e\u0932\u0928", "\u0ab8\u0acd\u0ab5\u0a9a\u0abe\u0ab2\u0aa8"), "enterprise"),
                new AppEntry2("social", "Social Marketing", "marketing", "app-social", "social",
                        EmptyList.INSTANCE,
                        SingletonLists.singletonListOf("social.menu_social_global"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 29, "social.action_social_stream_post", null, null),
                        ListUtils.listOf("social media", "facebook", "instagram posts", "linkedin posts", "twitter", "\u0938\u094b\u0936\u0932 \u092e\u0940\u0921\u093f\u092f\u093e", "\u0ab8\u0acb\u0ab6\u0abf\u0aaf\u0ab2 \u0aae\u0ac0\u0aa1\u0abf\u0aaf\u0abe"), "enterprise"),
                new AppEntry2("events", "Events", "marketing", "app-events", "event", EmptyList.INSTANCE,
                        SingletonLists.singletonListOf("event.event_main_menu"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 29, "event.action_event_view", null, null),
                        ListUtils.listOf("event", "registrations", "seminar", "karyakram", "\u0915\u093e\u0930\u094d\u092f\u0915\u094d\u0930\u092e", "\u0907\u0935\u0947\u0902\u091f", "\u0a95\u0abe\u0ab0\u0acd\u0aaf\u0a95\u0acd\u0ab0\u0aae"), "community"),
                new AppEntry2("surveys", "Surveys", "marketing", "app-surveys", "survey",
                        EmptyList.INSTANCE,
                        SingletonLists.singletonListOf("survey.menu_surveys"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 29, "survey.action_survey_form", null, null),
                        ListUtils.listOf("survey", "feedback", "quiz", "form responses", "\u0938\u0930\u094d\u0935\u0947\u0915\u094d\u0937\u0923", "\u0ab8\u0ab0\u0acd\u0ab5\u0ac7"), "community")
        );
    }

    /**
     * Twelve entries. Ten are in 'productivity'; linktracker comes first under 'marketing' and
     * studio last under 'admin'. Like websiteApps, this builder is public and allocates new
     * objects on every call, distinct from the instances inside apps.
     */
    public static List<AppEntry2> productivityApps() {
        // Linktracker is the only app whose link is shaped (null, 7, null, null, 'link.tracker'),
        // with no menu, action or path and only a dotted name in the fifth slot. Several creation
        // shortcuts use this same shape. Linktracker, voip and studio have no menu identifiers at
        // all. Knowledge, voip, iot and studio use the 27 path shape rather than an action id.
        return ListUtils.listOf(
                new AppEntry2("linktracker", "Link Tracker", "marketing", "link", "link_tracker",
                        EmptyList.INSTANCE, EmptyList.INSTANCE, EmptyList.INSTANCE,
                        new SocialLink(null, 7, null, null, "link.tracker"),
                        ListUtils.listOf("utm", "short links", "tracked links", "\u0932\u093f\u0902\u0915 \u091f\u094d\u0930\u0948\u0915\u0930", "\u0ab2\u0abf\u0a82\u0a95 \u0a9f\u0acd\u0ab0\u0ac7\u0a95\u0ab0"), "community"),
                new AppEntry2("discuss", "Discuss", "productivity", "chat", "mail",
                        EmptyList.INSTANCE,
                        SingletonLists.singletonListOf("mail.menu_root_discuss"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 29, "mail.action_discuss", null, null),
                        ListUtils.listOf("chat", "messages", "inbox", "channels", "baatcheet", "\u091a\u0930\u094d\u091a\u093e", "\u0938\u0902\u0926\u0947\u0936", "\u0a9a\u0ab0\u0acd\u0a9a\u0abe", "\u0ab8\u0a82\u0aa6\u0ac7\u0ab6"), "community"),
                new AppEntry2("contacts", "Contacts", "productivity", "app-contacts", "contacts",
                        EmptyList.INSTANCE,
                        SingletonLists.singletonListOf("contacts.menu_contacts"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 29, "contacts.action_contacts", null, null),
                        ListUtils.listOf("address book", "partners", "customers", "people", "sampark", "\u0938\u0902\u092a\u0930\u094d\u0915", "\u0917\u094d\u0930\u093e\u0939\u0915", "\u0ab8\u0a82\u0aaa\u0ab0\u0acd\u0a95", "\u0a97\u0acd\u0ab0\u0abe\u0ab9\u0a95"), "community"),
                new AppEntry2("calendar", "Calendar", "productivity", "meeting", "calendar",
                        EmptyList.INSTANCE,
                        SingletonLists.singletonListOf("calendar.mail_menu_calendar"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 29, "calendar.action_calendar_event", null, null),
                        ListUtils.listOf("meetings", "meeting", "agenda", "\u0915\u0948\u0932\u0947\u0902\u0921\u0930", "\u092c\u0948\u0920\u0915", "\u0a95\u0ac7\u0ab2\u0ac7\u0aa8\u0acd\u0aa1\u0ab0", "\u0aae\u0ac0\u0a9f\u0abf\u0a82\u0a97"), "community"),
                new AppEntry2("todo", "To-do", "productivity", "todo", "project_todo",
                        EmptyList.INSTANCE,
                        SingletonLists.singletonListOf("project_todo.menu_todo_todos"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 29, "project_todo.project_task_action_todo", null, null),
                        ListUtils.listOf("todo", "to do", "notes", "checklist", "kaam", "\u0915\u093e\u092e", "\u0915\u093e\u0930\u094d\u092f \u0938\u0942\u091a\u0940", "\u0a95\u0abe\u0aae", "\u0a95\u0abe\u0ab0\u0acd\u0aaf \u0aaf\u0abe\u0aa6\u0ac0"), "community"),
                new AppEntry2("knowledge", "Knowledge", "productivity", "app-knowledge", "knowledge",
                        EmptyList.INSTANCE,
                        SingletonLists.singletonListOf("knowledge.knowledge_menu_root"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 27, null, "/knowledge/home", null),
                        ListUtils.listOf("wiki", "articles", "docs", "gyaan", "\u091c\u094d\u091e\u093e\u0928", "\u0a9c\u0acd\u0a9e\u0abe\u0aa8"), "enterprise"),
                new AppEntry2("approvals", "Approvals", "productivity", "app-approvals", "approvals",
                        EmptyList.INSTANCE,
                        SingletonLists.singletonListOf("approvals.approvals_menu_root"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 29, "approvals.approval_request_action", null, null),
                        ListUtils.listOf("approval", "requests", "manjuri", "\u092e\u0902\u091c\u0942\u0930\u0940", "\u0905\u0928\u0941\u092e\u094b\u0926\u0928", "\u0aae\u0a82\u0a9c\u0ac2\u0ab0\u0ac0"), "enterprise"),
                new AppEntry2("dashboards", "Dashboards", "productivity", "app-dashboards",
                        "spreadsheet_dashboard", EmptyList.INSTANCE,
                        SingletonLists.singletonListOf("spreadsheet_dashboard.spreadsheet_dashboard_menu_root"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 29, "spreadsheet_dashboard.ir_actions_dashboard_action", null, null),
                        ListUtils.listOf("dashboard", "kpi", "reports", "spreadsheet", "\u0921\u0948\u0936\u092c\u094b\u0930\u094d\u0921", "\u0930\u093f\u092a\u094b\u0930\u094d\u091f", "\u0aa1\u0ac7\u0ab6\u0aac\u0acb\u0ab0\u0acd\u0aa1", "\u0ab0\u0abf\u0aaa\u0acb\u0ab0\u0acd\u0a9f"), "community"),
                new AppEntry2("whatsapp", "WhatsApp", "productivity", "app-whatsapp", "whatsapp",
                        EmptyList.INSTANCE,
                        SingletonLists.singletonListOf("whatsapp.whatsapp_menu_main"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 29, "whatsapp.whatsapp_template_action", null, null),
                        ListUtils.listOf("wa", "whatsapp templates", "\u0935\u094d\u0939\u093e\u091f\u094d\u0938\u090f\u092a", "\u0ab5\u0acb\u0a9f\u0acd\u0ab8\u0a8f\u0aaa"), "enterprise"),
                new AppEntry2("voip", "VoIP", "productivity", "phone", "voip",
                        EmptyList.INSTANCE, EmptyList.INSTANCE, EmptyList.INSTANCE,
                        new SocialLink(null, 27, null, "/web", null),
                        ListUtils.listOf("phone", "calls", "softphone", "dialer", "\u092b\u094b\u0928", "\u0915\u0949\u0932", "\u0aab\u0acb\u0aa8", "\u0a95\u0ac9\u0ab2"), "enterprise"),
                new AppEntry2("iot", "IoT", "productivity", "app-iot", "iot", EmptyList.INSTANCE,
                        SingletonLists.singletonListOf("iot.iot_menu_root"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 27, null, "/web", null),
                        ListUtils.listOf("internet of things", "devices", "iot box", "\u0909\u092a\u0915\u0930\u0923", "\u0a89\u0aaa\u0a95\u0ab0\u0aa3"), "enterprise"),
                new AppEntry2("studio", "Studio", "admin", "app-studio", "web_studio",
                        EmptyList.INSTANCE, EmptyList.INSTANCE, EmptyList.INSTANCE,
                        new SocialLink(null, 27, null, "/web", null),
                        ListUtils.listOf("customize", "custom fields", "no-code", "\u0938\u094d\u091f\u0942\u0921\u093f\u092f\u094b", "\u0ab8\u0acd\u0a9f\u0ac1\u0aa1\u0abf\u0aaf\u0acb"), "enterprise")
        );
    }

    /**
     * Last slice: three entries, all 'admin'. The apps entry uses 'base' as its module name, while
     * settings names 'base' among its further identifiers. The same identifier therefore appears
     * in two entries in different slots, and a lookup by module identifier over both slots can
     * match both.
     */
    private static List<AppEntry2> adminApps() {
        // Datacleaning lists two further identifiers and two menu identifiers, with prefixes
        // 'data_cleaning' and 'data_recycle'. Its link is the '/web' path shape, so it carries no
        // action id. Apps and settings use the 29 action-id shape.
        return ListUtils.listOf(
                new AppEntry2("datacleaning", "Data Cleaning", "admin", "app-datacleaning", "data_cleaning",
                        ListUtils.listOf("data_merge", "data_recycle"),
                        ListUtils.listOf("data_cleaning.menu_data_cleaning_root", "data_recycle.menu_data_cleaning_root"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 27, null, "/web", null),
                        ListUtils.listOf("deduplication", "merge duplicates", "data recycle", "\u0921\u0947\u091f\u093e \u0938\u092b\u093e\u0908", "\u0aa1\u0ac7\u0a9f\u0abe \u0ab8\u0aab\u0abe\u0a88"), "enterprise"),
                new AppEntry2("apps", "Apps", "admin", "grid", "base",
                        EmptyList.INSTANCE,
                        SingletonLists.singletonListOf("base.menu_management"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 29, "base.open_module_tree", null, null),
                        ListUtils.listOf("modules", "install apps", "app store", "\u0910\u092a\u094d\u0938", "\u092e\u0949\u0921\u094d\u092f\u0942\u0932", "\u0a8f\u0aaa\u0acd\u0ab8", "\u0aae\u0acb\u0aa1\u0acd\u0aaf\u0ac1\u0ab2"), "community"),
                new AppEntry2("settings", "Settings", "admin", "app-settings", "base_setup",
                        SingletonLists.singletonListOf("base"),
                        SingletonLists.singletonListOf("base.menu_administration"),
                        EmptyList.INSTANCE,
                        new SocialLink(null, 29, "base_setup.action_general_configuration", null, null),
                        ListUtils.listOf("configuration", "preferences", "setup", "users", "companies", "\u0938\u0947\u091f\u093f\u0902\u0917\u094d\u0938", "\u0938\u0947\u091f\u093f\u0902\u0917", "\u0ab8\u0ac7\u0a9f\u0abf\u0a82\u0a97\u0acd\u0ab8"), "community")
        );
    }

    /**
     * Combined catalogue of 63 entries. Read left to right, the nested concat arguments list the
     * slices as sales, supply, service, hr, website, productivity and admin, so crm comes first
     * and settings last in argument order. Each builder is called exactly once here, so these are
     * the instances appsByKey indexes. The static block reads this field, which is why this
     * declaration has to stay above it.
     */
    public static final List<AppEntry2> apps = CollectionUtils.concat(CollectionUtils.concat(CollectionUtils.concat(CollectionUtils.concat(CollectionUtils.concat(salesApps(), CollectionUtils.concat(supplyApps(), serviceApps())), hrApps()), websiteApps()), productivityApps()), adminApps());

    /**
     * Sixteen shortcuts: six for crm, seven for sales and three for invoicing under category
     * 'finance'. Being public and allocating on each call, it returns fresh MenuRecord objects
     * distinct from the ones collected in shortcuts.
     */
    public static List<MenuRecord> salesShortcuts() {
        // Each MenuRecord is positional: a string starting 'd-', the owning app key, a label, the
        // category key, a SocialLink, a list of lowercase terms, a boolean and a token such as
        // 'list' or 'plus'. Here most records use the link shape (menu id, 28, action id, null,
        // null). The three 'New …' records use (menu id, 4, action id, null, dotted name).
        // d-crm-activities and d-crm-report have no menu id and use (null, 29, action id, null,
        // null).
        return ListUtils.listOf(
                // CRM
                new MenuRecord("d-crm-pipeline", "crm", "Pipeline", "sales", new SocialLink("crm.menu_crm_opportunities", 28, "crm.crm_lead_action_pipeline", null, null), ListUtils.listOf("my pipeline", "opportunities board", "\u092a\u093e\u0907\u092a\u0932\u093e\u0907\u0928", "\u0aaa\u0abe\u0a87\u0aaa\u0ab2\u0abe\u0a87\u0aa8"), true, "list"),
                new MenuRecord("d-crm-leads", "crm", "Leads", "sales", new SocialLink("crm.crm_menu_leads", 28, "crm.crm_lead_all_leads", null, null), ListUtils.listOf("all leads", "\u0932\u0940\u0921 \u0938\u0942\u091a\u0940", "\u0ab2\u0ac0\u0aa1 \u0aaf\u0abe\u0aa6\u0ac0"), false, "list"),
                new MenuRecord("d-crm-activities", "crm", "My Activities", "sales", new SocialLink(null, 29, "crm.crm_lead_action_my_activities", null, null), ListUtils.listOf("activities", "follow ups", "\u0917\u0924\u093f\u0935\u093f\u0927\u093f\u092f\u093e\u0901", "\u0aaa\u0acd\u0ab0\u0ab5\u0ac3\u0aa4\u0acd\u0aa4\u0abf\u0a93"), true, "activity"),
                new MenuRecord("d-crm-new-lead", "crm", "New lead", "sales", new SocialLink("crm.crm_menu_leads", 4, "crm.crm_lead_all_leads", null, "crm.lead"), ListUtils.listOf("create lead", "add lead", "\u0928\u0908 \u0932\u0940\u0921", "\u0aa8\u0ab5\u0ac0 \u0ab2\u0ac0\u0aa1"), true, "plus"),
                new MenuRecord("d-crm-new-opportunity", "crm", "New opportunity", "sales", new SocialLink("crm.menu_crm_opportunities", 4, "crm.crm_lead_action_pipeline", null, "crm.lead"), ListUtils.listOf("create opportunity", "\u0928\u092f\u093e \u0905\u0935\u0938\u0930", "\u0aa8\u0ab5\u0ac0 \u0aa4\u0a95"), false, "plus"),
                new MenuRecord("d-crm-report", "crm", "Pipeline analysis", "sales", new SocialLink(null, 29, "crm.crm_opportunity_report_action", null, null), ListUtils.listOf("crm report", "crm analysis", "won lost"), false, "app-dashboards"),
                // Sales
                new MenuRecord("d-sale-quotations", "sales", "Quotations", "sales", new SocialLink("sale.menu_sale_quotations", 28, "sale.action_quotations_with_onboarding", null, null), ListUtils.listOf("quotes list", "\u0915\u094b\u091f\u0947\u0936\u0928 \u0938\u0942\u091a\u0940", "\u0a95\u0acd\u0ab5\u0acb\u0a9f\u0ac7\u0ab6\u0aa8 \u0aaf\u0abe\u0aa6\u0ac0"), true, "list"),
                new MenuRecord("d-sale-orders", "sales", "Sales Orders", "sales", new SocialLink("sale.menu_sale_order", 28, "sale.action_orders", null, null), ListUtils.listOf("orders", "so", "\u092c\u093f\u0915\u094d\u0930\u0940 \u0906\u0926\u0947\u0936", "\u0ab5\u0ac7\u0a9a\u0abe\u0aa3 \u0a93\u0ab0\u0acd\u0aa1\u0ab0"), true, "list"),
                new MenuRecord("d-sale-customers", "sales", "Customers", "sales", new SocialLink("sale.res_partner_menu", 28, "account.res_partner_action_customer", null, null), ListUtils.listOf("customer list", "clients", "\u0917\u094d\u0930\u093e\u0939\u0915 \u0938\u0942\u091a\u0940", "\u0a97\u0acd\u0ab0\u0abe\u0ab9\u0a95 \u0aaf\u0abe\u0aa6\u0ac0"), false, "list"),
                new MenuRecord("d-sale-products", "sales", "Products", "sales", new SocialLink("sale.menu_product_template_action", 28, "sale.product_template_action", null, null), ListUtils.listOf("product list", "items", "\u0909\u0924\u094d\u092a\u093e\u0926", "\u0a89\u0aa4\u0acd\u0aaa\u0abe\u0aa6\u0aa8\u0acb"), false, "list"),
                new MenuRecord("d-sale-to-invoice", "sales", "Orders to invoice", "sales", new SocialLink("sale.menu_sale_order_invoice", 28, "sale.action_orders_to_invoice", null, null), ListUtils.listOf("to invoice", "unbilled"), false, "list"),
                new MenuRecord("d-sale-report", "sales", "Sales analysis", "sales", new SocialLink("sale.menu_sale_report", 28, "sale.action_order_report_all", null, null), ListUtils.listOf("sales report", "\u092c\u093f\u0915\u094d\u0930\u0940 \u0930\u093f\u092a\u094b\u0930\u094d\u091f"), false, "app-dashboards"),
                new MenuRecord("d-sale-new-quotation", "sales", "New quotation", "sales", new SocialLink("sale.menu_sale_quotations", 4, "sale.action_quotations_with_onboarding", null, "sale.order"), ListUtils.listOf("create quotation", "new quote", "\u0928\u092f\u093e \u0915\u094b\u091f\u0947\u0936\u0928", "\u0aa8\u0ab5\u0ac1\u0a82 \u0a95\u0acd\u0ab5\u0acb\u0a9f\u0ac7\u0ab6\u0aa8"), true, "plus"),
                // Finance
                new MenuRecord("d-acc-invoices", "invoicing", "Customer Invoices", "finance", new SocialLink("account.menu_action_move_out_invoice_type", 28, "account.action_move_out_invoice_type", null, null), ListUtils.listOf("invoices list", "sales invoices", "\u091a\u093e\u0932\u093e\u0928 \u0938\u0942\u091a\u0940", "\u0a87\u0aa8\u0acd\u0ab5\u0ac9\u0a87\u0ab8 \u0aaf\u0abe\u0aa6\u0ac0"), true, "list"),
                new MenuRecord("d-acc-credit-notes", "invoicing", "Credit Notes", "finance", new SocialLink("account.menu_action_move_out_refund_type", 28, "account.action_move_out_refund_type", null, null), ListUtils.listOf("refunds", "credit note"), false, "list"),
                new MenuRecord("d-acc-bills", "invoicing", "Vendor Bills", "finance", new SocialLink("account.menu_action_move_in_invoice_type", 28, "account.action_move_in_invoice_type", null, null), ListUtils.listOf("vendor bill", "supplier bills", "purchase bills", "\u0916\u0930\u0940\u0926 \u092c\u093f\u0932", "\u0a96\u0ab0\u0ac0\u0aa6 \u0aac\u0abf\u0ab2"), true, "list")
        );
    }

    /**
     * Sixteen shortcuts: seven for invoicing, then five for purchase and four for inventory. The
     * section marker inside stands before the purchase records as well as the stock ones, so the
     * app key in the second argument, not the marker, says where each record belongs.
     */
    public static List<MenuRecord> financeShortcuts() {
        // d-acc-new-invoice and d-acc-new-bill use second argument 12 with a menu id and action id
        // but no dotted name in the fifth slot. That is the same slot layout as the 28 records,
        // differing only in the number. By contrast, d-po-new follows the 4 shape with
        // 'purchase.order' in the fifth slot. d-po-report has no menu id and falls back to the 29
        // shape.
        return ListUtils.listOf(
                new MenuRecord("d-acc-payments", "invoicing", "Customer Payments", "finance", new SocialLink("account.menu_action_account_payments_receivable", 28, "account.action_account_payments", null, null), ListUtils.listOf("payments", "collections", "\u092d\u0941\u0917\u0924\u093e\u0928", "\u0a9a\u0ac1\u0a95\u0ab5\u0aa3\u0ac0"), false, "list"),
                new MenuRecord("d-acc-vendor-payments", "invoicing", "Vendor Payments", "finance", new SocialLink("account.menu_action_account_payments_payable", 28, "account.action_account_payments_payable", null, null), ListUtils.listOf("supplier payments", "payouts"), false, "list"),
                new MenuRecord("d-acc-journal-entries", "invoicing", "Journal Entries", "finance", new SocialLink("account.menu_action_move_journal_line_form", 28, "account.action_move_journal_line", null, null), ListUtils.listOf("journal", "entries", "jv"), false, "list"),
                new MenuRecord("d-acc-coa", "invoicing", "Chart of Accounts", "finance", new SocialLink("account.menu_action_account_form", 28, "account.action_account_form", null, null), ListUtils.listOf("ledger accounts", "coa", "khata", "\u0916\u093e\u0924\u093e", "\u0a96\u0abe\u0aa4\u0ac1\u0a82"), false, "list"),
                new MenuRecord("d-acc-report", "invoicing", "Invoice analysis", "finance", new SocialLink("account.menu_action_account_invoice_report_all", 28, "account.action_account_invoice_report_all", null, null), ListUtils.listOf("invoice report", "revenue report"), false, "app-dashboards"),
                new MenuRecord("d-acc-new-invoice", "invoicing", "New invoice", "finance", new SocialLink("account.menu_action_move_out_invoice_type", 12, "account.action_move_out_invoice_type", null, null), ListUtils.listOf("create invoice", "new customer invoice", "\u0928\u092f\u093e \u091a\u093e\u0932\u093e\u0928", "\u0aa8\u0ab5\u0ac1\u0a82 \u0a87\u0aa8\u0acd\u0ab5\u0ac9\u0a87\u0ab8"), true, "plus"),
                new MenuRecord("d-acc-new-bill", "invoicing", "New bill", "finance", new SocialLink("account.menu_action_move_in_invoice_type", 12, "account.action_move_in_invoice_type", null, null), ListUtils.listOf("create bill", "new vendor bill", "\u0928\u092f\u093e \u092c\u093f\u0932", "\u0aa8\u0ab5\u0ac1\u0a82 \u0aac\u0abf\u0ab2"), true, "plus"),
                // Inventory
                new MenuRecord("d-po-rfq", "purchase", "Requests for Quotation", "supply", new SocialLink("purchase.menu_purchase_rfq", 28, "purchase.purchase_rfq", null, null), ListUtils.listOf("rfqs", "purchase quotations"), true, "list"),
                new MenuRecord("d-po-orders", "purchase", "Purchase Orders", "supply", new SocialLink("purchase.menu_purchase_form_action", 28, "purchase.purchase_form_action", null, null), ListUtils.listOf("po", "purchase order list", "\u0916\u0930\u0940\u0926 \u0906\u0926\u0947\u0936", "\u0a96\u0ab0\u0ac0\u0aa6 \u0a93\u0ab0\u0acd\u0aa1\u0ab0"), true, "list"),
                new MenuRecord("d-po-vendors", "purchase", "Vendors", "supply", new SocialLink("purchase.menu_procurement_management_supplier_name", 28, "account.res_partner_action_supplier", null, null), ListUtils.listOf("suppliers", "vendor list", "\u0935\u093f\u0915\u094d\u0930\u0947\u0924\u093e", "\u0ab8\u0aaa\u0acd\u0ab2\u0abe\u0aaf\u0ab0"), false, "list"),
                new MenuRecord("d-po-report", "purchase", "Purchase analysis", "supply", new SocialLink(null, 29, "purchase.action_purchase_order_report_all", null, null), SingletonLists.singletonListOf("purchase report"), false, "app-dashboards"),
                new MenuRecord("d-po-new", "purchase", "New purchase order", "supply", new SocialLink("purchase.menu_purchase_rfq", 4, "purchase.purchase_rfq", null, "purchase.order"), ListUtils.listOf("create purchase order", "new rfq", "\u0928\u092f\u093e \u0916\u0930\u0940\u0926 \u0906\u0926\u0947\u0936", "\u0aa8\u0ab5\u0acb \u0a96\u0ab0\u0ac0\u0aa6 \u0a93\u0ab0\u0acd\u0aa1\u0ab0"), true, "plus"),
                new MenuRecord("d-stock-overview", "inventory", "Inventory Overview", "supply", new SocialLink("stock.stock_picking_type_menu", 28, "stock.stock_picking_type_action", null, null), ListUtils.listOf("operations", "inventory dashboard"), true, "list"),
                new MenuRecord("d-stock-receipts", "inventory", "Receipts", "supply", new SocialLink("stock.in_picking", 28, "stock.action_picking_tree_incoming", null, null), ListUtils.listOf("incoming", "goods receipt", "grn", "\u092e\u093e\u0932 \u092a\u094d\u0930\u093e\u092a\u094d\u0924\u093f", "\u0aae\u0abe\u0ab2 \u0a86\u0ab5\u0a95"), false, "list"),
                new MenuRecord("d-stock-deliveries", "inventory", "Delivery Orders", "supply", new SocialLink("stock.out_picking", 28, "stock.action_picking_tree_outgoing", null, null), ListUtils.listOf("deliveries list", "outgoing", "dispatch", "\u0921\u093f\u0932\u0940\u0935\u0930\u0940", "\u0aa1\u0abf\u0ab2\u0abf\u0ab5\u0ab0\u0ac0"), true, "list"),
                new MenuRecord("d-stock-transfers", "inventory", "All Transfers", "supply", new SocialLink("stock.all_picking", 28, "stock.action_picking_tree_all", null, null), ListUtils.listOf("pickings", "transfers list"), false, "list")
        );
    }

    /**
     * Sixteen shortcuts: six inventory, four manufacturing, four project and two timesheets. The
     * last six are filed under 'services' rather than 'supply', so the builder name does not bound
     * the categories it returns.
     */
    public static List<MenuRecord> inventoryShortcuts() {
        // Creation records here take two shapes. d-mrp-new uses (menu id, 4, action id, null,
        // 'mrp.production'). d-stock-new-product and d-project-new-task use (null, 7, null, null,
        // dotted name) with no menu or action. Records without a menu id, such as
        // d-stock-warehouses and the two project task lists, use (null, 29, action id, null,
        // null).
        return ListUtils.listOf(
                new MenuRecord("d-stock-products", "inventory", "Inventory Products", "supply", new SocialLink("stock.menu_product_variant_config_stock", 28, "stock.product_template_action_product", null, null), ListUtils.listOf("stock products", "storable products"), false, "list"),
                new MenuRecord("d-stock-moves", "inventory", "Stock Moves", "supply", new SocialLink("stock.stock_move_menu", 28, "stock.stock_move_action", null, null), ListUtils.listOf("moves analysis", "stock movement"), false, "list"),
                new MenuRecord("d-stock-move-lines", "inventory", "Moves History", "supply", new SocialLink("stock.stock_move_line_menu", 28, "stock.stock_move_line_action", null, null), ListUtils.listOf("move lines", "stock history"), false, "list"),
                new MenuRecord("d-stock-replenish", "inventory", "Replenishment", "supply", new SocialLink("stock.menu_reordering_rules_replenish", 28, "stock.action_orderpoint_replenish", null, null), ListUtils.listOf("reordering", "reorder rules", "min max"), false, "list"),
                new MenuRecord("d-stock-warehouses", "inventory", "Warehouses", "supply", new SocialLink(null, 29, "stock.action_warehouse_form", null, null), ListUtils.listOf("warehouse list", "locations"), false, "list"),
                new MenuRecord("d-stock-new-product", "inventory", "New product", "supply", new SocialLink(null, 7, null, null, "product.template"), ListUtils.listOf("create product", "add item", "\u0928\u092f\u093e \u0909\u0924\u094d\u092a\u093e\u0926", "\u0aa8\u0ab5\u0ac1\u0a82 \u0a89\u0aa4\u0acd\u0aaa\u0abe\u0aa6\u0aa8"), true, "plus"),
                // Manufacturing
                new MenuRecord("d-mrp-orders", "manufacturing", "Manufacturing Orders", "supply", new SocialLink("mrp.menu_mrp_production_action", 28, "mrp.mrp_production_action", null, null), ListUtils.listOf("mo", "production orders"), true, "list"),
                new MenuRecord("d-mrp-boms", "manufacturing", "Bills of Materials", "supply", new SocialLink("mrp.menu_mrp_bom_form_action", 28, "mrp.mrp_bom_form_action", null, null), ListUtils.listOf("boms", "recipes"), false, "list"),
                new MenuRecord("d-mrp-workcenters", "manufacturing", "Work Centers", "supply", new SocialLink("mrp.menu_view_resource_search_mrp", 28, "mrp.mrp_workcenter_action", null, null), ListUtils.listOf("workcenters", "machines"), false, "list"),
                new MenuRecord("d-mrp-new", "manufacturing", "New manufacturing order", "supply", new SocialLink("mrp.menu_mrp_production_action", 4, "mrp.mrp_production_action", null, "mrp.production"), ListUtils.listOf("create mo", "new production"), false, "plus"),
                // Services
                new MenuRecord("d-project-projects", "project", "Projects", "services", new SocialLink("project.menu_projects", 28, "project.open_view_project_all", null, null), ListUtils.listOf("project list", "all projects"), true, "list"),
                new MenuRecord("d-project-my-tasks", "project", "My Tasks", "services", new SocialLink(null, 29, "project.action_view_my_task", null, null), ListUtils.listOf("my task", "assigned to me", "\u092e\u0947\u0930\u0947 \u0915\u093e\u0930\u094d\u092f", "\u0aae\u0abe\u0ab0\u0abe \u0a95\u0abe\u0ab0\u0acd\u0aaf\u0acb"), true, "task"),
                new MenuRecord("d-project-all-tasks", "project", "All Tasks", "services", new SocialLink(null, 29, "project.action_view_all_task", null, null), ListUtils.listOf("tasks list", "every task"), false, "list"),
                new MenuRecord("d-project-new-task", "project", "New task", "services", new SocialLink(null, 7, null, null, "project.task"), ListUtils.listOf("create task", "add task", "\u0928\u092f\u093e \u0915\u093e\u0930\u094d\u092f", "\u0aa8\u0ab5\u0ac1\u0a82 \u0a95\u0abe\u0ab0\u0acd\u0aaf"), true, "plus"),
                new MenuRecord("d-ts-mine", "timesheets", "My Timesheets", "services", new SocialLink("hr_timesheet.timesheet_menu_activity_mine", 28, "hr_timesheet.act_hr_timesheet_line", null, null), ListUtils.listOf("my hours", "log hours"), true, "list"),
                new MenuRecord("d-ts-all", "timesheets", "All Timesheets", "services", new SocialLink("hr_timesheet.timesheet_menu_activity_all", 28, "hr_timesheet.timesheet_action_all", null, null), SingletonLists.singletonListOf("team hours"), false, "list")
        );
    }

    /**
     * Sixteen shortcuts covering helpdesk, fieldservice, planning and appointments ('services'),
     * employees and timeoff ('hr'), and expenses ('finance'), plus one recruitment record at the
     * end. Despite the name, it holds hr and finance records as well as service ones.
     */
    public static List<MenuRecord> serviceShortcuts() {
        // The four creation records here (ticket, employee, time off, expense) all use the (null,
        // 7, null, null, dotted name) shape, for example 'helpdesk.ticket' or 'hr.leave'; none
        // uses 4 or 12. Every helpdesk, fieldservice, planning and appointments record lacks a
        // menu id and uses the 29 shape. The employee, time off, expense and recruitment list
        // records use 28.
        return ListUtils.listOf(
                new MenuRecord("d-hd-my-tickets", "helpdesk", "My Tickets", "services", new SocialLink(null, 29, "helpdesk.helpdesk_ticket_action_main_my", null, null), ListUtils.listOf("my ticket", "assigned tickets"), true, "ticket"),
                new MenuRecord("d-hd-tickets", "helpdesk", "All Tickets", "services", new SocialLink(null, 29, "helpdesk.helpdesk_ticket_action_main_tree", null, null), ListUtils.listOf("ticket list", "support tickets"), false, "list"),
                new MenuRecord("d-hd-new-ticket", "helpdesk", "New ticket", "services", new SocialLink(null, 7, null, null, "helpdesk.ticket"), ListUtils.listOf("create ticket", "new complaint", "\u0928\u0908 \u0936\u093f\u0915\u093e\u092f\u0924", "\u0aa8\u0ab5\u0ac0 \u0aab\u0ab0\u0abf\u0aaf\u0abe\u0aa6"), true, "plus"),
                new MenuRecord("d-fsm-tasks", "fieldservice", "Field Service Tasks", "services", new SocialLink(null, 29, "industry_fsm.project_task_action_fsm", null, null), ListUtils.listOf("onsite tasks", "visits"), false, "list"),
                new MenuRecord("d-plan-schedule", "planning", "Planning Schedule", "services", new SocialLink(null, 29, "planning.planning_action_schedule_by_resource", null, null), ListUtils.listOf("shift schedule", "gantt"), false, "list"),
                new MenuRecord("d-appt-types", "appointments", "Appointment Types", "services", new SocialLink(null, 29, "appointment.appointment_type_action", null, null), ListUtils.listOf("booking pages", "online calendars"), false, "list"),
                new MenuRecord("d-hr-employees", "employees", "Employee Directory", "hr", new SocialLink("hr.menu_hr_employee_user", 28, "hr.open_view_employee_list_my", null, null), ListUtils.listOf("employee list", "staff list", "\u0915\u0930\u094d\u092e\u091a\u093e\u0930\u0940 \u0938\u0942\u091a\u0940", "\u0a95\u0ab0\u0acd\u0aae\u0a9a\u0abe\u0ab0\u0ac0 \u0aaf\u0abe\u0aa6\u0ac0"), true, "list"),
                new MenuRecord("d-hr-departments", "employees", "Departments", "hr", new SocialLink("hr.menu_hr_department_kanban", 28, "hr.hr_department_kanban_action", null, null), ListUtils.listOf("department", "\u0935\u093f\u092d\u093e\u0917", "\u0ab5\u0abf\u0aad\u0abe\u0a97"), false, "list"),
                new MenuRecord("d-hr-new-employee", "employees", "New employee", "hr", new SocialLink(null, 7, null, null, "hr.employee"), ListUtils.listOf("create employee", "add staff"), false, "plus"),
                new MenuRecord("d-leave-my", "timeoff", "My Time Off", "hr", new SocialLink("hr_holidays.hr_leave_menu_my", 28, "hr_holidays.hr_leave_action_my", null, null), ListUtils.listOf("my leaves", "leave requests", "\u092e\u0947\u0930\u0940 \u091b\u0941\u091f\u094d\u091f\u0940", "\u0aae\u0abe\u0ab0\u0ac0 \u0ab0\u0a9c\u0abe"), true, "list"),
                new MenuRecord("d-leave-approve", "timeoff", "Time Off to Approve", "hr", new SocialLink("hr_holidays.hr_holidays_menu_manager_approve", 28, "hr_holidays.hr_leave_action_action_approve_department", null, null), ListUtils.listOf("approve leave", "leave approvals"), false, "list"),
                new MenuRecord("d-leave-new", "timeoff", "New time off request", "hr", new SocialLink(null, 7, null, null, "hr.leave"), ListUtils.listOf("apply leave", "request leave", "\u091b\u0941\u091f\u094d\u091f\u0940 \u0906\u0935\u0947\u0926\u0928", "\u0ab0\u0a9c\u0abe \u0a85\u0ab0\u0a9c\u0ac0"), false, "plus"),
                new MenuRecord("d-exp-my", "expenses", "My Expenses", "finance", new SocialLink("hr_expense.menu_hr_expense_my_expenses_all", 28, "hr_expense.hr_expense_actions_my_all", null, null), ListUtils.listOf("my expense", "my claims"), true, "list"),
                new MenuRecord("d-exp-reports", "expenses", "Expense Reports", "finance", new SocialLink("hr_expense.menu_hr_expense_sheet_my_reports", 28, "hr_expense.action_hr_expense_sheet_my_all", null, null), SingletonLists.singletonListOf("expense sheets"), false, "list"),
                new MenuRecord("d-exp-new", "expenses", "New expense", "finance", new SocialLink(null, 7, null, null, "hr.expense"), ListUtils.listOf("add expense", "create expense", "\u0928\u092f\u093e \u0916\u0930\u094d\u091a", "\u0aa8\u0ab5\u0acb \u0a96\u0ab0\u0acd\u0a9a"), false, "plus"),
                // Recruitment
                new MenuRecord("d-rec-jobs", "recruitment", "Job Positions", "hr", new SocialLink("hr_recruitment.menu_hr_job_position", 28, "hr_recruitment.action_hr_job", null, null), ListUtils.listOf("jobs list", "openings", "vacancies"), false, "list")
        );
    }

    public static List<MenuRecord> hrShortcuts() {
        // d-kn-home is the only record here using the path shape (null, 27, null,
        // '/knowledge/home', null), the same link the knowledge app entry carries. d-cal-new and
        // d-contacts-new are creation records in the 7 shape, naming 'calendar.event' and
        // 'res.partner'. The remaining records here use 28 or 29.
        return ListUtils.listOf(
                new MenuRecord("d-rec-applications", "recruitment", "Applications", "hr", new SocialLink("hr_recruitment.menu_crm_case_categ0_act_job", 28, "hr_recruitment.crm_case_categ0_act_job", null, null), ListUtils.listOf("applicant list", "cv list"), false, "list"),
                new MenuRecord("d-att-list", "attendances", "Attendance Records", "hr", new SocialLink("hr_attendance.menu_hr_attendance_view_attendances", 28, "hr_attendance.hr_attendance_action", null, null), ListUtils.listOf("attendance list", "check ins"), false, "list"),
                new MenuRecord("d-appraisal-list", "appraisals", "Appraisal List", "hr", new SocialLink(null, 29, "hr_appraisal.open_view_hr_appraisal_tree", null, null), SingletonLists.singletonListOf("review list"), false, "list"),
                new MenuRecord("d-payslips", "payroll", "Payslips", "hr", new SocialLink(null, 29, "hr_payroll.action_view_hr_payslip_month_form", null, null), ListUtils.listOf("payslip list", "salary slips", "\u0935\u0947\u0924\u0928 \u092a\u0930\u094d\u091a\u0940", "\u0aaa\u0a97\u0abe\u0ab0 \u0ab8\u0acd\u0ab2\u0abf\u0aaa"), false, "list"),
                new MenuRecord("d-fleet-vehicles", "fleet", "Vehicles", "hr", new SocialLink("fleet.fleet_vehicles", 28, "fleet.fleet_vehicle_action", null, null), ListUtils.listOf("vehicle list", "cars list"), false, "list"),
                new MenuRecord("d-lunch-order", "lunch", "Order Lunch", "hr", new SocialLink(null, 29, "lunch.lunch_product_action_order", null, null), SingletonLists.singletonListOf("order food"), false, "list"),
                // Productivity
                new MenuRecord("d-cal-meetings", "calendar", "My Calendar", "productivity", new SocialLink("calendar.mail_menu_calendar", 28, "calendar.action_calendar_event", null, null), ListUtils.listOf("calendar meetings", "my meetings", "\u092e\u0947\u0930\u0940 \u092c\u0948\u0920\u0915\u0947\u0902", "\u0aae\u0abe\u0ab0\u0ac0 \u0aae\u0ac0\u0a9f\u0abf\u0a82\u0a97"), true, "list"),
                new MenuRecord("d-cal-new", "calendar", "New meeting", "productivity", new SocialLink(null, 7, null, null, "calendar.event"), ListUtils.listOf("schedule a meeting", "create meeting", "\u0928\u0908 \u092c\u0948\u0920\u0915", "\u0aa8\u0ab5\u0ac0 \u0aae\u0ac0\u0a9f\u0abf\u0a82\u0a97"), false, "plus"),
                new MenuRecord("d-contacts-all", "contacts", "All Contacts", "productivity", new SocialLink("contacts.res_partner_menu_contacts", 28, "contacts.action_contacts", null, null), ListUtils.listOf("contact list", "\u0938\u0902\u092a\u0930\u094d\u0915 \u0938\u0942\u091a\u0940", "\u0ab8\u0a82\u0aaa\u0ab0\u0acd\u0a95 \u0aaf\u0abe\u0aa6\u0ac0"), true, "list"),
                new MenuRecord("d-contacts-new", "contacts", "New customer", "productivity", new SocialLink(null, 7, null, null, "res.partner"), ListUtils.listOf("new contact", "create customer", "add contact", "\u0928\u092f\u093e \u0917\u094d\u0930\u093e\u0939\u0915", "\u0aa8\u0ab5\u0acb \u0a97\u0acd\u0ab0\u0abe\u0ab9\u0a95"), true, "plus"),
                new MenuRecord("d-todo-list", "todo", "My To-dos", "productivity", new SocialLink(null, 29, "project_todo.project_task_action_todo", null, null), ListUtils.listOf("todo list", "my todos"), true, "list"),
                new MenuRecord("d-discuss-inbox", "discuss", "Inbox", "productivity", new SocialLink(null, 29, "mail.action_discuss", null, null), ListUtils.listOf("notifications", "mentions"), false, "list"),
                new MenuRecord("d-kn-home", "knowledge", "Knowledge Home", "productivity", new SocialLink(null, 27, null, "/knowledge/home", null), ListUtils.listOf("knowledge base", "workspace articles"), false, "list"),
                new MenuRecord("d-doc-all", "documents", "All Documents", "finance", new SocialLink(null, 29, "documents.document_action", null, null), ListUtils.listOf("document list", "file list"), false, "list"),
                new MenuRecord("d-sign-templates", "sign", "Sign Documents", "finance", new SocialLink(null, 29, "sign.sign_template_action", null, null), ListUtils.listOf("templates to sign", "send for signature"), false, "list"),
                new MenuRecord("d-appr-my", "approvals", "My Approval Requests", "productivity", new SocialLink(null, 29, "approvals.approval_request_action", null, null), SingletonLists.singletonListOf("my approvals"), false, "list")
        );
    }

    /**
     * Sixteen shortcuts spread over sales, supply, website, marketing, productivity and admin.
     * Only the first record belongs to the dashboards app; the others range from subscriptions and
     * POS to settings.
     */
    public static List<MenuRecord> dashboardShortcuts() {
        // Every record in this builder passes false in the boolean slot. The token slot departs
        // from 'list' twice. d-web-site uses 'external' together with the '/' path link, matching
        // the website app's own link. d-set-general uses 'app-settings', and its action id is the
        // same one the settings app entry carries.
        return ListUtils.listOf(
                new MenuRecord("d-dash-all", "dashboards", "All Dashboards", "productivity", new SocialLink(null, 29, "spreadsheet_dashboard.ir_actions_dashboard_action", null, null), SingletonLists.singletonListOf("kpi dashboards"), false, "list"),
                new MenuRecord("d-sub-list", "subscriptions", "Subscription Orders", "sales", new SocialLink(null, 29, "sale_subscription.sale_subscription_action", null, null), ListUtils.listOf("subscription list", "recurring orders"), false, "list"),
                new MenuRecord("d-rent-orders", "rental", "Rental Orders", "sales", new SocialLink(null, 29, "sale_renting.rental_order_action", null, null), SingletonLists.singletonListOf("rental list"), false, "list"),
                new MenuRecord("d-pos-orders", "pos", "POS Orders", "sales", new SocialLink("point_of_sale.menu_point_ofsale", 28, "point_of_sale.action_pos_pos_form", null, null), ListUtils.listOf("pos order list", "counter sales"), false, "list"),
                new MenuRecord("d-pos-sessions", "pos", "POS Sessions", "sales", new SocialLink("point_of_sale.menu_pos_session_all", 28, "point_of_sale.action_pos_session", null, null), ListUtils.listOf("sessions", "cash sessions"), false, "list"),
                new MenuRecord("d-mnt-requests", "maintenance", "Maintenance Requests", "supply", new SocialLink("maintenance.menu_m_request_form", 28, "maintenance.hr_equipment_request_action", null, null), ListUtils.listOf("breakdowns", "requests list"), false, "list"),
                new MenuRecord("d-mnt-equipment", "maintenance", "Equipment", "supply", new SocialLink("maintenance.menu_equipment_form", 28, "maintenance.hr_equipment_action", null, null), ListUtils.listOf("machines list", "assets"), false, "list"),
                new MenuRecord("d-repair-orders", "repairs", "Repair Orders", "supply", new SocialLink(null, 29, "repair.action_repair_order_tree", null, null), SingletonLists.singletonListOf("repair list"), false, "list"),
                new MenuRecord("d-web-site", "website", "Go to website", "website", new SocialLink(null, 27, null, "/", null), ListUtils.listOf("open website", "public site"), false, "external"),
                new MenuRecord("d-web-orders", "ecommerce", "Online orders", "website", new SocialLink(null, 29, "website_sale.action_orders_ecommerce", null, null), ListUtils.listOf("ecommerce orders", "web orders"), false, "list"),
                new MenuRecord("d-slides-courses", "elearning", "Courses", "website", new SocialLink(null, 29, "website_slides.slide_channel_action_overview", null, null), SingletonLists.singletonListOf("course list"), false, "list"),
                new MenuRecord("d-event-events", "events", "All Events", "marketing", new SocialLink(null, 29, "event.action_event_view", null, null), SingletonLists.singletonListOf("event list"), false, "list"),
                new MenuRecord("d-survey-list", "surveys", "All Surveys", "marketing", new SocialLink(null, 29, "survey.action_survey_form", null, null), SingletonLists.singletonListOf("survey list"), false, "list"),
                new MenuRecord("d-mail-mailings", "emailmarketing", "Mailings", "marketing", new SocialLink(null, 29, "mass_mailing.mailing_mailing_action_mail", null, null), ListUtils.listOf("email campaigns", "newsletters"), false, "list"),
                new MenuRecord("d-sms-list", "smsmarketing", "SMS Campaigns", "marketing", new SocialLink(null, 29, "mass_mailing_sms.mailing_mailing_action_sms", null, null), SingletonLists.singletonListOf("sms list"), false, "list"),
                new MenuRecord("d-set-general", "settings", "General Settings", "admin", new SocialLink(null, 29, "base_setup.action_general_configuration", null, null), ListUtils.listOf("general configuration", "company settings"), false, "app-settings")
        );
    }

    /**
     * Combined shortcut list of 99 records: the six builders in the order sales, finance,
     * inventory, service, hr and dashboard, followed by three records written inline (users,
     * companies, apps-list). Those three exist only in this field; no builder returns them. Like
     * apps, this must be declared above the static block, which reads it.
     */
    public static final List<MenuRecord> shortcuts = CollectionUtils.concat(CollectionUtils.concat(CollectionUtils.concat(CollectionUtils.concat(CollectionUtils.concat(CollectionUtils.concat(salesShortcuts(), financeShortcuts()), inventoryShortcuts()), serviceShortcuts()), hrShortcuts()), dashboardShortcuts()), ListUtils.listOf(
            new MenuRecord("d-set-users", "settings", "Users", "admin", new SocialLink(null, 29, "base.action_res_users", null, null), ListUtils.listOf("user list", "access rights", "\u0909\u092a\u092f\u094b\u0917\u0915\u0930\u094d\u0924\u093e", "\u0ab5\u0aaa\u0ab0\u0abe\u0ab6\u0a95\u0ab0\u0acd\u0aa4\u0abe"), false, "users"),
            new MenuRecord("d-set-companies", "settings", "Companies", "admin", new SocialLink(null, 29, "base.action_res_company_form", null, null), ListUtils.listOf("company list", "multi company"), false, "building"),
            new MenuRecord("d-apps-list", "apps", "Apps", "admin", new SocialLink(null, 29, "base.open_module_tree", null, null), ListUtils.listOf("install modules", "module list"), false, "grid")
    ));

    /**
     * Lookup from app key to entry, assigned once in the static block from apps; as a blank final
     * it has no value before that block runs. Being a LinkedHashMap, it iterates in insertion
     * order, which is the order of apps. The app keys in this file are distinct, so it ends up
     * holding all 63 entries.
     */
    public static final LinkedHashMap<String, AppEntry2> appsByKey;

    /**
     * Indexes a list by each entry's getKey(). The map is pre-sized from the list with a floor of
     * 16 and filled in list order. A repeated key replaces the earlier value but keeps the
     * position where that key was first inserted, since re-inserting into a LinkedHashMap does not
     * change its order. An empty list yields an empty map.
     */
    private static LinkedHashMap<String, AppEntry2> asMap(List<AppEntry2> apps) {
        // The list and the number 10 go to CollectionSizes.cappedSize, whose result goes to
        // Capacity.capacityFor. Only the result's use as the map's initial capacity matters here:
        // it affects how often the map rehashes as it fills, never which entries it holds.
        int capacity = Capacity.capacityFor(CollectionSizes.cappedSize(apps, 10));
        // Any value below 16, including zero or a negative one, is replaced by 16, so the
        // LinkedHashMap constructor never receives a negative capacity, which would throw
        // IllegalArgumentException. For example, a computed 9 becomes 16 while 84 passes through
        // unchanged. The map still grows past this size if more keys arrive.
        LinkedHashMap<String, AppEntry2> m = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
        // put stores references, so the map holds the very AppEntry2 instances in the list. An
        // entry reached through the map is the same object as the one in apps.
        for (AppEntry2 a : apps) m.put(a.getKey(), a);
        return m;
    }

    /**
     * Lookup from each record's getKey() to the MenuRecord, filled in the static block from
     * shortcuts in list order. Every record's second constructor argument is a key present in
     * apps, so a shortcut can be joined to its app through appsByKey.
     */
    public static final LinkedHashMap<String, MenuRecord> shortcutsByKey;

    static {
        // Java runs static field initialisers and static blocks top to bottom, and apps is
        // declared above this block, so asMap receives the full list. Placing this block above the
        // apps or shortcuts declaration would not compile, because reading those fields by simple
        // name before their declarations is an illegal forward reference.
        appsByKey = asMap(apps);
        // lookup of shortcuts by key, in catalogue order
        int capacity = Capacity.capacityFor(CollectionSizes.cappedSize(shortcuts, 10));
        // asMap accepts only List<AppEntry2>, so its sizing rule is written out again here for
        // MenuRecord. The result is at least 16, otherwise whatever capacityFor derives from the
        // shortcut list.
        LinkedHashMap<String, MenuRecord> m = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
        // A duplicate key would replace the earlier record while keeping its original position.
        // The key strings passed to the records in this file are all distinct, so all 99 records
        // are stored.
        for (MenuRecord r : shortcuts) m.put(r.getKey(), r);
        // The field is assigned only after the local map is fully populated, so it never refers to
        // a partly filled map, and the blank final is set exactly once as the compiler requires.
        shortcutsByKey = m;
    }
}
