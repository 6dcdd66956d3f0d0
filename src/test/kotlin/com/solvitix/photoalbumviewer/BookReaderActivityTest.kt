/*
 * Tests BookReaderActivity under Robolectric. Each test imports a generated .pbook through
 * BookRepository and opens the reader on the returned id with `open`. It then checks what the
 * screen shows or what the activity writes and shares. Work that runs outside the main thread is
 * awaited with runUntil, which steps the main looper until a view state or a toast appears. The
 * export tests pick up the PDF by registering an output stream for the first Downloads row, then
 * read it back with PDFBox.
 */
package com.solvitix.photoalbumviewer

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.button.MaterialButton
import com.solvitix.photoalbumviewer.data.BookRepository
import java.io.ByteArrayOutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.runUntil

@RunWith(RobolectricTestRunner::class)
class BookReaderActivityTest {

    /**
     * Built on the same Robolectric application as the activity, so a book imported here is in the
     * files folder the reader loads from.
     */
    private val repository = BookRepository(RuntimeEnvironment.getApplication())

    /**
     * A null id leaves the extra out entirely, which is the "no id" case; setup() runs the
     * activity up to resumed, so the caller gets either laid-out views or an activity already
     * finishing.
     */
    private fun open(bookId: String?): BookReaderActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), BookReaderActivity::class.java)
        bookId?.let { intent.putExtra(BookReaderActivity.EXTRA_BOOK_ID, it) }
        return Robolectric.buildActivity(BookReaderActivity::class.java, intent).setup().get()
    }

    @Test
    fun theReaderShowsTheCoverThenEachPageWithItsCounterAndPageTurn() {
        val reader = open(repository.importPbook(Pbooks.album()))
        val pager = reader.requireViewById<ViewPager2>(R.id.readerViewPager)
        val counter = reader.requireViewById<TextView>(R.id.readerPageCounterText)
        assertEquals("夏の旅", reader.requireViewById<TextView>(R.id.readerTitleText).text)
        // Three items for the two-page album: the cover plus one per page, and the cover shows a
        // label instead of a count.
        assertEquals(3, pager.adapter!!.itemCount)
        assertEquals("表紙", counter.text)

        pager.setCurrentItem(2, false)
        // Item 2 is the album's second page, so the counter reads "2 / 2" only once the pager has
        // really moved.
        runUntil { counter.text == "2 / 2" }
        // ViewPager2's only child is its inner RecyclerView; waiting for two attached children
        // with no pending layout makes both the current page and the one left behind measurable.
        val pages = pager.getChildAt(0) as RecyclerView
        runUntil { !pages.isLayoutRequested && pages.childCount == 2 }
        // The page left behind is turned away by BookPageTransformer.
        assertEquals(listOf(-70f, 0f), (0 until 2).map { pages.getChildAt(it).rotationY }.sorted())
    }

    @Test
    fun withNoIdTheReaderClosesSilentlyAndAnIdThatDoesNotLoadShowsAToast() {
        // The null case is checked first because the latest toast persists within a test: no toast
        // may come from a missing id, while an id with no book behind it must give the failure
        // toast.
        assertTrue(open(null).isFinishing)
        assertNull(ShadowToast.getTextOfLatestToast())
        assertTrue(open("missing").isFinishing)
        assertEquals("この写真集を開けませんでした", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun exportWritesTheCoverAndEachPageAsPdfAndSharesIt() {
        val reader = open(repository.importPbook(Pbooks.album()))
        val resolver = shadowOf(reader.contentResolver)
        val written = ByteArrayOutputStream()
        // The host answers the first insert with row 1.
        val pdfUri = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1")
        // Anything the activity writes to that uri lands in `written`, which is parsed as a PDF
        // below.
        resolver.registerOutputStream(pdfUri, written)

        val button = reader.requireViewById<MaterialButton>(R.id.exportPdfButton)
        // A solid shape apart from the reader's background, and a look of its own while disabled.
        val look = { button.currentTextColor to button.backgroundTintList!!.getColorForState(button.drawableState, 0) }
        // Captured before the click so the disabled state can be compared against it.
        val enabledLook = look()
        assertNotEquals(reader.getColor(R.color.shelf_wood_dark), enabledLook.second)
        button.performClick()
        // The button is expected to go disabled at once on click and to come back only after the
        // result toast has been shown.
        assertFalse(button.isEnabled)
        assertNotEquals(enabledLook, look())
        runUntil { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(button.isEnabled)
        PDDocument.load(written.toByteArray()).use { pdf ->
            assertEquals(3, pdf.numberOfPages)
            // Page 0 is the cover; page 1 is the first photo page, whose 1600 width matches the
            // 1600-pixel-wide pages sampled in RenderingTest.
            assertEquals(1600f, pdf.getPage(1).mediaBox.width)
        }
        // The share goes out wrapped in a chooser, and the inner intent is checked for the PDF's
        // type, its uri and the read grant the receiving app needs to open it.
        val chooser = shadowOf(reader).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", share.type)
        assertEquals(pdfUri, share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        assertTrue(share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun aBookWithNoPagesGivesTheFailureToast() {
        // A manifest whose pages list is empty still imports and opens, but exporting it must give
        // the failure toast and start no share.
        val reader = open(repository.importPbook(Pbooks.file(mapOf("manifest.json" to Pbooks.manifest("空")))))
        reader.requireViewById<TextView>(R.id.exportPdfButton).performClick()
        runUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("PDFの作成に失敗しました", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(reader).nextStartedActivity)
    }
}
