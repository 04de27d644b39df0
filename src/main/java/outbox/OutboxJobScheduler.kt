package outbox

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import com.synoria.capture.data.OutboxJobService

/**
 * Schedules [OutboxJobService] to run once a network is available. If a job is already
 * pending, this is a no-op; any failure is swallowed.
 */
object OutboxJobScheduler {
    fun scheduleJob(ctx: Context) {
        runCatching {
            val sched = ctx.getSystemService(JobScheduler::class.java) ?: return@runCatching
            // Scheduling again with the same id would replace a pending job, so an existing one is
            // left as it is.
            if (sched.getPendingJob(2923) != null) return@runCatching
            // Retries start at 30 s and double each time, giving 30, 60, then 120 s. A job that is
            // not persisted is lost on reboot.
            val job = JobInfo.Builder(2923, ComponentName(ctx, OutboxJobService::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setBackoffCriteria(30000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .setPersisted(false)
                .build()
            sched.schedule(job)
        }
    }
}
