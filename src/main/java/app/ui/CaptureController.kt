package app.ui

import app.capture.model.PlanStore

/** A capture as RemoteSyncTask's lead extraction and plan save read it: its host and dependencies. */
internal interface CaptureController {
    val host: CaptureHost

    fun dependencies(): CaptureDependencies
}

/** The capture's host: the plan store a save writes to. */
internal interface CaptureHost {
    val planStore: PlanStore
}

/** The capture's dependencies: the model that extracts a lead. */
internal interface CaptureDependencies {
    val extractor: LeadExtractionModel
}

/** Extracts a lead from a prompt. */
internal interface LeadExtractionModel {
    suspend fun extract(request: String): Any?
}
