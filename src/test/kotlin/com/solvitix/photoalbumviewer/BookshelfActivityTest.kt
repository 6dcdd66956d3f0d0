/*
 * Tests BookshelfActivity, the list of imported books, through an ActivityController. Books arrive
 * in three ways: straight through BookRepository, through the import button's picker result, or as
 * ACTION_VIEW and ACTION_SEND intents. The tests then read the RecyclerView's bound rows. Loading
 * and importing finish asynchronously, so checks on rows, the hint and toasts wait in runUntil.
 * Books imported behind the activity's back are made to appear with pause().resume().
 */
package com.solvitix.photoalbumviewer

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.solvitix.photoalbumviewer.data.BookRepository
import java.io.File
import kotlinx.coroutines.job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.runUntil

@RunWith(RobolectricTestRunner::class)
class BookshelfActivityTest {

    /**
     * Returns the controller rather than the activity so tests can pause, resume, deliver a new
     * intent or recreate.
     */
    private fun launch(intent: Intent? = null): ActivityController<BookshelfActivity> =
        Robolectric.buildActivity(BookshelfActivity::class.java, intent).setup()

    private val BookshelfActivity.list get() = requireViewById<RecyclerView>(R.id.bookshelfRecyclerView)
    private val BookshelfActivity.hint get() = requireViewById<TextView>(R.id.emptyHintText)

    /**
     * Waits until exactly `count` rows are attached and layout has settled, then reads each row's
     * title in screen order; a different row count makes runUntil fail after its timeout.
     */
    private fun BookshelfActivity.titles(count: Int): List<String> {
        runUntil { list.childCount == count && !list.isLayoutRequested }
        return (0 until count).map { list.getChildAt(it).requireViewById<TextView>(R.id.bookTitleText).text.toString() }
    }

    @Test
    fun emptyShelfShowsTheHintAndAnImportedBookIsListed() {
        val controller = launch()
        val shelf = controller.get()
        // A fresh shelf with no books shows the hint and hides the list.
        runUntil { shelf.hint.visibility == View.VISIBLE }
        assertEquals(View.GONE, shelf.list.visibility)

        BookRepository(shelf).importPbook(Pbooks.album())
        // The book was imported while the shelf was showing; pausing and resuming is what makes it
        // appear.
        controller.pause().resume()
        assertEquals(listOf("夏の旅"), shelf.titles(1))
        assertEquals(View.GONE, shelf.hint.visibility)
    }

