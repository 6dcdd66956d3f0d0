/*
 * Unpacks ZIP-based album archives into one folder per book under app storage, records each book
 * in a shared JSON index file, and rebuilds Book objects from the saved manifest. Import writes
 * the photos and manifest first and registers the index entry last. If no manifest was found or
 * the index save fails, it removes the book folder. The index supplies titles and import times for
 * listing, while each book's own manifest.json supplies its pages. Index reads and writes for
 * import and delete go through one shared lock.
 */
package com.solvitix.photoalbumviewer.data

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.zip.ZipInputStream
import org.json.JSONArray
import org.json.JSONObject

class BookRepository(private val context: Context) {

    /**
     * Holds a JSON array of objects with id, title and importedAt, and a missing file reads as no
     * books.
     */
    private val indexFile = File(context.filesDir, "books_index.json")
    private val booksRoot: File = File(context.filesDir, "books").also { it.mkdirs() }

    /**
     * .pbook ファイルを app/files/books/<bookId>/ に展開してインデックスに登録する。
     *
     * .pbook 構造 (ZIP):
     *   manifest.json … ブック情報の JSON
     *   photos/…      … 各ページの写真ファイル
     */
    fun importPbook(sourceUri: Uri): String? = try {
        // A fresh random UUID names both the folder and the index entry, so a new import does not
        // share a folder with an earlier book.
        val bookId = UUID.randomUUID().toString()
        val bookDir = File(booksRoot, bookId).also { it.mkdirs() }
        var manifestJson: JSONObject? = null

        // If the resolver yields no stream, the block is skipped, manifestJson stays null and the
        // folder is removed below.
        context.contentResolver.openInputStream(sourceUri)?.use { input ->
            ZipInputStream(input).use { zip ->
                var entry = zip.nextEntry
                while (entry != null) {
                    when {
                        entry.name == "manifest.json" ->
                            manifestJson = JSONObject(zip.readBytes().toString(Charsets.UTF_8))
                        entry.name.startsWith("photos/") && !entry.isDirectory -> {
                            // The entry name keeps its photos/ prefix, so files land under
                            // bookDir/photos/. For example, photos/../../x.jpg resolves above
                            // bookDir and fails the check below.
                            val outFile = File(bookDir, entry.name)
                            // bookDir の外へ書き出すエントリは無視する
                            if (outFile.canonicalPath.startsWith(bookDir.canonicalPath + File.separator)) {
                                outFile.parentFile?.mkdirs()
                                // copyTo likewise copies only the current entry's bytes.
                                FileOutputStream(outFile).use { out -> zip.copyTo(out) }
                            }
                        }
                    }
                    // Entries other than the manifest and photo files are skipped without being read.
                    zip.closeEntry()
                    entry = zip.nextEntry
                }
            }
        }

        // The return inside run leaves importPbook with null after the partly extracted folder is
        // deleted.
        val manifest = manifestJson ?: run { bookDir.deleteRecursively(); return null }

        // A manifest without projectName gets the same default title used elsewhere in this class.
        val projectName = manifest.optString("projectName", "無題の写真集")

        // bookDir 内に manifest.json を保存（読み込み時に使う）
        File(bookDir, "manifest.json").writeText(manifest.toString())

        // インデックスを更新
        val entry = BookIndexEntry(bookId, projectName, System.currentTimeMillis())
        synchronized(indexLock) {
            // Listing and saving happen inside the same lock, so two concurrent imports cannot
            // each drop the other's new entry.
            val entries = listIndexEntries().toMutableList()
            // Drops any entry with the same id, so the index holds at most one entry per book.
            entries.removeAll { it.id == bookId }
            entries.add(entry)
            // On a failed save the unregistered folder is deleted, so the import leaves neither a
            // folder nor an index entry behind.
            if (!saveIndexEntries(entries)) { bookDir.deleteRecursively(); return null }
        }

        bookId
    } catch (e: Exception) {
        // Any exception, including JSON parse errors, turns into a null result.
        null
    }

    /** インポート済みブックの一覧（インポート順・新しい順） */
    fun listBooks(): List<BookIndexEntry> = listIndexEntries().sortedByDescending { it.importedAt }

    /** ブックを削除する */
    fun deleteBook(bookId: String) {
        synchronized(indexLock) {
            val entries = listIndexEntries().toMutableList()
            // An unknown id leaves the list unchanged, but the index is still rewritten.
            entries.removeAll { it.id == bookId }
            saveIndexEntries(entries)
        }
        // The folder is removed after the index update and outside the lock.
        File(booksRoot, bookId).deleteRecursively()
    }

