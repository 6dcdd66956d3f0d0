/*
 * Renders album pages and a cover into fixed-size ARGB bitmaps drawn with Android Canvas.
 * renderPage paints a background, reserves a caption strip and a title box, shrinks the photo area
 * away from the title, and draws photos by display mode. It then draws the caption overlay, and
 * the title last so it sits on top. renderCoverPage stacks a background, the title, up to five
 * tilted framed photos placed below the title's returned Y, and a footer. Every photo is decoded
 * through loadScaledBitmap and then either cropped to fill or fitted, and each intermediate bitmap
 * is recycled once drawn, while the returned bitmap belongs to the caller.
 */
package com.solvitix.photoalbumviewer.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.StaticLayout
import android.text.TextPaint
import com.solvitix.photoalbumviewer.data.BookPage
import com.solvitix.photoalbumviewer.data.PhotoDisplayMode
import com.solvitix.photoalbumviewer.data.TitleFont
import com.solvitix.photoalbumviewer.data.TitlePosition
import com.solvitix.photoalbumviewer.data.WritingDirection
import java.io.File
import kotlin.math.min
import kotlin.random.Random

/**
 * Holds no mutable state: each call allocates its own bitmaps, canvases and paints, so the only
 * shared values are the two size constants.
 */
object PageRenderer {

    /**
     * Output size in pixels for every page and cover. Margins, font sizes and offsets below are
     * absolute pixels, so only values computed from WIDTH or HEIGHT follow a change here.
     */
    const val WIDTH = 1600
    const val HEIGHT = 1000

    fun renderPage(
        bookFolder: String,
        page: BookPage
    ): Bitmap {
        val bmp = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        // Null when there is no background path, the file is missing, or decoding fails; any of
        // these falls through to the solid colour branch.
        val bgPhoto = page.backgroundPhotoPath?.let { path ->
            loadScaledBitmap(bookFolder, path, WIDTH, HEIGHT)
        }
        if (bgPhoto != null) {
            val filled = cropToFill(bgPhoto, WIDTH, HEIGHT)
            canvas.drawBitmap(filled, 0f, 0f, null)
            // cropToFill always allocates a new bitmap, so the decoded source and the cropped copy
            // are distinct and both must be recycled.
            filled.recycle()
            bgPhoto.recycle()
        } else {
            // Any failure parsing backgroundColor falls back to white instead of aborting the
            // render.
            val bgColor = try {
                Color.parseColor(page.backgroundColor)
            } catch (_: Throwable) {
                Color.WHITE
            }
            canvas.drawColor(bgColor)
        }

        val hasCaption = page.text.isNotBlank()
        val hasTitle = page.title.isNotBlank()
        // A 56 px margin is used when either text element exists; a page with neither puts the
        // photo edge to edge over the whole 1600x1000 canvas.
        val margin = if (hasCaption || hasTitle) 56 else 0
        val captionHeight = if (hasCaption) 260 else 0

        // When displayPaths is empty, only the first of photoPaths is used. If both are empty the
        // list is empty, and every display mode then draws no photo.
        val displayPhotos = page.displayPaths.ifEmpty { page.photoPaths.take(1) }

        // Example with caption and title: margin 56 and captionHeight 260 give (56, 56, 1544,
        // 740). The bottom edge sits on the caption strip with no margin.
        val fullPhotoBounds = RectF(
            margin.toFloat(),
            margin.toFloat(),
            (WIDTH - margin).toFloat(),
            (HEIGHT - captionHeight).toFloat()
        )

        val titleBounds = if (hasTitle) titleBoundsFor(page, margin, captionHeight) else null
        // Example for TOP with a caption: the title box ends at 206, so the photo area becomes
        // (56, 222, 1544, 740) after the 16 px padding.
        val photoBounds = if (titleBounds != null) {
            excludeTitleFromPhotoBounds(fullPhotoBounds, titleBounds, page.titlePosition)
        } else {
            fullPhotoBounds
        }

        // SINGLE and GRID take the bounds truncated to ints, while SPREAD keeps the float
        // rectangle.
        when (page.displayMode) {
            PhotoDisplayMode.SPREAD -> drawSpreadPhoto(bookFolder, canvas, displayPhotos.firstOrNull(), photoBounds)
            PhotoDisplayMode.SINGLE -> drawSinglePhoto(
                bookFolder, canvas, displayPhotos.firstOrNull(),
                photoBounds.left.toInt(), photoBounds.top.toInt(),
                photoBounds.right.toInt(), photoBounds.bottom.toInt()
            )
            PhotoDisplayMode.GRID -> drawPhotoGrid(
                bookFolder, canvas, displayPhotos,
                photoBounds.left.toInt(), photoBounds.top.toInt(),
                photoBounds.right.toInt(), photoBounds.bottom.toInt()
            )
        }

        if (hasCaption) {
            val textTop = HEIGHT - captionHeight

            // Semi-transparent black strip (alpha 190 of 255) across the full width, including the
            // margins, so white text stays readable over any photo.
            val overlayPaint = Paint().apply { color = Color.argb(190, 0, 0, 0) }
            canvas.drawRect(0f, textTop.toFloat(), WIDTH.toFloat(), HEIGHT.toFloat(), overlayPaint)

            val textPaint = TextPaint().apply {
                color = Color.WHITE
                textSize = 34f
                isAntiAlias = true
            }
            // Wrap width is the canvas width minus both margins: 1600 - 112 = 1488 px.
            val textWidth = WIDTH - margin * 2
            val layout = StaticLayout.Builder
                .obtain(page.text, 0, page.text.length, textPaint, textWidth)
                .build()
            // save/restore confines the translate to the caption, so the title drawn afterwards
            // uses untranslated coordinates.
            canvas.save()
            canvas.translate(margin.toFloat(), textTop + 22f)
            layout.draw(canvas)
            canvas.restore()
        }

        // Drawn after the photos and caption so that no photo covers the title, even where a title
        // box overlaps the caption area.
        if (titleBounds != null) {
            drawTitleInBounds(canvas, page, titleBounds)
        }

        return bmp
    }

