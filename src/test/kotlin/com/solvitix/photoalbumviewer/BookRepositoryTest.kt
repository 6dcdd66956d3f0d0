/*
 * Tests BookRepository's import, load and index against the real files folder of the Robolectric
 * application. Each test builds a zip with Pbooks, imports it, and then inspects the books folder,
 * the book's own subfolder from bookDir, or what loadBook and listBooks return. Together they pin
 * down several rules. A failed import leaves no folder and adds no book. Entries whose names climb
 * out of the book folder are skipped, and each import gets a new id. Unknown enum names fall back
 * to defaults, and an unreadable books_index.json reads as an empty shelf.
 */
package com.solvitix.photoalbumviewer

import android.graphics.Color
import android.net.Uri
import com.solvitix.photoalbumviewer.data.BookRepository
import com.solvitix.photoalbumviewer.data.PhotoDisplayMode
import com.solvitix.photoalbumviewer.data.TitleFont
import com.solvitix.photoalbumviewer.data.TitlePosition
import com.solvitix.photoalbumviewer.data.WritingDirection
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BookRepositoryTest {

    private val context = RuntimeEnvironment.getApplication()
    private val repository = BookRepository(context)
    /**
     * Parent of every book's own folder; after a failed import it must still be empty.
     */
    private val booksDir = File(context.filesDir, "books")

    @Test
    fun filesThatAreNoPbookGiveNullAndLeaveNoFolder() {
        // Three rejects: a zip with no manifest, a zip whose manifest.json sits only in a
        // subfolder (so only a top-level manifest counts), and a file that is not a zip.
        assertNull(repository.importPbook(Pbooks.file(mapOf("photos/a.png" to Pbooks.png(Color.RED)))))
        assertNull(repository.importPbook(Pbooks.file(mapOf("album/manifest.json" to Pbooks.manifest("x")))))
        val notZip = File.createTempFile("album", ".pbook").apply { writeText("not a zip") }
        assertNull(repository.importPbook(Uri.fromFile(notZip)))
        // list() returns non-null, so the books folder exists even after failed imports, but it
        // holds no partial book.
        assertEquals(0, booksDir.list()!!.size)
        assertTrue(repository.listBooks().isEmpty())
    }

    @Test
    fun photosLandInTheBookFolderAndTraversingEntriesAreSkipped() {
        // "photos/../../escaped.png" would resolve from the book folder up to
        // booksDir/escaped.png, which is exactly where the second assertion below looks.
        val id = repository.importPbook(
            Pbooks.file(
                mapOf(
                    "manifest.json" to Pbooks.manifest("x"),
                    "photos/" to ByteArray(0),
                    "photos/a.png" to Pbooks.png(Color.RED),
                    "photos/../../escaped.png" to Pbooks.png(Color.RED)
                )
            )
        )!!
        assertTrue(File(repository.bookDir(id), "photos/a.png").isFile)
        assertFalse(File(booksDir, "escaped.png").exists())
        // The empty "photos/" directory entry leaves no stray file, and the skipped entry leaves
        // nothing at the top level.
        assertEquals(listOf("manifest.json", "photos"), repository.bookDir(id).list()!!.sorted())
    }

    @Test
    fun importingOneFileTwiceGivesTwoBooks() {
        val file = Pbooks.album()
        // The same uri imported twice gets two different ids and two shelf entries; nothing is
        // matched by content.
        assertNotEquals(repository.importPbook(file), repository.importPbook(file))
        assertEquals(2, repository.listBooks().size)
    }

    @Test
    fun pagesLoadWithDefaultsForUnknownNamesAndEditedTextFirst() {
        // The first page uses only names no enum knows; the second uses known ones, plus a blank
        // edited text and a background photo.
        val id = repository.importPbook(
            Pbooks.file(
                mapOf(
                    "manifest.json" to Pbooks.manifest(
                        "x",
                        """{"displayMode":"HUGE","titlePosition":"UP","titleWritingDirection":"DIAGONAL",
                           "titleFont":"COMIC","editedText":"edited","generatedText":"generated"}""",
                        """{"displayMode":"SPREAD","titlePosition":"RIGHT","titleWritingDirection":"VERTICAL",
                           "titleFont":"SERIF","editedText":" ","generatedText":"generated","backgroundPhotoPath":"photos/bg.png"}"""
                    )
                )
            )
        )!!
        // Pages come back in manifest order, so the destructuring gives the unknown page first.
        val (unknown, known) = repository.loadBook(id)!!.pages
        assertEquals(PhotoDisplayMode.GRID, unknown.displayMode)
        assertEquals(TitlePosition.TOP, unknown.titlePosition)
        assertEquals(WritingDirection.HORIZONTAL, unknown.titleWritingDirection)
        assertEquals(TitleFont.DEFAULT, unknown.titleFont)
        // Non-blank editedText wins over generatedText; on the second page a single-space
        // editedText counts as blank, so its text falls back to "generated".
        assertEquals("edited", unknown.text)
        // With no backgroundPhotoPath in the JSON the field is null, not an empty string.
        assertNull(unknown.backgroundPhotoPath)
        assertEquals(PhotoDisplayMode.SPREAD, known.displayMode)
        assertEquals(TitlePosition.RIGHT, known.titlePosition)
        assertEquals(WritingDirection.VERTICAL, known.titleWritingDirection)
        assertEquals(TitleFont.SERIF, known.titleFont)
        assertEquals("generated", known.text)
        assertEquals("photos/bg.png", known.backgroundPhotoPath)
    }

    @Test
    fun aCorruptIndexReadsAsEmpty() {
        repository.importPbook(Pbooks.album())
        // The index is broken after a good import, so listBooks must return an empty list rather
        // than throw.
        File(context.filesDir, "books_index.json").writeText("{broken")
        assertTrue(repository.listBooks().isEmpty())
    }
}
