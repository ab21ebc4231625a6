/*
 * Checks against real files in a temporary folder that deleteSelected removes only the ticked
 * categories and returns how many files it actually removed.
 */
package com.tormetia.cleaner

import androidx.compose.runtime.mutableStateOf
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class DeleteSelectedTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun deletesTheTickedListsOnlyAndCountsWhatIsGone() {
        val (cache, gone, obsolete, large, apk) =
            listOf("a.tmp", "b.old", "c.old", "d.mp4", "e.apk").map { folder.newFile(it) }
        // Removed beforehand, so the expected count of 1 shows that a file already missing is not
        // counted.
        gone.delete()
        val scan = ScanResult(listOf(cache), listOf(gone, obsolete), listOf(large), listOf(apk), 5)

        val deleted = runBlocking {
            // With false then true, only the obsolete list is cleaned.
            deleteSelected(scan, mutableStateOf(false), mutableStateOf(true))
        }

        assertEquals(1, deleted)
        assertTrue(cache.exists() && !obsolete.exists() && large.exists() && apk.exists())
    }
}