    fun renderCoverPage(
        bookFolder: String,
        bookTitle: String,
        photoRelPaths: List<String>,
        pageCount: Int,
        importedDateText: String
    ): Bitmap {
        val bmp = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        // Order matters: drawCoverTitle returns the Y below its rule, and that value becomes the
        // top of the photo scatter area.
        drawBookCoverBackground(canvas)
        val titleBottomY = drawCoverTitle(canvas, bookTitle)
        drawScatteredPolaroids(bookFolder, canvas, photoRelPaths, titleBottomY)
        drawCoverFooter(canvas, pageCount, importedDateText)

        return bmp
    }

    /** 革表紙風の背景: 放射状グラデーション + ノイズ + ゴールドの二重枠。 */
    private fun drawBookCoverBackground(canvas: Canvas) {
        // Centre sits slightly above the middle (y = 420) and the radius is 1440 px, so the outer
        // stop lies beyond the canvas corners.
        val grad = RadialGradient(
            WIDTH / 2f,
            HEIGHT * 0.42f,
            WIDTH * 0.9f,
            intArrayOf(
                Color.parseColor("#4A3323"),
                Color.parseColor("#2E1F15"),
                Color.parseColor("#1C130D")
            ),
            floatArrayOf(0f, 0.6f, 1f),
            Shader.TileMode.CLAMP
        )
        val bgPaint = Paint().apply { shader = grad }
        canvas.drawRect(0f, 0f, WIDTH.toFloat(), HEIGHT.toFloat(), bgPaint)

        // 革のざらつきを表現する微細なノイズ(固定シードで毎回同じ模様)
        val rng = Random(20260905L)
        val noisePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        for (i in 0 until 1600) {
            val x = rng.nextFloat() * WIDTH
            val y = rng.nextFloat() * HEIGHT
            // Each of the 1600 dots gets alpha 8..23 and a radius of 0.6..1.7 px, randomly dark or
            // light, producing faint speckle only.
            val a = 8 + rng.nextInt(16)
            noisePaint.color = if (rng.nextBoolean()) {
                Color.argb(a, 0, 0, 0)
            } else {
                Color.argb(a, 255, 255, 255)
            }
            canvas.drawCircle(x, y, 0.6f + rng.nextFloat() * 1.1f, noisePaint)
        }

        // 二重のゴールド枠
        val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#C9A24B")
            style = Paint.Style.STROKE
            strokeWidth = 5f
            alpha = 210
        }
        // Outer stroke is inset 34 px and the thinner inner stroke 46 px, giving two parallel
        // frames 12 px apart.
        canvas.drawRect(34f, 34f, (WIDTH - 34).toFloat(), (HEIGHT - 34).toFloat(), framePaint)
        framePaint.strokeWidth = 1.5f
        framePaint.alpha = 140
        canvas.drawRect(46f, 46f, (WIDTH - 46).toFloat(), (HEIGHT - 46).toFloat(), framePaint)

