/*
 * Hosts the cleaner's single Compose screen. The activity tracks whether all-files storage access
 * is granted and hands that flag to ChidCleanerApp, which runs a scan, shows per-category byte
 * totals and deletes the chosen categories after a confirmation dialog. Scanning and deletion run
 * on the IO dispatcher inside the composable's coroutine scope, and their results come back
 * through callbacks that write the screen's remembered state. The main button follows a cycle:
 * scan while no result is held, then confirm and clean, after which the result is cleared so the
 * next press scans again. formatSize turns byte totals into the text used in the circle, rows and
 * button.
 */
package com.tormetia.cleaner

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    /**
     * Backed by Compose state, so the read inside setContent recomposes the screen whenever
     * onCreate or onResume reassigns it.
     */
    var hasAccess by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before setContent so the first composition already shows or hides the permission
        // card.
        hasAccess = checkAccess()
        setContent {
            ChidCleanerApp(
                hasAccess,
                { requestAccess() }
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Rechecked on every resume because access is granted in a system settings screen and the
        // user comes back here; the new value reaches the UI through the state-backed property.
        hasAccess = checkAccess()
    }

    /**
     * From API level R onward the answer comes from Environment.isExternalStorageManager; on older
     * releases this returns true without checking anything.
     */
    private fun checkAccess(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            true
        }
    }

    /**
     * Opens the all-files access settings page for this package; if starting that intent throws,
     * the general all-files access list is opened instead. On releases before R nothing happens.
     */
    private fun requestAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION).apply {
                    data = Uri.parse("package:$packageName")
                }
                startActivity(intent)
            } catch (_: Exception) {
                startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
            }
        }
    }
}


internal val Orange = Color(0xFFFF6338)
private val OrangeLight = Color(0xFFFFF0EA)
private val Background = Color.White
private val TextDark = Color(0xFF171717)
private val TextGray = Color(0xFF858585)
private val Line = Color(0xFFECECEC)

/**
 * Access state and the request callback come from the activity, while scan result, progress,
 * status text, dialog visibility and checkbox choices live in remember blocks, which survive
 * recomposition but not recreation of the activity.
 */
