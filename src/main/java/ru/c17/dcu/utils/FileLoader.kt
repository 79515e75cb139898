/*
 * Maps file names to the app's private files directory and to a content URI, and downloads a URL
 * into that directory.
 */
package ru.c17.dcu.utils

import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import kotlin.io.use
import ru.c17.dcu.app.app

class FileLoader {
    companion object {
        fun getUriForFile(path: String): Uri {
            // Only the last path segment is kept, so directories are dropped; a path ending in "/"
            // gives an empty name.
            val divided = path.split("/")
            val fileName = divided.last()
            val uriString = "content://ru.c17.dcu/files/$fileName"
            return Uri.parse(uriString)
        }

        fun getFullPathForFile(fileName: String): String {
            var path = app().filesDir.absolutePath
            path += File.separator + fileName
            return path
        }

        fun download(link: String, fileName: String) {
            // Blocks on network and disk, so callers need a background thread; both streams close
            // even if copying throws, and an existing file is overwritten.
            URL(link).openStream().use { input ->
                FileOutputStream(File(getFullPathForFile(fileName))).use { output ->
                    input.copyTo(output)
                }
            }
        }
    }
}
