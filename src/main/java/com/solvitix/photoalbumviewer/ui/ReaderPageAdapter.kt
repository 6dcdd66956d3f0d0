/*
 * Supplies the reader's pages. Position 0 is a cover built from the book's title, cover photos,
 * page count and import date. Every later position renders one of the book's pages through
 * PageRenderer. Nothing is cached, so each bind renders a fresh bitmap.
 */
package com.solvitix.photoalbumviewer.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.solvitix.photoalbumviewer.R
import com.solvitix.photoalbumviewer.data.Book
import com.solvitix.photoalbumviewer.data.coverPhotoPaths
import com.solvitix.photoalbumviewer.util.PageRenderer
import com.google.android.material.card.MaterialCardView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ReaderPageAdapter(private val book: Book) :
    RecyclerView.Adapter<ReaderPageAdapter.VH>() {

    /**
     * The cover date uses a year-month-day pattern with Japanese unit characters, not the
     * bookshelf's slash format.
     */
    private val dateFormat = SimpleDateFormat("yyyy年M月d日", Locale.JAPAN)

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val card: MaterialCardView = view.findViewById(R.id.pageCard)
        val image: ImageView = view.findViewById(R.id.pageImageView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_reader_page, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        // The cover shifts every page by one: a book with 3 pages has 4 items, and position 3
        // shows pages[2].
        val bmp = if (position == 0) {
            PageRenderer.renderCoverPage(
                bookFolder = book.folder,
                bookTitle = book.title,
                photoRelPaths = book.coverPhotoPaths(), // 拡張関数を使用
                pageCount = book.pages.size,
                importedDateText = dateFormat.format(Date(book.importedAt))
            )
        } else {
            PageRenderer.renderPage(book.folder, book.pages[position - 1])
        }
        holder.image.setImageBitmap(bmp)
    }

    override fun getItemCount(): Int = book.pages.size + 1 // 表紙 + 各ページ
}