@Composable
fun ChidCleanerApp(
    hasAccess: Boolean,
    onRequestAccess: () -> Unit
) {
    // Coroutines started by scanDevice and cleanSelected run in this scope and are cancelled if
    // this composable leaves the composition.
    val scope = rememberCoroutineScope()

    // Null means no scan has run since start, Refresh or the last cleanup; it decides whether the
    // main button scans or cleans.
    var scanResult by remember {
        mutableStateOf<ScanResult?>(null)
    }

    var isScanning by remember {
        mutableStateOf(false)
    }

    var statusMessage by remember {
        mutableStateOf("Ready to scan your device.")
    }

    var showDeleteDialog by remember {
        mutableStateOf(false)
    }

    // Checkbox choices for the only two deletable categories; both are set back to true whenever a
    // new scan result arrives.
    var deleteCache by remember {
        mutableStateOf(true)
    }

    var deleteObsolete by remember {
        mutableStateOf(true)
    }

    // Totals are recomputed on each recomposition by calling length() per listed file; a file that
    // no longer exists reports 0, so totals shrink if files vanish after the scan.
    val cacheBytes = scanResult?.cacheFiles?.sumOf {
        it.length()
    } ?: 0L

    val obsoleteBytes = scanResult?.obsoleteFiles?.sumOf {
        it.length()
    } ?: 0L

    val largeBytes = scanResult?.largeFiles?.sumOf {
        it.length()
    } ?: 0L

    val apkBytes = scanResult?.apkFiles?.sumOf {
        it.length()
    } ?: 0L

    // Only cache and obsolete bytes can be selected; large files and APKs never count. Example:
    // cache 3,145,728 bytes checked and obsolete 2,097,152 bytes unchecked gives 3,145,728, shown
    // as 3.0 MB.
    val selectedTrash =
        (if (deleteCache) cacheBytes else 0L) +
                (if (deleteObsolete) obsoleteBytes else 0L)

    // The dialog is composed only while showDeleteDialog is true; every button and an outside
    // dismissal set it false first.
    if (showDeleteDialog) {
        // Confirming passes the current result and checkbox values to cleanSelected, which clears
        // scanResult once deletion finishes.
        AlertDialog(
            onDismissRequest = {
                showDeleteDialog = false
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDeleteDialog = false
                        cleanSelected(
                            scope = scope,
                            result = scanResult,
                            deleteCache = deleteCache,
                            deleteObsolete = deleteObsolete,
                            onScanResultChange = { scanResult = it },
                            onMessageChange = {
                                statusMessage = it
                            }
                        )
                    }
                ) {
                    Text(
                        text = "Clean",
                        color = Orange,
                        fontWeight = FontWeight.Bold
                    )
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showDeleteDialog = false
                    }
                ) {
                    Text(
                        text = "Cancel",
                        color = TextGray
                    )
                }
            },
            title = {
                Text(
                    text = "Confirm cleanup",
                    color = TextDark,
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Text(
                    text = "CHID CLEANER will delete selected trash files.",
                    color = TextGray
                )
            }
        )
    }

    // The whole column scrolls, so content taller than the display stays reachable.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Background)
            .verticalScroll(rememberScrollState())
            .padding(
                horizontal = 24.dp,
                vertical = 20.dp
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment =
            Alignment.CenterHorizontally
    ) {
        // The back arrow and gear are plain Text glyphs with no click handlers.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement =
                Arrangement.SpaceBetween,
            verticalAlignment =
                Alignment.CenterVertically
        ) {
            Text(
                text = "‹",
                color = TextDark,
                fontSize = 36.sp
            )

            Text(
                text = "CHID CLEANER",
                color = TextDark,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )

            Text(
                text = "⚙",
                color = TextDark,
                fontSize = 25.sp
            )
        }

        Spacer(
            modifier =
                Modifier.height(28.dp)
        )

        Text(
            text = "Cleaner",
            modifier =
                Modifier.fillMaxWidth(),
            color = TextDark,
            fontSize = 36.sp,
            fontWeight =
                FontWeight.Normal
        )

        Spacer(
            modifier =
                Modifier.height(40.dp)
        )

        Box(
            modifier = Modifier
                .size(260.dp)
                .background(
                    OrangeLight,
                    CircleShape
                )
                .border(
                    5.dp,
                    Orange.copy(
                        alpha = 0.35f
                    ),
                    CircleShape
                ),
            contentAlignment =
                Alignment.Center
        ) {
            Column(
                horizontalAlignment =
                    Alignment.CenterHorizontally
            ) {
                // formatSize always yields a number, one space and a unit, so it is split at that
                // space: the number goes in the large text and the unit below. Example:
                // 1,610,612,736 bytes gives 1.50 GB, so 1.50 above GB; zero gives 0 above MB.
                Text(
                    text =
                        formatSize(
                            selectedTrash
                        ).substringBefore(
                            " "
                        ),
                    color = Color.Black,
                    fontSize = 55.sp,
                    fontWeight =
                        FontWeight.Normal
                )

                Text(
                    text =
                        formatSize(
                            selectedTrash
                        )
                            .substringAfter(" "),
                    color = TextDark,
                    fontSize = 15.sp
                )

                Spacer(
                    modifier =
                        Modifier.height(5.dp)
                )

                Text(
                    text = "Trash size",
                    color = TextGray,
                    fontSize = 17.sp
                )
            }
        }

        Spacer(
            modifier =
                Modifier.height(35.dp)
        )

        // Shown only while access is missing; its button calls the activity's requestAccess, and
        // the card disappears once onResume finds access granted.
        if (!hasAccess) {
            Card(
                modifier =
                    Modifier.fillMaxWidth(),
                colors =
                    CardDefaults.cardColors(
                        containerColor =
                            OrangeLight
                    )
            ) {
                Column(
                    modifier =
                        Modifier.padding(16.dp),
                    horizontalAlignment =
                        Alignment.Start
                ) {
                    Text(
                        text =
                            "Permission required",
                        color = TextDark,
                        fontWeight =
                            FontWeight.Bold
                    )

                    Spacer(
                        modifier =
                            Modifier.height(6.dp)
                    )

                    Text(
                        text =
                            "Allow CHID CLEANER " +
                                    "to access shared " +
                                    "storage to scan " +
                                    "accessible files.",
                        color = TextGray,
                        fontSize = 13.sp
                    )

                    Spacer(
                        modifier =
                            Modifier.height(12.dp)
                    )

                    Button(
                        onClick =
                            onRequestAccess,
                        modifier =
                            Modifier.fillMaxWidth(),
                        colors =
                            ButtonDefaults.buttonColors(
                                containerColor =
                                    Orange
                            )
                    ) {
                        Text("Allow Access")
                    }
                }
            }

            Spacer(
                modifier =
                    Modifier.height(20.dp)
            )
        }

        // Category rows appear only after a scan has produced a result.
        if (scanResult != null) {
            CategoryRow(
                title =
                    "Cache files",
                size =
                    formatSize(cacheBytes),
                checked = deleteCache,
                onCheckedChange = {
                    deleteCache = it
                }
            )

            CategoryRow(
                title =
                    "Obsolete files",
                size =
                    formatSize(obsoleteBytes),
                checked = deleteObsolete,
                onCheckedChange = {
                    deleteObsolete = it
                }
            )

            // Large files and APKs get fixed, disabled, unchecked boxes, so they never enter
            // selectedTrash or reach deleteSelected.
            CategoryRow(
                title =
                    "Large files",
                size =
                    formatSize(largeBytes),
                checked = false,
                onCheckedChange = {},
                enabled = false
            )

            CategoryRow(
                title =
                    "Packages (APK)",
                size =
                    formatSize(apkBytes),
                checked = false,
                onCheckedChange = {},
                enabled = false
            )

            // scannedCount counts regular files visited, which scanStorage caps at 30000.
            Text(
                text =
                    "Scanned " +
                            "${scanResult?.scannedCount ?: 0} " +
                            "files. Large files " +
                            "and APKs are listed " +
                            "for review, not deleted.",
                modifier =
                    Modifier.padding(
                        vertical = 10.dp
                    ),
                color = TextGray,
                fontSize = 11.sp
            )
        } else {
            Text(
                text =
                    "Scan your accessible " +
                            "files to see " +
                            "cleanup results.",
                color = TextGray,
                fontSize = 13.sp
            )
        }

        Spacer(
            modifier =
                Modifier.height(18.dp)
        )

        // The spinner shows between onStartScan and onStopScan of scanDevice.
        if (isScanning) {
            CircularProgressIndicator(
                color = Orange
            )

            Spacer(
                modifier =
                    Modifier.height(12.dp)
            )
        }

        // Enabled only with access, while not scanning, and when either no result exists or some
        // bytes are selected; the else-if guard in onClick repeats the selection check.
        Button(
            // Scans first; once results exist, asks to confirm the cleanup.
            onClick = {
                if (scanResult == null) {
                    // scanDevice checks access again and asks for it instead of scanning when
                    // missing; a new result also re-ticks both checkboxes.
                    scanDevice(
                        hasAccess =
                            hasAccess,
                        onRequestAccess =
                            onRequestAccess,
                        scope = scope,
                        onStartScan = {
                            isScanning = true
                        },
                        onStopScan = {
                            isScanning = false
                        },
                        onMessageChange = {
                            statusMessage = it
                        },
                        onResultChange = {
                            scanResult = it
                            deleteCache = true
                            deleteObsolete = true
                        }
                    )
                } else if (
                    selectedTrash > 0L
                ) {
                    // Deletion only starts from the dialog's Clean button.
                    showDeleteDialog = true
                }
            },
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(62.dp),
            enabled =
                hasAccess &&
                        !isScanning &&
                        (
                                scanResult == null ||
                                        selectedTrash > 0L
                                ),
            shape = RoundedCornerShape(18.dp),
            colors =
                ButtonDefaults.buttonColors(
                    containerColor =
                        Orange,
                    disabledContainerColor =
                        Orange.copy(
                            alpha = 0.35f
                        )
                )
        ) {
            Text(
                text =
                    when {
                        // isScanning is tested first because scanResult is still null during a
                        // scan, which would otherwise show SCAN DEVICE.
                        isScanning ->
                            "SCANNING..."

                        scanResult == null ->
                            "SCAN DEVICE"

                        else ->
                            "CLEAN UP " +
                                    formatSize(
                                        selectedTrash
                                    )
                    },
                fontSize = 17.sp,
                fontWeight =
                    FontWeight.Bold
            )
        }

        Spacer(
            modifier =
                Modifier.height(14.dp)
        )

        // Refresh only drops the held result and resets the message; the next main-button press
        // runs a fresh scan.
        TextButton(
            onClick = {
                scanResult = null
                statusMessage =
                    "Ready to scan " +
                            "your device."
            }
        ) {
            Text("Refresh")
        }

        // Shows progress, scan errors or the deleted count written by scanDevice and
        // cleanSelected.
        Text(
            text = statusMessage,
            color = TextGray,
            fontSize = 12.sp
        )

        Spacer(
            modifier =
                Modifier.height(30.dp)
        )

        Text(
            text =
                "CHID CLEANER • " +
                        "CLEAN • CHECK • PROTECT",
            color = TextGray,
            fontSize = 10.sp
        )
    }
}

