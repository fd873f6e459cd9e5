/*
 * Reports the app's cache size as a readable string. It sums file lengths recursively over
 * cacheDir and, while external storage is mounted, externalCacheDir, then scales the total to KB,
 * MB, GB or TB.
 */
package com.example.tanhuos.utils

import android.content.Context
import android.os.Environment
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode

object DataCleanManager {
    /**
     * Size of the app's cache directories (the external one only while storage is mounted), e.g.
     * "0K", "12.3KB", "1.2MB".
     */
    fun getTotalCacheSize(context: Context): String {
        var size = getFolderSize(context.cacheDir)
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            size += getFolderSize(context.externalCacheDir)
        }
        return getFormatSize(size.toDouble())
    }

    private fun getFolderSize(file: File?): Long {
        if (file == null || !file.exists()) return 0
        if (!file.isDirectory) return file.length()
        // listFiles returns null when the directory cannot be read, and that counts as 0.
        return file.listFiles()?.sumOf { getFolderSize(it) } ?: 0
    }

    private fun getFormatSize(size: Double): String {
        val kiloByte = size / 1024
        // Anything under 1024 bytes reads as "0K".
        if (kiloByte < 1) return "0K"
        val units = listOf("KB", "MB", "GB", "TB")
        var value = kiloByte
        var i = 0
        // Divides until the value is under 1024 or the unit is TB; for example, 1,572,864 bytes is
        // 1536 KB, which becomes 1.5MB.
        while (value >= 1024 && i < units.size - 1) {
            value /= 1024
            i++
        }
        // Building the BigDecimal from the string form rounds the printed decimal half up, so
        // 12.25 becomes 12.3.
        return BigDecimal(value.toString()).setScale(1, RoundingMode.HALF_UP).toPlainString() + units[i]
    }
}
