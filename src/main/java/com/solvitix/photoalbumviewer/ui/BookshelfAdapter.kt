/*
 * Binds the bookshelf list. Each row shows a rendered cover, the title and an import-date line,
 * sends row taps to onOpen and sends delete-button taps to onDelete. Covers are rendered once per
 * book id through PageRenderer and kept in coverCache. update prunes that cache to the ids still
 * present, then replaces the list and rebinds every row.
 */
package com.solvitix.photoalbumviewer.ui

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solvitix.photoalbumviewer.R
import com.solvitix.photoalbumviewer.data.Book
import com.solvitix.photoalbumviewer.data.coverPhotoPaths
import com.solvitix.photoalbumviewer.util.PageRenderer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class BookshelfAdapter(
    private var books: List<Book>,
    private val onOpen: (Book) -> Unit,
    private val onDelete: (Book) -> Unit
) : RecyclerView.Adapter<BookshelfAdapter.VH>() {

    private val dateFormat = SimpleDateFormat("yyyy/M/d", Locale.JAPAN)
    /**
     * An entry stays until update drops its id, so a book keeps the cover from its first bind for
     * as long as its id is in the list.
     */
    private val coverCache = mutableMapOf<String, Bitmap>() // bookId -> bitmap

    fun update(newBooks: List<Book>) {
        // 簡易キャッシュ掃除（本が消えていたら）
        val ids = newBooks.map { it.id }.toSet()
        // keys is a live view of the map, so retainAll removes the bitmaps of books missing from
        // newBooks, and an empty list clears the cache.
        coverCache.keys.retainAll(ids)
        books = newBooks
        // Rebinds every row; the cached covers keep this cheap for books already seen.
        notifyDataSetChanged()
    }

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val coverImage: ImageView = view.findViewById(R.id.bookCoverImage)
        val title: TextView = view.findViewById(R.id.bookTitleText)
        val date: TextView = view.findViewById(R.id.bookDateText)
        val deleteButton: ImageButton = view.findViewById(R.id.deleteBookButton)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_book, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val book = books[position]
        // The first bind of an id renders the cover on the binding thread, and later binds reuse
        // that bitmap.
        val cover = coverCache.getOrPut(book.id) {
            PageRenderer.renderCoverPage(
                bookFolder = book.folder,
                bookTitle = book.title,
                photoRelPaths = book.coverPhotoPaths(), // 拡張関数を使用
                pageCount = book.pages.size,
                importedDateText = dateFormat.format(Date(book.importedAt))
            )
        }
        holder.coverImage.setImageBitmap(cover)
        holder.title.text = book.title
        holder.date.text = dateFormat.format(Date(book.importedAt)) + " 取り込み"
        // Listeners are set again on every bind because a holder may be reused for a different
        // book.
        holder.itemView.setOnClickListener { onOpen(book) }
        holder.deleteButton.setOnClickListener { onDelete(book) }
    }

    override fun getItemCount(): Int = books.size
}