    @Test
    fun importButtonImportsThePickedFile() {
        val shelf = launch().get()
        shelf.requireViewById<View>(R.id.importButton).performClick()
        val request = shadowOf(shelf).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        assertEquals("*/*", request.intent.type)

        shadowOf(shelf).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Pbooks.album()))
        assertEquals(listOf("夏の旅"), shelf.titles(1))
        assertEquals("本棚に追加しました", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aPickedFileThatIsNoPbookGivesTheFailureToastAndAddsNothing() {
        val shelf = launch().get()
        shelf.requireViewById<View>(R.id.importButton).performClick()
        val request = shadowOf(shelf).nextStartedActivityForResult
        // A zip without manifest.json; png(0) is a fully transparent image, and its contents do
        // not matter here.
        val noManifest = Pbooks.file(mapOf("photos/a.png" to Pbooks.png(0)))
        shadowOf(shelf).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(noManifest))

        runUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("読み込みに失敗しました", ShadowToast.getTextOfLatestToast())
        assertTrue(BookRepository(shelf).listBooks().isEmpty())
        // A failed pick must leave neither an index entry nor a book folder.
        assertEquals(0, File(shelf.filesDir, "books").list()!!.size)
    }

    @Test
    fun filesHandedOverAreImportedAtCreationAndWhileOpen() {
        val pbookType = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://files/a.pbook"), "application/octet-stream")
        // The shelf must be the only activity resolving ACTION_VIEW on an octet-stream content
        // uri; single() fails on none or several.
        val handlers = launch().get().packageManager.queryIntentActivities(pbookType, 0)
        assertEquals(BookshelfActivity::class.java.name, handlers.single().activityInfo.name)

        // At creation the file comes as the intent's data; while open it comes through newIntent
        // as ACTION_SEND with the uri in EXTRA_STREAM instead.
        val controller = launch(Intent(Intent.ACTION_VIEW, Pbooks.album("海")))
        val shelf = controller.get()
        assertEquals(listOf("海"), shelf.titles(1))

        controller.newIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Pbooks.album("山")))
        // Newest first, so the book handed over second is listed above the first.
        assertEquals(listOf("山", "海"), shelf.titles(2))

        // A rotation recreates the shelf with the same intent; its file is not imported again.
        controller.recreate()
        // Waits until the recreated shelf has no running coroutines, so a repeated import would
        // already be counted before the count is checked.
        runUntil { controller.get().lifecycleScope.coroutineContext.job.children.none() }
        assertEquals(2, BookRepository(shelf).listBooks().size)
    }

    @Test
    fun theShelfListsNewestFirstWithCoverAndDate() {
        val controller = launch()
        val shelf = controller.get()
        val repository = BookRepository(shelf)
        repository.importPbook(Pbooks.album("古い"))
        // Keeps the two imports apart in time so the newest-first order has a difference to sort
        // on.
        Thread.sleep(5)
        repository.importPbook(Pbooks.album("新しい"))
        controller.pause().resume()

        assertEquals(listOf("新しい", "古い"), shelf.titles(2))
        val item = shelf.list.getChildAt(0)
        assertNotNull((item.requireViewById<ImageView>(R.id.bookCoverImage).drawable as BitmapDrawable).bitmap)
        val date = item.requireViewById<TextView>(R.id.bookDateText).text.toString()
        // The date text must be year/month/day followed by the import suffix; passing `date` as
        // the message shows the actual text on failure.
        assertTrue(date, Regex("""\d{4}/\d{1,2}/\d{1,2} 取り込み""").matches(date))
    }

    @Test
    fun deleteAsksFirstThenRemovesTheBook() {
        val controller = launch()
        val shelf = controller.get()
        val repository = BookRepository(shelf)
        val id = repository.importPbook(Pbooks.album())!!
        controller.pause().resume()
        // Looks the first row up on every call, since rebinding after a reload can replace the row
        // view.
        val deleteButton = { shelf.list.getChildAt(0).requireViewById<View>(R.id.deleteBookButton) }
        shelf.titles(1)

        deleteButton().performClick()
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("本棚から削除しますか？", dialog.requireViewById<TextView>(androidx.appcompat.R.id.alertTitle).text)
        assertTrue(dialog.requireViewById<TextView>(android.R.id.message).text.contains("夏の旅"))
        // Cancelling must keep the book on the shelf.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals(listOf("夏の旅"), shelf.titles(1))

        deleteButton().performClick()
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Confirming removes the book: the hint returns, the index is empty and the book's folder
        // is gone from disk.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        runUntil { shelf.hint.visibility == View.VISIBLE }
        assertTrue(repository.listBooks().isEmpty())
        assertFalse(repository.bookDir(id).exists())
    }

    @Test
    fun tappingABookOpensTheReaderWithItsId() {
        val controller = launch()
        val shelf = controller.get()
        val id = BookRepository(shelf).importPbook(Pbooks.album())
        controller.pause().resume()
        shelf.titles(1)

        // A click on the whole row, not on a child view, must start the reader with the book's id
        // in EXTRA_BOOK_ID.
        shelf.list.getChildAt(0).performClick()
        val started = shadowOf(shelf).nextStartedActivity
        assertEquals(BookReaderActivity::class.java.name, started.component!!.className)
        assertEquals(id, started.getStringExtra(BookReaderActivity.EXTRA_BOOK_ID))
    }
}
