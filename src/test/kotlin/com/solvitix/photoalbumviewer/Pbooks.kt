package com.solvitix.photoalbumviewer

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Makes .pbook files for the tests: manifest.json and real PNG photos under photos/, zipped. */
object Pbooks {

    /**
     * Every pixel gets `color`, so a test can identify which photo was drawn where from the color
     * of a single pixel; the default size is 160×120.
     */
    fun png(color: Int, width: Int = 160, height: Int = 120): ByteArray {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /**
     * The name and the page strings go in unescaped, so callers must pass valid JSON objects and
     * names without quotes or backslashes.
     */
    fun manifest(name: String, vararg pages: String): ByteArray =
        """{"projectName":"$name","pages":[${pages.joinToString(",")}]}""".toByteArray()

    fun file(entries: Map<String, ByteArray>): Uri {
        // Each call makes a new temporary file, removed when the JVM exits.
        val file = File.createTempFile("album", ".pbook").apply { deleteOnExit() }
        ZipOutputStream(file.outputStream()).use { zip ->
            entries.forEach { (name, bytes) ->
                zip.putNextEntry(ZipEntry(name))
                zip.write(bytes)
                zip.closeEntry()
            }
        }
        return Uri.fromFile(file)
    }

    /** Two pages: a red photo with a title and caption on blue, then a green photo in a grid. */
    fun album(name: String = "夏の旅"): Uri = file(
        mapOf(
            "manifest.json" to manifest(
                name,
                """{"photoPaths":["photos/red.png"],"displayMode":"SINGLE","backgroundColor":"#0000FF",
                   "title":"海","generatedText":"青い海"}""",
                """{"photoPaths":["photos/green.png"],"displayMode":"GRID"}"""
            ),
            "photos/red.png" to png(Color.RED),
            "photos/green.png" to png(Color.GREEN)
        )
    )
}
