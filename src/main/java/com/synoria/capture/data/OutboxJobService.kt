package com.synoria.capture.data

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import outbox.AppContainer
import outbox.OutboxFlusher
import outbox.OutboxJobScheduler

/**
 * The outbox job (id 2923, see [OutboxJobScheduler]): once a network is there it sends the queued
 * saves on a background thread, then reports the job finished.
 */
class OutboxJobService : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        Thread({ runJobWork(this, params) }, "oqc-outbox-job").start()
        return true
    }

    // The worker keeps what it could not send; the next connect or job sends it.
    override fun onStopJob(params: JobParameters): Boolean = false

    companion object {
        @JvmStatic
        fun schedule(ctx: Context) = OutboxJobScheduler.scheduleJob(ctx)

        @JvmStatic
        fun scheduleJob(ctx: Context) = OutboxJobScheduler.scheduleJob(ctx)

        /** Flushes the outbox, waits for its worker to drain or stop, and finishes the job. */
        @JvmStatic
        fun runJobWork(service: OutboxJobService, params: JobParameters) {
            try {
                // The system may start the job in a fresh process, before App's startup task has set up the container.
                AppContainer.init(service)
                val flusher = AppContainer.outboxSettings
                OutboxFlusher.flush(flusher)
                // The flush and the worker it starts are children of the flusher's scope.
                runBlocking { flusher.scope.coroutineContext.job.children.toList().forEach { it.join() } }
            } finally {
                service.jobFinished(params, false)
            }
        }
    }
}