/**
 * One checkbox row followed by a divider; the title takes the leftover width through weight(1f),
 * pushing the size to the right edge, and with enabled false the checkbox ignores taps.
 */
@Composable
fun CategoryRow(
    title: String,
    size: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(66.dp),
        horizontalArrangement =
            Arrangement.Start,
        verticalAlignment =
            Alignment.CenterVertically
    ) {
        Checkbox(
            checked = checked,
            onCheckedChange =
                onCheckedChange,
            enabled = enabled,
            colors =
                CheckboxDefaults.colors(
                    checkedColor = Orange,
                    uncheckedColor =
                        TextGray
                )
        )

        Text(
            text = title,
            modifier =
                Modifier.weight(1f),
            color = TextDark,
            fontSize = 16.sp,
            fontWeight =
                FontWeight.SemiBold
        )

        Text(
            text = size,
            color = TextGray,
            fontSize = 14.sp
        )
    }

    HorizontalDivider(
        color = Line
    )
}

/**
 * Without access it only calls onRequestAccess and returns, leaving state untouched; otherwise it
 * flags scanning and sets the message at once, then launches a coroutine that runs scanStorage on
 * the IO dispatcher and delivers the result back in the scope's context.
 */
private fun scanDevice(
    hasAccess: Boolean,
    onRequestAccess: () -> Unit,
    scope: CoroutineScope,
    onStartScan: () -> Unit,
    onStopScan: () -> Unit,
    onMessageChange: (String) -> Unit,
    onResultChange: (ScanResult) -> Unit
) {
    if (!hasAccess) {
        onRequestAccess()
        return
    }

    onStartScan()

    onMessageChange(
        "Scanning accessible files..."
    )

    // onStopScan sits in finally so the spinner and the disabled button reset after success or
    // failure alike.
    scope.launch {
        try {
            val result =
                withContext(
                    Dispatchers.IO
                ) {
                    scanStorage()
                }

            onResultChange(result)

            onMessageChange(
                "Scan completed successfully."
            )
        } catch (e: Exception) {
            // An exception without a message is reported as Access denied.
            onMessageChange(
                "Scan error: " +
                        (
                                e.message ?:
                                    "Access denied"
                                )
            )
        } finally {
            onStopScan()
        }
    }
}

