/*
 * Runs scanStorage against files placed in external storage and checks how it sorts them into
 * cache, obsolete, large and APK lists and how many files it counts.
 */
package com.tormetia.cleaner

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ScanStorageTest {
    private fun scan() = runBlocking { scanStorage() }

    private fun List<java.io.File>.names() = map { it.name }

    @Test
    fun cacheFilesGoByExtensionInAnyCase() {
        // Only the last extension matters, so e.tmp.txt is not a cache file.
        listOf("a.tmp", "b.TEMP", "c.cache", "d.txt", "e.tmp.txt").forEach { place(it, 1) }
        assertEquals(setOf("a.tmp", "b.TEMP", "c.cache"), scan().cacheFiles.names().toSet())
    }

    @Test
    fun backupsAreObsoleteOnlyAfterThirtyDays() {
        // 31 days counts as obsolete, 29 does not.
        place("old.bak", 1, daysOld = 31)
        place("new.old", 1, daysOld = 29)
        assertEquals(listOf("old.bak"), scan().obsoleteFiles.names())
    }

    @Test
    fun androidDataAndObbAreSkippedAndOnlyFilesAreCounted() {
        listOf("Android/data/a.tmp", "Android/obb/b.tmp", "Android/media/c.tmp", "data/d.tmp")
            .forEach { place(it, 1) }
        val result = scan()
        assertEquals(setOf("c.tmp", "d.tmp"), result.cacheFiles.names().toSet())
        // Only the two files outside Android/data and Android/obb are counted; directories add
        // nothing.
        assertEquals(2, result.scannedCount)
    }

    @Test
    fun largeFilesStartAtHundredMegabytesLargestFirst() {
        place("x.bin", 100 * MB)
        // Exactly 100 MB counts as large while one byte less does not, and z.apk lands in both
        // lists.
        place("y.bin", 100 * MB - 1)
        place("z.apk", 300 * MB)
        val result = scan()
        assertEquals(listOf("z.apk", "x.bin"), result.largeFiles.names())
        assertEquals(listOf("z.apk"), result.apkFiles.names())
    }
}
