/*
 * Shows the stored books as a two-column grid and imports book files the user picks or that arrive
 * through VIEW or SEND intents. Each import, listing and deletion runs on the IO dispatcher inside
 * lifecycleScope, then switches to Main to show a toast or redraw. The shelf reloads on every
 * resume and after each successful import or deletion, so the grid follows the repository after
 * those events. The adapter's two callbacks open the reader or ask before deleting.
 */
package com.solvitix.photoalbumviewer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.solvitix.photoalbumviewer.data.Book
import com.solvitix.photoalbumviewer.data.BookRepository
import com.solvitix.photoalbumviewer.databinding.ActivityBookshelfBinding
import com.solvitix.photoalbumviewer.ui.BookshelfAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BookshelfActivity : AppCompatActivity() {

    private lateinit var binding: ActivityBookshelfBinding
    private lateinit var repository: BookRepository
    private lateinit var adapter: BookshelfAdapter

    /**
     * Registered as a field initializer so it exists before the activity starts; a cancelled pick
     * delivers null and is ignored.
     */
    private val importLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            importPbook(uri)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBookshelfBinding.inflate(layoutInflater)
        setContentView(binding.root)

        repository = BookRepository(applicationContext)
        // Starts empty; the refreshShelf call in onResume fills it.
        adapter = BookshelfAdapter(emptyList(), ::openBook, ::confirmDelete)

        binding.bookshelfRecyclerView.layoutManager = GridLayoutManager(this, 2)
        binding.bookshelfRecyclerView.adapter = adapter

        binding.importButton.setOnClickListener {
            // The wildcard MIME type lets any file be picked; one the repository cannot import
            // returns a null id and shows the failure toast.
            importLauncher.launch("*/*")
        }

        // A recreated activity (after a rotation, say) keeps the intent it has already handled.
        if (savedInstanceState == null) handleIncomingIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        refreshShelf()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent calls return this newest intent rather
        // than the one that launched the activity.
        setIntent(intent)
        handleIncomingIntent(intent)
    }

    private fun handleIncomingIntent(intent: Intent) {
        // VIEW carries the file in data and SEND in EXTRA_STREAM; any other action, such as a
        // plain launcher start, imports nothing.
        val uri: Uri? = when (intent.action) {
            Intent.ACTION_VIEW -> intent.data
            Intent.ACTION_SEND -> intent.getParcelableExtra(Intent.EXTRA_STREAM)
            else -> null
        }
        if (uri != null) {
            importPbook(uri)
        }
    }

    private fun refreshShelf() {
        lifecycleScope.launch(Dispatchers.IO) {
            // Entries whose loadBook returns null are dropped, so three listed books with one
            // unloadable show two cards.
            val books = repository.listBooks().mapNotNull { repository.loadBook(it.id) }
            withContext(Dispatchers.Main) {
                adapter.update(books)
                // The hint and the grid always take opposite visibilities, so exactly one of them
                // is shown.
                binding.emptyHintText.visibility = if (books.isEmpty()) View.VISIBLE else View.GONE
                binding.bookshelfRecyclerView.visibility = if (books.isEmpty()) View.GONE else View.VISIBLE
            }
        }
    }

    private fun importPbook(uri: Uri) {
        lifecycleScope.launch(Dispatchers.IO) {
            val bookId = repository.importPbook(uri)
            withContext(Dispatchers.Main) {
                if (bookId == null) {
                    Toast.makeText(this@BookshelfActivity, "読み込みに失敗しました", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this@BookshelfActivity, "本棚に追加しました", Toast.LENGTH_SHORT).show()
                    // Only a successful import redraws the shelf; a failure leaves the grid
                    // unchanged.
                    refreshShelf()
                }
            }
        }
    }

    private fun openBook(book: Book) {
        val intent = Intent(this, BookReaderActivity::class.java)
        // Only the book id travels in the extra.
        intent.putExtra(BookReaderActivity.EXTRA_BOOK_ID, book.id)
        startActivity(intent)
    }

    private fun confirmDelete(book: Book) {
        AlertDialog.Builder(this)
            .setTitle("本棚から削除しますか？")
            .setMessage("「${book.title}」を本棚から削除します。")
            .setPositiveButton("削除") { _, _ ->
                lifecycleScope.launch(Dispatchers.IO) {
                    repository.deleteBook(book.id)
                    // Reloads the list so the deleted book's card disappears.
                    withContext(Dispatchers.Main) { refreshShelf() }
                }
            }
            .setNegativeButton("キャンセル", null)
            .show()
    }
}
