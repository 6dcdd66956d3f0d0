/*
 * Draws text as vertical columns read top to bottom, starting at the right edge of bounds and
 * moving left, and returns the number of columns reached. A newline starts a new column, and so
 * does a character that would pass bounds.bottom. Drawing stops once a column would lie left of
 * bounds.left.
 */
package com.solvitix.photoalbumviewer.util

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

object VerticalTextRenderer {

    fun draw(
        canvas: Canvas,
        text: String,
        paint: Paint,
        bounds: RectF
    ): Int {
        if (text.isBlank() || bounds.width() <= 0f || bounds.height() <= 0f) {
            return 0
        }

        val metrics = paint.fontMetrics
        // With ascent -20 and descent 5 the text height is 25, so characters step 28.75 down and
        // columns sit 31.25 apart.
        val lineHeight = (metrics.descent - metrics.ascent) * 1.15f
        val columnWidth = (metrics.descent - metrics.ascent) * 1.25f
        var columnIndex = 0
        var currentTop = bounds.top

        text.forEach { char ->
            if (char == '\n') {
                columnIndex++
                currentTop = bounds.top
                return@forEach
            }

            if (currentTop + lineHeight > bounds.bottom) {
                columnIndex++
                currentTop = bounds.top
            }

            // With right at 300 and a column width of 31.25, column 0 is centered at 284.375 and
            // column 1 at 253.125.
            val x = bounds.right - (columnIndex + 1) * columnWidth + (columnWidth / 2f)
            if (x < bounds.left) {
                return columnIndex + 1
            }

            // The apply sets center alignment on the caller's Paint, and it stays set after
            // return.
            canvas.drawText(
                char.toString(),
                x,
                currentTop - metrics.ascent,
                paint.apply { textAlign = Paint.Align.CENTER }
            )
            currentTop += lineHeight
        }
        return columnIndex + 1
    }
}
