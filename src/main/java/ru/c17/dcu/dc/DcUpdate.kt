/*
 * Looks for newer APK builds of the app, locally and on the server. checkVersion runs on an IO
 * coroutine and asks the server for an update path relative to the larger of the compiled build
 * number and the stored one. It downloads the file unless a non-empty copy already exists, stores
 * the parsed build number in LocalSettings and reports on the main thread. findUpdateFileApk scans
 * the download directory for a saved APK with a higher build number. Both parse build numbers from
 * file names with getVersionFromPath.
 */
package ru.c17.dcu.dc

import java.io.File
import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.ixdaza.core_settings.LocalSettings
import ru.c17.dcu.utils.FileLoader
import ru.c17.dcu.utils.StringLoader

class DcUpdate: DcApi() {

    /**
     * Receives the alert decision and the build number that was compared.
     */
    interface ICheckVersion {
        fun onCheckVersion(hasNewVersion: Boolean, ver: Long)
    }

    companion object {

        private const val ONE_HOUR_SECONDS_COUNT = 60 * 60 /* 1h */
        /**
         * Build number of the running app, compared against numbers parsed from file names.
         */
        private fun versionNum(): Long {
            return 807L
        }

        // Takes the build number from a file name of the form name_a.b.c.build.apk
        internal fun getVersionFromPath(path: String?): Long {
            if (path.isNullOrEmpty()) return 0L
            val ar = path.substringAfterLast("/").removeSuffix(".apk").split("_")
            if (ar.size != 2) return 0L
            val ar1 = ar[1].split(".")
            if (ar1.size != 4) return 0L
            return try {
                (ar1[3]).toLong()
            } catch (e: NumberFormatException) {
                0
            }

        }


        /**
         * Returns the local file path, or null when the reply is missing or not an .apk path, the
         * name is rejected, or the download throws.
         */
        internal fun loadFileFromServerIfNeed(host: String, currentVersion: Long): String? {
            val headers = HashMap<String, String>()

            val url = host + "api/get-apk-update/" + currentVersion
            val fullPath = StringLoader.getRequest(url, headers)

            if (fullPath == null || !fullPath.endsWith(".apk")) return null

            val downloadUrl = host + fullPath
            val fileName = fullPath.substringAfterLast("/")
            if (fileName.isEmpty() || fileName.contains("\\")) return null
            val fullPathForFile = FileLoader.getFullPathForFile(fileName)
            val existingFile = File(fullPathForFile)
            if (existingFile.exists()) {
                val fileSize = existingFile.length()
                if (fileSize > 0) return fullPathForFile
            }
            try {
                FileLoader.download(downloadUrl, fileName)
            } catch (ignored: Exception) {
                return null
            }
            return fullPathForFile

        }


        fun findUpdateFileApk(s: CoroutineScope, listener: IAction) {
            s.launch(Dispatchers.IO) {
                var fullPath: String? = null
                val currentVersion = versionNum()
                val dir = FileLoader.getFullPathForFile("")
                val updateFiles = File(dir).listFiles()
                // listFiles returns null for a missing or unreadable directory, and fullPath then
                // stays null.
                if (updateFiles!=null && updateFiles.isNotEmpty()){
                    for (file in updateFiles){
                        if (file.path.endsWith(".apk")){
                            val updateVersion = getVersionFromPath(file.path)
                            // The first match in listing order is taken, which need not be the
                            // highest build.
                            if (updateVersion> currentVersion){
                                fullPath = file.path
                                break
                            }
                        }
                    }
                }

                // The listener gets null when no newer file was found.
                launch(Dispatchers.Main) {
                    listener.onAction(fullPath)
                }
            }
        }


        fun checkVersion(s: CoroutineScope, listener: ICheckVersion): Job {
            return s.launch(Dispatchers.IO) {
                val currentVersion = versionNum()
                val maxVersionLocal = LocalSettings.DcSettings.getVersion()
                val maxVersion = max(currentVersion, maxVersionLocal)
                val path = loadFileFromServerIfNeed(HOST, maxVersion)
                // Without a server result, the stored version is reported unchanged.
                var ver = maxVersionLocal
                if (!path.isNullOrEmpty()){
                    ver = getVersionFromPath(path)
                    LocalSettings.DcSettings.setVersion(ver)
                }
                // The save time is compared in seconds, which is why the current milliseconds are
                // divided by 1000.
                val lastLoadTime = LocalSettings.DcSettings.versionSaveTime
                // Alert only for a newer build and at most once per hour since the last save
                val needAlert: Boolean = ver>currentVersion && System.currentTimeMillis()/1000-lastLoadTime>ONE_HOUR_SECONDS_COUNT
                withContext(Dispatchers.Main) {
                    listener.onCheckVersion(needAlert, ver)
                }
            }
        }

    }
}