    /** ブックディレクトリから Book を復元する */
    fun loadBook(bookId: String): Book? {
        val bookDir = File(booksRoot, bookId)
        val manifestFile = File(bookDir, "manifest.json")
        // A book without a saved manifest, such as an unknown id, yields null rather than an empty
        // Book.
        if (!manifestFile.exists()) return null

        return try {
            val manifest = JSONObject(manifestFile.readText())
            val projectName = manifest.optString("projectName", "無題の写真集")
            // A missing pages array gives a book with zero pages.
            val pagesArray = manifest.optJSONArray("pages") ?: JSONArray()
            val pages = mutableListOf<BookPage>()
            for (i in 0 until pagesArray.length()) {
                val p = pagesArray.getJSONObject(i)
                // Each enum field falls back to its default when the name is missing or not a
                // constant, so displayMode "FOO" becomes GRID. text uses editedText unless it is
                // blank, and otherwise generatedText. backgroundPhotoPath is null unless the
                // stored value is a string.
                pages.add(
                    BookPage(
                        photoPaths            = jsonArrayToStrings(p.optJSONArray("photoPaths")),
                        displayPaths          = jsonArrayToStrings(p.optJSONArray("displayPaths")),
                        displayMode           = try { PhotoDisplayMode.valueOf(p.optString("displayMode", "GRID")) } catch (e: Exception) { PhotoDisplayMode.GRID },
                        title                 = p.optString("title"),
                        titlePosition         = try { TitlePosition.valueOf(p.optString("titlePosition", "TOP")) } catch (e: Exception) { TitlePosition.TOP },
                        titleWritingDirection = try { WritingDirection.valueOf(p.optString("titleWritingDirection", "HORIZONTAL")) } catch (e: Exception) { WritingDirection.HORIZONTAL },
                        titleFont             = try { TitleFont.valueOf(p.optString("titleFont", "DEFAULT")) } catch (e: Exception) { TitleFont.DEFAULT },
                        titleColor            = p.optString("titleColor", "#FFFFFF"),
                        text                  = p.optString("editedText").ifBlank { p.optString("generatedText") },
                        backgroundColor       = p.optString("backgroundColor", "#FFFFFF"),
                        backgroundPhotoPath   = p.opt("backgroundPhotoPath") as? String
                    )
                )
            }

            // importedAt comes from the index and is 0 when the book has no index entry.
            Book(
                id          = bookId,
                title       = projectName,
                folder      = bookDir.absolutePath,
                pages       = pages,
                importedAt  = listIndexEntries().firstOrNull { it.id == bookId }?.importedAt ?: 0L
            )
        } catch (e: Exception) {
            // Malformed manifest JSON or a page that is not an object makes the whole load return
            // null.
            null
        }
    }

    /** bookId のディレクトリを返す（写真ファイルアクセス用） */
    fun bookDir(bookId: String): File = File(booksRoot, bookId)

    // ── JSON ヘルパー ─────────────────────────────────

    private fun jsonArrayToStrings(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        // Reads each element with getString, and any failure propagates to the caller's catch.
        return List(array.length()) { i -> array.getString(i) }
    }

    /**
     * Any read or parse failure, such as an entry lacking id, yields an empty list.
     */
    private fun listIndexEntries(): List<BookIndexEntry> = try {
        if (!indexFile.exists()) emptyList()
        else {
            val array = JSONArray(indexFile.readText())
            List(array.length()) { i ->
                val o = array.getJSONObject(i)
                BookIndexEntry(
                    id          = o.getString("id"),
                    title       = o.optString("title", "無題の写真集"),
                    importedAt  = o.optLong("importedAt")
                )
            }
        }
    } catch (e: Exception) { emptyList() }

    /**
     * importPbook deletes the new book folder when this returns false, while deleteBook ignores
     * the result.
     */
    private fun saveIndexEntries(entries: List<BookIndexEntry>): Boolean {
        try {
            val array = JSONArray()
            for (e in entries) {
                array.put(JSONObject().apply {
                    put("id",         e.id)
                    put("title",      e.title)
                    put("importedAt", e.importedAt)
                })
            }
            // Write failures are not thrown; the result tells callers whether the index changed.
            indexFile.writeText(array.toString())
        } catch (_: Exception) { return false }
        return true
    }

    companion object {
        /** Every repository shares one index file, so its read-modify-write runs under one lock. */
        private val indexLock = Any()
    }
}
