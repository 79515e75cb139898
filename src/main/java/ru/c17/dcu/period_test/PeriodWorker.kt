/*
 * Periodic WorkManager job that counts its own runs in private SharedPreferences and posts each
 * count as a JSON log to the server. The companion's start enqueues the request under TAG and
 * requires a connected network, stop cancels everything under that TAG, and status reads the
 * stored counter. doWork and status share the preferences file, which is also named by TAG.
 */
package ru.c17.dcu.period_test

import android.content.Context

import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONObject

import ru.c17.dcu.dc.DcApi
import ru.c17.dcu.utils.StringLoader

class PeriodWorker(
    context: Context, workerParams: WorkerParameters
) : Worker(context, workerParams) {

    override fun doWork(): Result {
        return try {
            val sp = applicationContext.getSharedPreferences(TAG, Context.MODE_PRIVATE)
            // The log uses the value read before the increment, so the first run stores 1 but
            // sends "background counter = 0".
            val c = sp.getInt("counter", 0)

            sp.edit().putInt("counter", c + 1).apply()

            // The POST runs in a fire-and-forget coroutine, so doWork returns success without
            // waiting for the request or learning whether it failed.
            GlobalScope.launch(Dispatchers.IO) {
                val body =
                    JSONObject().apply { put("body", "background counter = $c") }.toString()
                StringLoader.postRequest(DcApi.api() + "/add-log-tst", body, DcApi.headers())
            }

            Result.success()
        } catch (e: Exception) {
            Result.failure()
        }
    }

    companion object {
        const val TAG = "period-worker-tag"

        /**
         * Enqueuing adds a new request on each call; nothing here replaces work that is already
         * queued under the same tag.
         */
        fun start(ctx: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // Создаем задачу, которая запускается каждые 15 минут
            val workRequest = PeriodicWorkRequestBuilder<PeriodWorker>(
                15, TimeUnit.MINUTES,  // Минимальный интервал в 15 минут
                15, TimeUnit.MINUTES   // Время гибкости
            )
                .addTag(TAG)
                .setConstraints(constraints)
                .build()

            WorkManager.getInstance(ctx).enqueue(workRequest)
        }

        fun stop(ctx: Context) {
            WorkManager.getInstance(ctx).cancelAllWorkByTag(TAG)
        }

        /**
         * Uses -1 as the default rather than 0, so "-1" means no run has saved a counter yet,
         * while "0" cannot occur once a run has finished.
         */
        fun status(ctx: Context) : String {
            val sp = ctx.getSharedPreferences(TAG, Context.MODE_PRIVATE)
            val c = sp.getInt("counter", -1)

            return c.toString()
        }
    }
}
