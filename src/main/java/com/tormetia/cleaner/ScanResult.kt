/*
 * Holds one scan's categorized files and the count of files inspected.
 */
package com.tormetia.cleaner

import java.io.File

data class ScanResult(
    val cacheFiles: List<File>,
    val obsoleteFiles: List<File>,
    val largeFiles: List<File>,
    val apkFiles: List<File>,
    val scannedCount: Int
)
