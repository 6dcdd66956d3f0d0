/*
 * The start: Robolectric, the app's host here, launches BookshelfActivity as a launcher would,
 * hands it the .pbook named by -Dpbook as an ACTION_VIEW intent, lets the shelf load, prints what
 * the screen shows and saves a PNG of the window (-Dpng, default target/shelf.png).
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dpbook=album.pbook
 */
package stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solvitix.photoalbumviewer.BookshelfActivity
import com.solvitix.photoalbumviewer.R
import com.solvitix.photoalbumviewer.data.BookRepository
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val controller = Robolectric.buildActivity(BookshelfActivity::class.java, launch).setup()
        val activity = controller.get()
        val pbook = System.getProperty("pbook")?.takeIf { it.isNotBlank() }
        if (pbook != null) {
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.fromFile(File(pbook).absoluteFile)))
            runUntil { ShadowToast.getTextOfLatestToast() != null }
        }
        val list = activity.requireViewById<RecyclerView>(R.id.bookshelfRecyclerView)
        val hint = activity.requireViewById<TextView>(R.id.emptyHintText)
        val books = BookRepository(activity).listBooks().size
        runUntil {
            if (books == 0) hint.visibility == View.VISIBLE
            else list.childCount > 0 && hint.visibility == View.GONE && !list.isLayoutRequested
        }

        if (hint.visibility == View.VISIBLE) println(hint.text)
        for (i in 0 until list.childCount) {
            val item = list.getChildAt(i)
            println(item.requireViewById<TextView>(R.id.bookTitleText).text)
            println(item.requireViewById<TextView>(R.id.bookDateText).text)
        }
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }

        val window = activity.window.decorView
        val png = File(System.getProperty("png")?.takeIf { it.isNotBlank() } ?: "target/shelf.png")
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("window saved to ${png.path}")
    }
}
