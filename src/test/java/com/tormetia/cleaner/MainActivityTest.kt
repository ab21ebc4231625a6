/*
 * Drives MainActivity under Robolectric through its Compose UI: the permission gate, the scan, the
 * per-category totals, the confirmed cleanup and the refresh. Before each test, storage()
 * registers an external storage directory and places one sparse file per category. scan() launches
 * the activity, clicks SCAN DEVICE and waits for the completion text, because scanning finishes
 * asynchronously. Checkboxes are found by their position among toggleable nodes, so the tests rely
 * on cache being first and obsolete second.
 */
package com.tormetia.cleaner

import android.app.AppOpsManager
import android.app.Application
import android.os.Environment
import android.os.Process
import android.provider.Settings
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment

const val MB = 1024L * 1024

/** A sparse file of [bytes] in the external storage, last modified [daysOld] days ago. */
fun place(name: String, bytes: Long, daysOld: Int = 0): File {
    val file = File(Environment.getExternalStorageDirectory(), name)
    file.parentFile!!.mkdirs()
    // setLength makes the file report the size without writing data, so files of 150 MB or 2 GB
    // stay cheap to create.
    RandomAccessFile(file, "rw").use { it.setLength(bytes) }
    // 24L makes the product a Long; in Int it would overflow past about 24 days, and 40 days is
    // used below.
    file.setLastModified(System.currentTimeMillis() - daysOld * 24L * 60 * 60 * 1000)
    return file
}

// A tall screen, so that the whole Cleaner screen is in view and its buttons take clicks.
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1200dp")
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var cache: File
    private lateinit var obsolete: File
    private lateinit var apk: File
    private lateinit var large: File

    @Before
    fun storage() {
        ShadowEnvironment.addExternalDir("storage")
        // Gives a 1.5 MB cache file, a 3.0 MB obsolete file 40 days old, a 0.5 MB APK and a 150 MB
        // large file.
        cache = place("a.tmp", 3 * MB / 2)
        obsolete = place("Download/b.old", 3 * MB, daysOld = 40)
        apk = place("c.apk", MB / 2)
        large = place("Movies/d.mp4", 150 * MB)
    }

    private fun start() = ActivityScenario.launch(MainActivity::class.java)

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Polls for up to 10 seconds until some node contains the text as a substring, since scanning
     * and cleaning end asynchronously.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true))
            .fetchSemanticsNodes().isNotEmpty()
    }

    private fun scan() {
        start()
        click("SCAN DEVICE")
        waitFor("Scan completed successfully.")
    }

    private fun checkbox(index: Int) = compose.onAllNodes(isToggleable())[index]

    @Test
    fun startShowsTheCleanerScreen() {
        start()
        compose.onNodeWithText("CHID CLEANER").assertExists()
        compose.onNodeWithText("Cleaner").assertExists()
        compose.onNodeWithText("0").assertExists()
        compose.onNodeWithText("MB").assertExists()
        compose.onNodeWithText("SCAN DEVICE").assertIsEnabled()
        compose.onNodeWithText("Ready to scan your device.").assertExists()
    }

    @Test
    fun storageAccessIsAskedForUntilGranted() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val appOps = shadowOf(context.getSystemService(AppOpsManager::class.java))
        val op = AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE
        // MODE_IGNORED makes all-files access look denied, so the screen must block scanning.
        appOps.setMode(op, Process.myUid(), context.packageName, AppOpsManager.MODE_IGNORED)
        val scenario = start()
        compose.onNodeWithText("Permission required").assertExists()
        compose.onNodeWithText("SCAN DEVICE").assertIsNotEnabled()

        click("Allow Access")
        // Allow Access must open the system all-files access settings page for this package.
        scenario.onActivity {
            val intent = shadowOf(it).nextStartedActivity
            assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, intent.action)
            assertEquals("package:com.tormetia.cleaner", intent.dataString)
        }

        appOps.setMode(op, Process.myUid(), context.packageName, AppOpsManager.MODE_ALLOWED)
        // Going back through STARTED to RESUMED lets the activity notice the granted mode without
        // a relaunch.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.onNodeWithText("Permission required").assertDoesNotExist()
        compose.onNodeWithText("SCAN DEVICE").assertIsEnabled()
    }

    @Test
    fun scanShowsTheTrashByCategory() {
        scan()
        for (row in listOf("Cache files", "Obsolete files", "Large files", "Packages (APK)")) {
            compose.onNodeWithText(row).assertExists()
        }
        for (size in listOf("1.5 MB", "3.0 MB", "150.0 MB", "0.5 MB")) {
            compose.onNodeWithText(size).assertExists()
        }
        compose.onNodeWithText("Scanned 4 files.", substring = true).assertExists()
        // Only cache and obsolete count by default: 1.5 + 3.0 = 4.5 MB, leaving out the 150 MB and
        // 0.5 MB files.
        compose.onNodeWithText("4.5").assertExists()
        compose.onNodeWithText("CLEAN UP 4.5 MB").assertIsEnabled()
    }

    @Test
    fun tickedCategoriesMakeTheTotal() {
        // The cache grows to 2049.5 MB; with 3.0 MB obsolete that makes 2052.5 MB, shown as 2.00
        // GB (2052.5 / 1024 ≈ 2.004) with two decimals.
        place("e.tmp", 2048 * MB)
        scan()
        compose.onNodeWithText("2.00").assertExists()
        compose.onNodeWithText("CLEAN UP 2.00 GB").assertIsEnabled()
        // The two categories left out of the total can't be toggled here.
        checkbox(2).assertIsNotEnabled()
        checkbox(3).assertIsNotEnabled()

        // Unticking cache leaves only the 3.0 MB obsolete file; unticking obsolete too empties the
        // total and disables the button.
        checkbox(0).performClick()
        compose.onNodeWithText("CLEAN UP 3.0 MB").assertIsEnabled()
        checkbox(1).performClick()
        compose.onNodeWithText("0").assertExists()
        compose.onNodeWithText("CLEAN UP 0 MB").assertIsNotEnabled()
    }

    @Test
    fun cleanUpDeletesTheTickedCategoriesAfterConfirming() {
        scan()
        // Unticking obsolete leaves only the 1.5 MB cache file to clean.
        checkbox(1).performClick()
        click("CLEAN UP 1.5 MB")
        compose.onNodeWithText("Confirm cleanup").assertExists()
        // Cancel must close the dialog without deleting anything.
        click("Cancel")
        compose.onNodeWithText("Confirm cleanup").assertDoesNotExist()
        assertTrue(cache.exists())

        click("CLEAN UP 1.5 MB")
        click("Clean")
        waitFor("deleted successfully.")
        compose.onNodeWithText("1 files deleted successfully.").assertExists()
        // After cleanup the screen offers a new scan again, and only the cache file is gone.
        compose.onNodeWithText("SCAN DEVICE").assertExists()
        assertFalse(cache.exists())
        assertTrue(obsolete.exists() && apk.exists() && large.exists())
    }

    @Test
    fun refreshDropsTheResult() {
        scan()
        // Refresh clears the scan result and returns to the initial ready state.
        click("Refresh")
        compose.onNodeWithText("Cache files").assertDoesNotExist()
        compose.onNodeWithText("SCAN DEVICE").assertIsEnabled()
        compose.onNodeWithText("Ready to scan your device.").assertExists()
    }
}