        // 周辺減光(ビネット)で奥行きを出す
        val vignette = RadialGradient(
            WIDTH / 2f,
            HEIGHT / 2f,
            HEIGHT * 1.2f,
            intArrayOf(Color.TRANSPARENT, Color.argb(130, 0, 0, 0)),
            floatArrayOf(0.6f, 1f),
            Shader.TileMode.CLAMP
        )
        val vignettePaint = Paint().apply { shader = vignette }
        canvas.drawRect(0f, 0f, WIDTH.toFloat(), HEIGHT.toFloat(), vignettePaint)
    }

    /** タイトルを中央上部に描き、その最下端Y座標を返す。 */
    private fun drawCoverTitle(canvas: Canvas, title: String): Float {
        // A blank title is replaced by a fixed placeholder so the cover always has heading text.
        val displayTitle = title.ifBlank { "PHOTO ALBUM" }
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#F7EFDD")
            textSize = 62f
            typeface = Typeface.SERIF
            textAlign = Paint.Align.CENTER
            setShadowLayer(8f, 0f, 3f, Color.argb(180, 0, 0, 0))
        }
        val cx = WIDTH / 2f
        val maxWidth = WIDTH * 0.72f
        val lines = wrapTitleLines(displayTitle, paint, maxWidth)
        // The first baseline is at 118, and each further line adds 1.25 x 62 = 77.5 px.
        var y = 118f
        val lineHeight = paint.textSize * 1.25f
        lines.forEach { line ->
            canvas.drawText(line, cx, y, paint)
            y += lineHeight
        }
        // For one line, y ends at 195.5, giving a rule at 168.375 and a return value of 198.375,
        // which becomes the polaroid area top.
        val ruleY = y - lineHeight * 0.35f
        val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#C9A24B")
            strokeWidth = 3f
        }
        canvas.drawLine(cx - 90f, ruleY, cx + 90f, ruleY, linePaint)
        return ruleY + 30f
    }

    /** タイトルを最大2行に折り返す(CJKの単語分割なし)。 */
    private fun wrapTitleLines(text: String, paint: TextPaint, maxWidth: Float): List<String> {
        val lines = mutableListOf<String>()
        val current = StringBuilder()
        for (ch in text) {
            val candidate = current.toString() + ch
            if (current.isNotEmpty() && paint.measureText(candidate) > maxWidth) {
                lines.add(current.toString())
                current.clear()
                current.append(ch)
                // Stops after two closed lines, so any text beyond the second line is not drawn.
                if (lines.size == 2) break
            } else {
                current.append(ch)
            }
        }
        if (current.isNotEmpty() && lines.size < 2) {
            lines.add(current.toString())
        }
        // Only reachable for empty text, which yields one empty line so the caller still advances
        // y once.
        return if (lines.isEmpty()) listOf(text) else lines
    }

    /** スクラップブック風: ポラロイドを少しずつ角度をつけて散らして配置する。 */
    private fun drawScatteredPolaroids(
        bookFolder: String,
        canvas: Canvas,
        photoPaths: List<String>,
        areaTop: Float
    ) {
        // With no photos the cover shows only background, title and footer.
        if (photoPaths.isEmpty()) return

        val photoSize = 300f
        val sideBorder = 18f
        val bottomBorder = 74f
        // The frame is 336 x 392: an 18 px border on three sides and a 74 px strip at the bottom.
        val frameWidth = photoSize + sideBorder * 2
        val frameHeight = photoSize + sideBorder + bottomBorder
        // The scatter area runs from the title's bottom to 110 px above the canvas edge, and
        // photos are positioned around its vertical centre.
        val areaBottom = HEIGHT - 110f
        val areaCenterY = (areaTop + areaBottom) / 2f

        // center x, center y, angle(度) — 5枚までのレイアウト
        val layout = listOf(
            Triple(WIDTH * 0.27f, areaCenterY - 40f, -14f),
            Triple(WIDTH * 0.50f, areaCenterY - 70f, 9f),
            Triple(WIDTH * 0.73f, areaCenterY - 30f, -8f),
            Triple(WIDTH * 0.37f, areaCenterY + 110f, 17f),
            Triple(WIDTH * 0.63f, areaCenterY + 100f, -19f)
        )

        // Photos beyond the five layout slots are ignored, and fewer photos fill the slots in
        // listed order.
        photoPaths.take(layout.size).forEachIndexed { index, path ->
            val (cx, cy, angle) = layout[index]
            drawPolaroid(bookFolder, canvas, path, cx, cy, angle, frameWidth, frameHeight, photoSize, sideBorder)
        }
    }

    private fun drawPolaroid(
        bookFolder: String,
        canvas: Canvas,
        path: String,
        cx: Float,
        cy: Float,
        angle: Float,
        frameWidth: Float,
        frameHeight: Float,
        photoSize: Float,
        sideBorder: Float
    ) {
        // A missing or undecodable file skips that slot, leaving a gap rather than an empty frame.
        val bitmap = loadScaledBitmap(bookFolder, path, photoSize.toInt(), photoSize.toInt()) ?: return
        val filled = cropToFill(bitmap, photoSize.toInt(), photoSize.toInt())
        if (bitmap != filled) bitmap.recycle()

        // Translating to the slot centre before rotating spins the frame about its own centre, so
        // the frame is then drawn around the origin.
        canvas.save()
        canvas.translate(cx, cy)
        canvas.rotate(angle)

        val left = -frameWidth / 2f
        val top = -frameHeight / 2f

        val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(90, 0, 0, 0) }
        // The shadow is the frame rectangle offset 6 px right and 10 px down, drawn first so the
        // white frame covers all but its offset edge.
        canvas.drawRoundRect(left + 6f, top + 10f, left + frameWidth + 6f, top + frameHeight + 10f, 6f, 6f, shadowPaint)

        val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
        canvas.drawRoundRect(left, top, left + frameWidth, top + frameHeight, 4f, 4f, framePaint)

        canvas.drawBitmap(filled, left + sideBorder, top + sideBorder, null)

        filled.recycle()
        canvas.restore()
    }

    private fun drawCoverFooter(canvas: Canvas, pageCount: Int, dateText: String) {
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#C9A24B")
            textSize = 24f
            textAlign = Paint.Align.CENTER
        }
        val cx = WIDTH / 2f
        // Baseline 60 px above the bottom edge, inside the 110 px band kept free of photos.
        val y = HEIGHT - 60f
        canvas.drawText("全 $pageCount ページ　|　$dateText", cx, y, paint)
    }

    private fun titleBoundsFor(page: BookPage, margin: Int, captionHeight: Int): RectF? {
        if (page.title.isBlank()) return null
        // Example with margin 56 and captionHeight 260: TOP is (56, 56, 1544, 206), BOTTOM is (56,
        // 570, 1544, 720), and LEFT is (56, 56, 316, 684).
        return when (page.titlePosition) {
            TitlePosition.TOP ->
                RectF(margin.toFloat(), margin.toFloat(), (WIDTH - margin).toFloat(), (margin + 150).toFloat())
            TitlePosition.BOTTOM ->
                RectF(margin.toFloat(), (HEIGHT - captionHeight - 170).toFloat(), (WIDTH - margin).toFloat(), (HEIGHT - captionHeight - 20).toFloat())
            TitlePosition.CENTER -> {
                // Vertical midpoint of the space above the caption: (1000 - 260 + 56) / 2 = 398,
                // so the box spans 323..473 and x 240..1360.
                val cy = (HEIGHT - captionHeight + margin) / 2f
                RectF(WIDTH * 0.15f, cy - 75f, (WIDTH - 240).toFloat(), cy + 75f)
            }
            TitlePosition.LEFT ->
                RectF(margin.toFloat(), margin.toFloat(), (margin + 260).toFloat(), (HEIGHT - captionHeight - margin).toFloat())
            TitlePosition.RIGHT ->
                RectF((WIDTH - margin - 260).toFloat(), margin.toFloat(), (WIDTH - margin).toFloat(), (HEIGHT - captionHeight - margin).toFloat())
        }
    }

    private fun excludeTitleFromPhotoBounds(photoBounds: RectF, titleBounds: RectF, position: TitlePosition): RectF {
        val padding = 16f
        return when (position) {
            TitlePosition.TOP ->
                RectF(photoBounds.left, titleBounds.bottom + padding, photoBounds.right, photoBounds.bottom)
            // CENTER is treated like BOTTOM: the photo keeps only the area above the title. With a
            // caption this leaves y 56..307.
            TitlePosition.BOTTOM, TitlePosition.CENTER ->
                RectF(photoBounds.left, photoBounds.top, photoBounds.right, titleBounds.top - padding)
            TitlePosition.LEFT ->
                RectF(titleBounds.right + padding, photoBounds.top, photoBounds.right, photoBounds.bottom)
            TitlePosition.RIGHT ->
                RectF(photoBounds.left, photoBounds.top, titleBounds.left - padding, photoBounds.bottom)
        }
    }

    private fun drawTitleInBounds(canvas: Canvas, page: BookPage, bounds: RectF) {
        val color = try {
            Color.parseColor(page.titleColor)
        } catch (_: Throwable) {
            Color.WHITE
        }
        val typeface = toTypeface(page.titleFont)

        // Vertical titles are delegated to VerticalTextRenderer with the same colour, font, size
        // and shadow as horizontal ones, minus centre alignment.
        if (page.titleWritingDirection == WritingDirection.VERTICAL) {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.color = color
                this.typeface = typeface
                textSize = 48f
                setShadowLayer(6f, 2f, 2f, Color.argb(160, 0, 0, 0))
            }
            VerticalTextRenderer.draw(canvas, page.title, paint, bounds)
            return
        }

        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            this.typeface = typeface
            textSize = 48f
            setShadowLayer(6f, 2f, 2f, Color.argb(160, 0, 0, 0))
            textAlign = Paint.Align.CENTER
        }
        val cx = (bounds.left + bounds.right) / 2f
        val fm = paint.fontMetrics
        val cy = (bounds.top + bounds.bottom) / 2f
        // ascent is negative, so subtracting the mean of ascent and descent puts the middle of the
        // glyph box at the centre of the bounds.
        val baseline = cy - (fm.ascent + fm.descent) / 2f
        canvas.drawText(page.title, cx, baseline, paint)
    }

    private fun toTypeface(font: TitleFont): Typeface = when (font) {
        TitleFont.DEFAULT -> Typeface.DEFAULT
        TitleFont.SERIF -> Typeface.SERIF
        TitleFont.SANS_SERIF -> Typeface.SANS_SERIF
        TitleFont.MONOSPACE -> Typeface.MONOSPACE
    }

    private fun drawSpreadPhoto(
        bookFolder: String,
        canvas: Canvas,
        path: String?,
        photoBounds: RectF
    ) {
        path ?: return
        // Guards against empty or inverted bounds, which a title box can produce, before they
        // reach bitmap allocation.
        if (photoBounds.width() <= 0 || photoBounds.height() <= 0) return

        val targetW = photoBounds.width().toInt()
        val targetH = photoBounds.height().toInt()
        val bitmap = loadScaledBitmap(bookFolder, path, targetW, targetH) ?: return
        val filled = cropToFill(bitmap, targetW, targetH)
        canvas.drawBitmap(filled, photoBounds.left, photoBounds.top, null)
        filled.recycle()
        // cropToFill returns a new bitmap, so this check always recycles the source as well.
        if (bitmap != filled) bitmap.recycle()

        // 中央に綴じ目の影を描く簡易表現
        val spineWidth = 18f
        // A horizontal gradient 36 px wide, darkest exactly at the centre, imitates the fold
        // between two facing pages.
        val cx = (photoBounds.left + photoBounds.right) / 2f
        val shadowPaint = Paint().apply {
            shader = LinearGradient(
                cx - spineWidth, 0f, cx + spineWidth, 0f,
                intArrayOf(Color.TRANSPARENT, Color.argb(110, 0, 0, 0), Color.TRANSPARENT),
                floatArrayOf(0f, 0.5f, 1f),
                Shader.TileMode.CLAMP
            )
        }
        canvas.drawRect(cx - spineWidth, photoBounds.top, cx + spineWidth, photoBounds.bottom, shadowPaint)
    }

    private fun drawSinglePhoto(
        bookFolder: String,
        canvas: Canvas,
        path: String?,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        path ?: return
        val frameW = right - left
        val frameH = bottom - top
        if (frameW <= 0 || frameH <= 0) return

        val bitmap = loadScaledBitmap(bookFolder, path, frameW, frameH) ?: return
        // Fit rather than fill, so the whole photo is visible with bands of background. For
        // example, 2000x1500 into 1488x684 uses scale min(0.744, 0.456) = 0.456, giving 912 px
        // wide at left 56 + 288 = 344.
        val scale = min(frameW.toFloat() / bitmap.width, frameH.toFloat() / bitmap.height)
        val scaledW = bitmap.width * scale
        val scaledH = bitmap.height * scale
        val dstLeft = left + (frameW - scaledW) / 2f
        val dstTop = top + (frameH - scaledH) / 2f

        val matrix = Matrix().apply {
            postScale(scale, scale)
            postTranslate(dstLeft, dstTop)
        }
        // FILTER_BITMAP_FLAG smooths the downscale. The bitmap is drawn in place without a cropped
        // copy, so only one recycle is needed.
        canvas.drawBitmap(bitmap, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
        bitmap.recycle()
    }

    private fun drawPhotoGrid(
        bookFolder: String,
        canvas: Canvas,
        photoPaths: List<String>,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        if (photoPaths.isEmpty() || right <= left || bottom <= top) return
        val safePaths = photoPaths.take(4)
        // One photo gives 1x1, two give 2x1, and three or four give 2x2; with three, the
        // bottom-right cell stays empty.
        val cols = if (safePaths.size > 1) 2 else 1
        val rows = if (safePaths.size > 2) 2 else 1
        // Integer division drops any remainder pixel. For example, 1488x684 with 2x2 gives 744x342
        // cells and 724x322 images after 10 px padding each side.
        val cellW = (right - left) / cols
        val cellH = (bottom - top) / rows
        val cellPadding = 10

        safePaths.forEachIndexed { index, path ->
            val col = index % cols
            val row = index / cols
            val cellLeft = left + col * cellW
            val cellTop = top + row * cellH

            val targetW = cellW - cellPadding * 2
            val targetH = cellH - cellPadding * 2
            // return@forEachIndexed skips only this cell, leaving the rest of the grid to draw.
            if (targetW <= 0 || targetH <= 0) return@forEachIndexed

            val bitmap = loadScaledBitmap(bookFolder, path, targetW, targetH) ?: return@forEachIndexed
            val filled = cropToFill(bitmap, targetW, targetH)
            canvas.drawBitmap(filled, (cellLeft + cellPadding).toFloat(), (cellTop + cellPadding).toFloat(), null)
            filled.recycle()
            if (bitmap != filled) bitmap.recycle()
        }
    }

    private fun loadScaledBitmap(
        bookFolder: String,
        relativePath: String,
        reqWidth: Int,
        reqHeight: Int
    ): Bitmap? {
        return try {
            val file = File(bookFolder, relativePath)
            if (!file.exists()) return null

            // With inJustDecodeBounds the first decode only fills outWidth and outHeight, so the
            // full image is read into memory just once, by the second decode.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, options)

            var sampleSize = 1
            val halfW = options.outWidth / 2
            val halfH = options.outHeight / 2
            // Doubles the sample size while half the subsampled size still covers the request, so
            // the decode never drops below the requested size. For example, a 4000x3000 file with
            // a 1600x1000 request stops at 2 and decodes as 2000x1500.
            while (halfW / sampleSize >= reqWidth && halfH / sampleSize >= reqHeight) {
                sampleSize *= 2
            }

            val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sampleSize }
            BitmapFactory.decodeFile(file.absolutePath, decodeOptions)
        } catch (_: Exception) {
            null
        }
    }

    /** 枠いっぱいに広がるようスケールし、はみ出した部分は中央でクロップする。 */
    private fun cropToFill(src: Bitmap, targetW: Int, targetH: Int): Bitmap {
        // Picks the scale that makes the tighter dimension fit exactly and centres the overflow.
        // For example, a 2000x1500 source into 1488x684 uses scale 0.744, giving dy = (684 - 1116)
        // / 2 = -216, so 216 px are cut from top and bottom.
        val srcRatio = src.width.toFloat() / src.height
        val targetRatio = targetW.toFloat() / targetH
        val scale: Float
        val dx: Float
        val dy: Float
        if (srcRatio > targetRatio) {
            scale = targetH.toFloat() / src.height
            dx = (targetW - src.width * scale) / 2f
            dy = 0f
        } else {
            scale = targetW.toFloat() / src.width
            dx = 0f
            dy = (targetH - src.height * scale) / 2f
        }

        // Always a new bitmap, even when sizes already match, so callers own and must recycle both
        // the source and the result.
        val output = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val matrix = Matrix().apply {
            postScale(scale, scale)
            postTranslate(dx, dy)
        }
        canvas.drawBitmap(src, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
        return output
    }
}
