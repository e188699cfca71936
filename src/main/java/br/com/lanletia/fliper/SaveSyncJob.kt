/*
 * Runs the cloud save upload as a scheduled job on its own thread, and asks for a retry when the
 * upload returns an error.
 */
package br.com.lanletia.fliper

import android.app.job.JobParameters
import android.app.job.JobService

class SaveSyncJob : JobService() {
    @Volatile private var worker: Thread? = null

    override fun onStartJob(params: JobParameters): Boolean {
        val cloud = SaveCloud(applicationContext)
        if (!cloud.enabled()) return false
        worker = Thread {
            val result = cloud.upload()
            jobFinished(params, result.error != null)
        }.apply {
            name = "fliper-saves"
            start()
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        worker?.interrupt()
        // Returning true asks the scheduler to run the stopped job again later.
        return true
    }
}
