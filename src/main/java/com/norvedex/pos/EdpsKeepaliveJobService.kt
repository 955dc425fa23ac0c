/*
 * Periodic job that pokes the host every 15 minutes on any network. schedule registers the job
 * once, unless it is already pending. onStartJob runs EdpsKeepalive.poke on a daemon thread and
 * then finishes the job, asking for a retry when the poke returned false.
 */
package com.norvedex.pos

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context

/** Periodic keepalive; a failed poke asks the scheduler for a retry. */
class EdpsKeepaliveJobService : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        Thread {
            val ok = EdpsKeepalive.poke(this)
            // true when the poke failed, so the scheduler retries with backoff before the next
            // period.
            jobFinished(params, !ok)
        }.apply { isDaemon = true }.start()
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = true

    companion object {
        const val JOB_ID = 41_001
        /**
         * 15 min = 900,000 ms, the shortest period JobScheduler accepts.
         */
        const val INTERVAL_MS = 15L * 60 * 1_000

        fun schedule(context: Context) {
            val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
            if (scheduler.getPendingJob(JOB_ID) != null) return
            val job = JobInfo.Builder(JOB_ID, ComponentName(context, EdpsKeepaliveJobService::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(INTERVAL_MS)
                .build()
            scheduler.schedule(job)
        }
    }
}
