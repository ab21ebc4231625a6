/*
 * Walks shared external storage recursively, placing each regular file into cache, obsolete, large
 * or APK lists by extension, age and size. The nested inspect closes over these lists and the
 * scanned counter, so both limits apply across the whole tree, and one file can land in several
 * lists, such as a large .tmp. Large files are sorted biggest first before the ScanResult is
 * built.
 */
package com.tormetia.cleaner

import android.os.Environment
import java.io.File

suspend fun scanStorage(): ScanResult {
    val cacheFiles = mutableListOf<File>()
    val obsoleteFiles = mutableListOf<File>()
    val largeFiles = mutableListOf<File>()
    val apkFiles = mutableListOf<File>()
    var scanned = 0

    val now = System.currentTimeMillis()
    val thirtyDaysMs = 30L * 24 * 60 * 60 * 1000

    val root = Environment.getExternalStorageDirectory()

    fun inspect(dir: File, depth: Int) {
        // Recursion stops below depth 15 or after 30000 files; a null listFiles result skips the
        // directory.
        if (depth > 15 || scanned >= 30000) return
        val kids = dir.listFiles() ?: return
        for (f in kids) {
            if (scanned >= 30000) break

            // Do not scan Android/data or Android/obb
            if (f.isDirectory && (f.name == "data" || f.name == "obb") && dir.name == "Android") continue

            if (f.isDirectory) {
                inspect(f, depth + 1)
            } else if (f.isFile) {
                scanned++
                val ext = f.extension.lowercase()

                when {
                    ext == "tmp" || ext == "temp" || ext == "cache" -> cacheFiles.add(f)
                    ext == "bak" || ext == "old" -> {
                        // Example: a .bak modified 31 days ago is older than 2,592,000,000 ms and
                        // is listed; one modified 10 days ago is not.
                        if (now - f.lastModified() > thirtyDaysMs) {
                            obsoleteFiles.add(f)
                        }
                    }
                }
                
                if (ext == "apk") {
                    apkFiles.add(f)
                }

                // "large files" definition: >= 100MB
                if (f.length() >= 100L * 1024 * 1024) {
                    largeFiles.add(f)
                }
            }
        }
    }

    inspect(root, 0)

    val sortedLarge = largeFiles.sortedByDescending { it.length() }
    return ScanResult(cacheFiles, obsoleteFiles, sortedLarge, apkFiles, scanned)
}
