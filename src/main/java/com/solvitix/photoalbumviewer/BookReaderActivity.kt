/*
 * Shows a saved photo book in a swipeable pager and can export it as a PDF. The book ID comes from
 * the launching intent and is loaded through BookRepository; the activity closes if the ID is
 * missing or loading returns null. Pager position 0 is the cover and position n is page n, which
 * drives the counter text. The export button builds the PDF in the lifecycle coroutine scope and,
 * on success, offers it to other apps through a share chooser.
 */
package com.solvitix.photoalbumviewer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.solvitix.photoalbumviewer.data.Book
import com.solvitix.photoalbumviewer.data.BookRepository
import com.solvitix.photoalbumviewer.databinding.ActivityBookReaderBinding
import com.solvitix.photoalbumviewer.ui.BookPageTransformer
import com.solvitix.photoalbumviewer.ui.ReaderPageAdapter
import com.solvitix.photoalbumviewer.util.PdfExporter
import kotlinx.coroutines.launch

/**
 * 写真集の閲覧画面。左右スワイプでページをめくって読む。
 * 表紙はインデックス0、以降がページ。
 */
class BookReaderActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_BOOK_ID = "extra_book_id"
    }

    private lateinit var binding: ActivityBookReaderBinding
    /**
     * Set only after a successful load; exportPdf returns early while it is still null.
     */
    private var book: Book? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBookReaderBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Without an ID there is nothing to show, so the activity closes before the pager is set
        // up.
        val bookId = intent.getStringExtra(EXTRA_BOOK_ID) ?: run {
            finish()
            return
        }
        val loaded = BookRepository(applicationContext).loadBook(bookId)
        if (loaded == null) {
            Toast.makeText(this, "この写真集を開けませんでした", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        book = loaded

        binding.readerTitleText.text = loaded.title
        binding.readerPageCounterText.text = "表紙"

        binding.readerViewPager.adapter = ReaderPageAdapter(loaded)
        binding.readerViewPager.setPageTransformer(BookPageTransformer())
        // 隣のページも先読みしておく
        binding.readerViewPager.offscreenPageLimit = 1

        binding.readerViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // Position 0 is the cover and later positions are page numbers counted against
                // pages.size; with 10 pages, position 3 shows "3 / 10".
                binding.readerPageCounterText.text = if (position == 0) {
                    "表紙"
                } else {
                    "$position / ${loaded.pages.size}"
                }
            }
        })

        binding.exportPdfButton.setOnClickListener { exportPdf() }
    }

    private fun exportPdf() {
        val loaded = book ?: return
        // Stays disabled while the export runs, so repeated taps can't start overlapping exports;
        // it is re-enabled whether or not the export succeeds.
        binding.exportPdfButton.isEnabled = false
        lifecycleScope.launch {
            val resultUri = PdfExporter.exportAsPdf(applicationContext, loaded)
            binding.exportPdfButton.isEnabled = true
            // A null URI means the export failed, so the share step is skipped.
            if (resultUri == null) {
                Toast.makeText(this@BookReaderActivity, "PDFの作成に失敗しました", Toast.LENGTH_LONG).show()
                return@launch
            }
            Toast.makeText(
                this@BookReaderActivity,
                "PDFを保存しました（ダウンロード／写真集メーカービュワー フォルダ）",
                Toast.LENGTH_LONG
            ).show()
            sharePdf(resultUri)
        }
    }

    private fun sharePdf(uri: Uri) {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Lets the receiving app read the content URI without holding its own storage
            // permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(shareIntent, "PDFを共有"))
    }
}
