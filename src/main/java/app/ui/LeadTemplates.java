package app.ui;

import java.util.List;

/** Preset records: a label, a line describing what is pre-filled, the record type and its values. */
public abstract class LeadTemplates {

    /** All templates. */
    public static final List<RequestData> templates =
            kotlin.collections.CollectionsKt.listOf(new RequestData[]{
              new RequestData(
                  /* label= */ "Solar lead",
                  /* description= */ "Source WhatsApp, priority Medium",
                  /* model= */ "lead",
                  /* values= */ kotlin.collections.MapsKt.mapOf(
                            new kotlin.Pair("source_id", "WhatsApp"),
                            new kotlin.Pair("priority", "1"))),
              new RequestData(
                  /* label= */ "Support ticket",
                  /* description= */ "Priority High",
                  /* model= */ "ticket",
                  /* values= */ kotlin.collections.MapsKt.mapOf(new kotlin.Pair("priority", "2"))),
              new RequestData(
                  /* label= */ "Recruitment",
                  /* description= */ "Source LinkedIn",
                  /* model= */ "applicant",
                  /* values= */ kotlin.collections.MapsKt.mapOf(
                      new kotlin.Pair("source_id", "LinkedIn")))});
}
