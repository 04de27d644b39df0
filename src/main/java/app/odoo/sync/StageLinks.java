/*
 * Static map from four record model names to StageSpec entries, each giving a stage model, one
 * field name and a list of further field names.
 */
package app.odoo.sync;

import app.util.ListHelpers;
import common.ListUtils;
import common.MapUtils;
import kotlin.Pair;

public abstract class StageLinks {
    /** The per-model stage specs. */
    public static final Object stageFields = MapUtils.mapOf(new Pair[]{
            new Pair("crm.lead",
                    new StageSpec("crm.stage", "team_id",
                            ListUtils.asList(new String[]{"team_ids", "team_id"}))),
            new Pair("hr.applicant",
                    new StageSpec("hr.recruitment.stage", "job_id",
                            ListHelpers.singletonListOf("job_ids"))),
            new Pair("helpdesk.ticket",
                    new StageSpec("helpdesk.stage", "team_id",
                            ListHelpers.singletonListOf("team_ids"))),
            new Pair("project.task",
                    new StageSpec("project.task.type", "project_id",
                            ListHelpers.singletonListOf("project_ids")))});
}
