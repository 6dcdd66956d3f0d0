/*
 * Exports a book as a PDF in the public Downloads area and returns a Uri for it, or null.
 * exportAsPdf runs on the IO dispatcher and draws the cover, then each page, as a bitmap into its
 * own PDF page. It writes the finished document through savePdf and closes it in finally. savePdf
 * uses a MediaStore insert on Android Q and later, or a direct file with a FileProvider Uri on
 * earlier versions. Any exception on either path gives null.
 */
package com.solvitix.photoalbumviewer.util

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.solvitix.photoalbumviewer.data.Book
import com.solvitix.photoalbumviewer.data.coverPhotoPaths
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PdfExporter {

    private val dateFormat = SimpleDateFormat("yyyy年M月d日", Locale.JAPAN)

    suspend fun exportAsPdf(context: Context, book: Book): Uri? = withContext(Dispatchers.IO) {
        // A book with no pages gives no file at all, not a cover-only PDF.
        if (book.pages.isEmpty()) return@withContext null

        // PdfDocument を try/finally でしっかり完了させる
        val pdfDocument = PdfDocument()
        try {
            // 表紙ページ (page 1)
            val coverBitmap = PageRenderer.renderCoverPage(
                bookFolder = book.folder,
                bookTitle = book.title,
                photoRelPaths = book.coverPhotoPaths(),
                pageCount = book.pages.size,
                importedDateText = dateFormat.format(Date())
            )
            // The cover date here is the export time from Date(), not importedAt. Each bitmap is
            // recycled as soon as its page is finished, so only one page bitmap is held at a time.
            addPage(pdfDocument, coverBitmap, 1)
            coverBitmap.recycle()

            // 本文ページ (page 2..n)
            book.pages.forEachIndexed { index, page ->
                val bitmap = PageRenderer.renderPage(book.folder, page)
                // Page numbers are 1-based with the cover first, so pages[0] becomes PDF page 2.
                addPage(pdfDocument, bitmap, index + 2)
                bitmap.recycle()
            }

            val sanitizedTitle = sanitizeFileName(book.title)
            // Saving must happen inside try, before finally closes the document, because writeTo
            // needs the document open.
            savePdf(context, pdfDocument, sanitizedTitle)
        } catch (e: Exception) {
            null
        } finally {
            pdfDocument.close()
        }
    }

    private fun addPage(document: PdfDocument, bitmap: Bitmap, pageNumber: Int) {
        // The page size is the bitmap's pixel size taken as PDF points, so page geometry follows
        // the resolution that PageRenderer produced.
        val pageInfo = PdfDocument.PageInfo.Builder(bitmap.width, bitmap.height, pageNumber).create()
        val page = document.startPage(pageInfo)
        page.canvas.drawBitmap(bitmap, 0f, 0f, null)
        document.finishPage(page)
    }

    private fun sanitizeFileName(name: String): String {
        // A blank title falls back to a fixed default name.
        val base = name.ifBlank { "写真集" }
        // Backslash, slash, colon, asterisk, question mark, double quote, angle brackets and pipe
        // are each replaced with an underscore.
        val invalid = Regex("[\\\\/:*?\"<>|]")
        val replaced = invalid.replace(base, "_")
        val suffix = System.currentTimeMillis()
        // The millisecond suffix keeps repeated exports of one title apart; for example "a/b"
        // becomes "a_b_" followed by the current time in milliseconds.
        return "${replaced}_${suffix}"
    }

    private fun savePdf(context: Context, document: PdfDocument, displayName: String): Uri? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                val resolver = context.contentResolver
                val contentValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, "$displayName.pdf")
                    put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
                    // The file goes into a subfolder of Download named by ALBUM_FOLDER_NAME, and
                    // MediaStore assigns the final path.
                    put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/$ALBUM_FOLDER_NAME")
                }
                val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
                if (uri != null) {
                    resolver.openOutputStream(uri)?.use { outputStream ->
                        document.writeTo(outputStream)
                    }
                }
                uri
            } catch (e: Exception) {
                null
            }
        } else {
            savePdfLegacy(context, document, displayName)
        }
    }

    private fun savePdfLegacy(context: Context, document: PdfDocument, displayName: String): Uri? {
        return try {
            val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val targetDir = File(downloadsDir, ALBUM_FOLDER_NAME)
            // The mkdirs result is ignored; if the folder is missing, FileOutputStream throws and
            // the method returns null.
            targetDir.mkdirs()
            val file = File(targetDir, "$displayName.pdf")
            FileOutputStream(file).use { output ->
                document.writeTo(output)
            }
            // The authority must belong to a FileProvider that covers this path; otherwise
            // getUriForFile throws and the method returns null.
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )
        } catch (e: Exception) {
            null
        }
    }

    private const val ALBUM_FOLDER_NAME = "写真集メーカービューワー"
}
