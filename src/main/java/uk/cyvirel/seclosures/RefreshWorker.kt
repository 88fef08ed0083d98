package uk.cyvirel.seclosures

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches fresh data, redraws the widget and checks for alerts. Runs are chained as one-off requests
 * with the interval stored in prefs; a 15-minute periodic request is registered as a backstop.
 */
class RefreshWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val ctx = applicationContext
        val repo = Repository(ctx)
        // The loading flag is set and the widget redrawn before the fetch, so the widget shows it
        // is busy while the refresh runs.
        ClosuresWidget.setLoading(ctx, true)
        ClosuresWidget.updateAll(ctx)
        repo.refresh(repo.needsFull())
        ClosuresWidget.setLoading(ctx, false)
        ClosuresWidget.updateAll(ctx)
        Notifier.check(ctx)
        // Periodic and immediate runs carry no chain tag, so they never start a second chain.
        if (tags.contains(TAG_CHAIN)) scheduleNext(ctx)   // only a chained run schedules the next
        Result.success()
    }

    companion object {
        private const val PERIODIC = "closures-periodic"           // always-on backstop
        private const val NEXT = "closures-next"                    // the chained, configurable-interval run
        private const val NOW = "closures-now"                      // one-off immediate run
        private const val TAG_CHAIN = "chain"

        /**
         * Every run waits until a network connection is available.
         */
        private val network = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

        /** (Re)start everything using the interval stored in prefs. [replace] restarts a pending run. */
        fun schedule(context: Context, replace: Boolean = false) {
            val periodic = PeriodicWorkRequestBuilder<RefreshWorker>(15, TimeUnit.MINUTES)
                .setConstraints(network).build()
            // KEEP leaves an existing periodic request as it is, so calling schedule again doesn't
            // reset its timer.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC, ExistingPeriodicWorkPolicy.KEEP, periodic)
            scheduleNext(context, if (replace) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP)
        }

        /**
         * The default policy matters because this is called from inside a running chained job.
         * APPEND_OR_REPLACE queues the next run behind that job, where KEEP would drop it.
         */
        private fun scheduleNext(context: Context, policy: ExistingWorkPolicy = ExistingWorkPolicy.APPEND_OR_REPLACE) {
            // A stored 2 becomes 5 and 90 becomes 60.
            val mins = Repository(context).refreshMinutes.coerceIn(5, 60)
            val next = OneTimeWorkRequestBuilder<RefreshWorker>()
                .setInitialDelay(mins.toLong(), TimeUnit.MINUTES)
                .setConstraints(network).addTag(TAG_CHAIN).build()
            WorkManager.getInstance(context).enqueueUniqueWork(NEXT, policy, next)
        }

        /** Run immediately. Leaves the chain untouched. */
        fun refreshNow(context: Context) {
            val now = OneTimeWorkRequestBuilder<RefreshWorker>()
                .setConstraints(network).build()
            // While an immediate run is still pending, further requests are ignored.
            WorkManager.getInstance(context).enqueueUniqueWork(NOW, ExistingWorkPolicy.KEEP, now)
        }

        fun cancel(context: Context) {
            // A pending immediate run is left to finish.
            WorkManager.getInstance(context).cancelUniqueWork(PERIODIC)
            WorkManager.getInstance(context).cancelUniqueWork(NEXT)
        }
    }
}
