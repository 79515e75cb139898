/*
 * Background WorkManager worker that succeeds only when the device's current active network
 * reports internet capability, and otherwise returns retry so WorkManager runs it again later.
 * doWork relies entirely on isInternetAvailable, which returns false as soon as either the active
 * network or its capabilities come back null.
 */
package ru.c17.dcu.period_test

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import androidx.work.Worker
import androidx.work.WorkerParameters

class InternetCheckWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {

    override fun doWork(): Result {

        return if (isInternetAvailable()) {
            Result.success()
        } else {
            Result.retry() // Worker будет перезапущен, если нет интернета
        }
    }

    private fun isInternetAvailable(): Boolean {
        val connectivityManager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false

        // NET_CAPABILITY_INTERNET means the network claims internet access; it does not mean that
        // access has been validated.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
