/*
 * Deletes the regular files from the scan's cache and obsolete lists whose flags are set,
 * returning how many deletions succeeded; failed deletions and exceptions are skipped.
 */
package com.tormetia.cleaner

import androidx.compose.runtime.MutableState
import java.io.File

suspend fun deleteSelected(
    scan: ScanResult,
    selectCache: MutableState<Boolean>,
    selectObsolete: MutableState<Boolean>
): Int {
    val filesToDelete = mutableListOf<File>()
    
    if (selectCache.value) {
        filesToDelete.addAll(scan.cacheFiles)
    }
    if (selectObsolete.value) {
        filesToDelete.addAll(scan.obsoleteFiles)
    }
    
    var deletedCount = 0
    
    // Supprimer les fichiers un par un
    for (f in filesToDelete.distinct()) {
        try {
            if (f.isFile && f.delete()) {
                deletedCount++
            }
        } catch (_: Exception) {
        }
    }
    
    return deletedCount
}
