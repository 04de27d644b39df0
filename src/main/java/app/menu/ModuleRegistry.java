/*
 * Static table mapping short record kinds to a pair of model name and display label.
 */
package app.menu;

import common.MapUtils;

import kotlin.Pair;

import java.util.LinkedHashMap;

public abstract class ModuleRegistry {

    /**
     * Example: key "task" gives Pair("project.task", "Project"); lookups use the plain kind
     * string.
     */
    public static final LinkedHashMap modules = MapUtils.ofEntries(new Pair("lead", new Pair("crm.lead", "CRM")), new Pair("contact", new Pair("res.partner", "Contacts")), new Pair("applicant", new Pair("hr.applicant", "Recruitment")), new Pair("task", new Pair("project.task", "Project")), new Pair("ticket", new Pair("helpdesk.ticket", "Helpdesk")), new Pair("activity", new Pair("mail.activity", "Discuss")), new Pair("meeting", new Pair("calendar.event", "Calendar")));
}
