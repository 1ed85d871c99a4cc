/*
 * Writes lists of string rows as comma-joined, GBK-encoded lines into a file in the app's internal
 * files directory, and reads such files back into lists of trimmed fields. It also writes and
 * reads whole UTF-8 text files in the same directory. After generateCsv writes a table, its mode
 * picks whether the file goes to a share chooser or a view chooser. Both choosers reach the file
 * through a FileProvider URI whose authority is the package name plus ".fileprovider", with read
 * permission granted. IOExceptions are caught and printed rather than thrown, so on failure
 * callers get an empty result or nothing.
 */
package com.dravovel.firedetection

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter

class CsvGenerator(private val context: Context) {

    /**
     * Truncates and rewrites the file. Mode 0 shares it, mode 1 opens it, and any other mode only
     * writes it. Example: [["a","b"],["1","2"]] writes "a,b\n1,2\n".
     */
    fun generateCsv(fileName: String, data: List<List<String>>, mode : Int = 0) {
        val file = File(context.filesDir, fileName)

        try {
            FileOutputStream(file).use { fos ->
                OutputStreamWriter(fos, "GBK").use { writer ->
                    data.forEach { row ->
                        val line = row.joinToString(separator = ",") + "\n"
                        writer.write(line)
                    }
                }
            }
            println("CSV表格创建成功.")
            if (mode == 0) {
                shareCsvFile(file)
            }
            else if (mode == 1) {
                openCsvFile(file)
            }
        } catch (e: IOException) {
            println("生成CSV表格错误: ${e.message}")
        }
    }

    /**
     * Checks existence only, so a directory with that name also returns true.
     */
    fun hasFile(fileName: String): Boolean {
        val file = File(context.filesDir, fileName)
        if (!file.exists()) {
            println("文件 $fileName 不存在")
            return false
        }
        return true
    }

    /**
     * Each line becomes one row. On an IOException, including a missing file, the rows read before
     * the failure are returned.
     */
    fun readCsv(fileName: String): MutableList<MutableList<String>> {
        val file = File(context.filesDir, fileName)
        val data = mutableListOf<MutableList<String>>()

        try {
            BufferedReader(InputStreamReader(FileInputStream(file), "GBK")).use { reader ->
                reader.forEachLine { line ->
                    val row = mutableListOf<String>().apply {
                        // Splits on every comma with no quote handling and trims each field, so "
                        // a, b ,c" becomes ["a","b","c"]. An empty line becomes [""].
                        addAll(line.split(",").map { it.trim() })
                    }
                    data.add(row)
                }
            }
        } catch (e: IOException) {
            println("读取CSV表格错误: ${e.message}")
        }

        return data
    }


    /**
     * Uses the same row format as generateCsv but appends, creating the file if it is absent.
     */
    fun zhuijiaCsv(fileName: String, data: List<List<String>>) {
        // 获取应用的内部存储目录
        val file = File(context.filesDir, fileName)

        try {
            FileOutputStream(file, true).use { fos ->
                OutputStreamWriter(fos, "GBK").use { writer ->
                    data.forEach { row ->
                        val line = row.joinToString(separator = ",") + "\n"
                        writer.write(line)
                    }
                }
            }
            println("CSV表格追加写入成功.")
        } catch (e: IOException) {
            println("追加写入CSV表格错误: ${e.message}")
        }
    }

    fun writeTextFile(fileName: String, content: String) {
        val file = File(context.filesDir, fileName)

        try {
            // Uses UTF-8, unlike the GBK used by the CSV methods.
            file.writeText(content, Charsets.UTF_8)
            println("文件 $fileName 写入成功")
        } catch (e: IOException) {
            println("写入文件错误: ${e.message}")
        }
    }

    /**
     * Returns "" for a missing file, for a read error and for an empty file alike.
     */
    fun readTextFile(fileName: String): String {
        val file = File(context.filesDir, fileName)
        if (!file.exists()) {
            println("文件 $fileName 不存在")
            return ""
        }

        return try {
            file.readText(Charsets.UTF_8)
        } catch (e: IOException) {
            println("读取文件错误: ${e.message}")
            ""
        }
    }


    private fun shareCsvFile(csvFile: File) {
        val uri = FileProvider.getUriForFile(
            context,
            context.applicationContext.packageName + ".fileprovider",
            csvFile
        )
        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/csv"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Lets the receiving app read the content URI, which it could not do otherwise.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(shareIntent, "分享预警数据"))
    }

    fun openCsvFile(csvFile: File) {
        val uri = FileProvider.getUriForFile(
            context,
            context.applicationContext.packageName + ".fileprovider",
            csvFile
        )
        val openIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "text/csv")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(openIntent, "选择一个APP打开预警数据表格")

        // The chooser is started only when some activity handles ACTION_VIEW for text/csv.
        // Otherwise nothing happens.
        if (openIntent.resolveActivity(context.packageManager) != null) {
            context.startActivity(chooser)
        }
    }
}
