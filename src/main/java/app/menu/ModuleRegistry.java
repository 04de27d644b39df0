/*
 * Static table mapping short record kinds to a pair of model name and display label.
 */
package app.menu;

import common.MapUtils;

import error.Pair2;

import java.util.LinkedHashMap;

public abstract class ModuleRegistry {

    /**
     * Example: key "task" gives Pair2("project.task", "Project"); lookups use the plain kind
     * string.
     */
    public static final LinkedHashMap modules = MapUtils.ofEntries(new Pair2("lead", new Pair2("crm.lead", "CRM")), new Pair2("contact", new Pair2("res.partner", "Contacts")), new Pair2("applicant", new Pair2("hr.applicant", "Recruitment")), new Pair2("task", new Pair2("project.task", "Project")), new Pair2("ticket", new Pair2("helpdesk.ticket", "Helpdesk")), new Pair2("activity", new Pair2("mail.activity", "Discuss")), new Pair2("meeting", new Pair2("calendar.event", "Calendar")));
}