/**
 * Does nothing when no result is held; deleteSelected reads only .value of its flag parameters, so
 * fresh states carrying the current choices are passed.
 */
private fun cleanSelected(
    scope: CoroutineScope,
    result: ScanResult?,
    deleteCache: Boolean,
    deleteObsolete: Boolean,
    onScanResultChange:
        (ScanResult?) -> Unit,
    onMessageChange: (String) -> Unit
) {
    val actualResult =
        result ?: return

    scope.launch {
        val deleted =
            withContext(
                Dispatchers.IO
            ) {
                deleteSelected(
                    scan =
                        actualResult,
                    selectCache =
                        mutableStateOf(deleteCache),
                    selectObsolete =
                        mutableStateOf(deleteObsolete)
                )
            }

        // The result is cleared after deletion, so totals disappear and the main button goes back
        // to SCAN DEVICE; the reported count is files actually removed, not files selected.
        onScanResultChange(null)

        onMessageChange(
            "$deleted files " +
                    "deleted successfully."
        )
    }
}

/**
 * Uses binary units and Locale.US, so the decimal separator is a dot; non-positive input gives 0
 * MB, at or above 1 GiB two decimals in GB, otherwise one decimal in MB. Example: 5,242,880 bytes
 * gives 5.0 MB, and 1,073,741,823 bytes stays under 1 GiB and rounds to 1024.0 MB.
 */
private fun formatSize(bytes: Long): String {
    if (bytes <= 0L) {
        return "0 MB"
    }

    val gb = bytes / (1024.0 * 1024.0 * 1024.0)
    val mb = bytes / (1024.0 * 1024.0)

    return if (gb >= 1.0) {
        "%.2f GB".format(
            Locale.US,
            gb
        )
    } else {
        "%.1f MB".format(
            Locale.US,
            mb
        )
    }
}
