/*
 * Checks page drawing, vertical text, the page-turn transformer and cover photo choice by sampling
 * pixels and view properties. Each test instance gets a temporary folder holding photos/0.png to
 * photos/5.png, filled in the order of `colors`. As a result, a sampled pixel's color tells which
 * photo landed there. The sampled coordinates assume rendered pages of 1600×1000 pixels.
 */
package com.solvitix.photoalbumviewer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import com.solvitix.photoalbumviewer.data.Book
import com.solvitix.photoalbumviewer.data.BookPage
import com.solvitix.photoalbumviewer.data.PhotoDisplayMode
import com.solvitix.photoalbumviewer.data.TitleFont
import com.solvitix.photoalbumviewer.data.TitlePosition
import com.solvitix.photoalbumviewer.data.WritingDirection
import com.solvitix.photoalbumviewer.data.coverPhotoPaths
import com.solvitix.photoalbumviewer.ui.BookPageTransformer
import com.solvitix.photoalbumviewer.util.PageRenderer
import com.solvitix.photoalbumviewer.util.VerticalTextRenderer
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RenderingTest {

    private val colors = listOf(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA)
    /**
     * JUnit creates a new instance per test, so every test gets its own photo folder.
     */
    private val folder: String = Files.createTempDirectory("book").toFile().also { dir ->
        File(dir, "photos").mkdirs()
        colors.forEachIndexed { i, color -> File(dir, "photos/$i.png").writeBytes(Pbooks.png(color)) }
    }.path

    /**
     * Passes the same list as BookPage's first two arguments; the title color is #FFFF00, so
     * yellow in a region means the title was drawn there.
     */
    private fun page(
        mode: PhotoDisplayMode,
        photos: List<String>,
        background: String = "#FFFFFF",
        text: String = "",
        title: String = "",
        backgroundPhoto: String? = null
    ) = BookPage(
        photos, photos, mode, title, TitlePosition.TOP, WritingDirection.HORIZONTAL, TitleFont.DEFAULT,
        "#FFFF00", text, background, backgroundPhoto
    )

    /**
     * Distinct colors in the half-open rectangle [left, right) × [top, bottom); the stride equals
     * the width, so rows are packed with no gaps.
     */
    private fun Bitmap.colors(left: Int, top: Int, right: Int, bottom: Int): Set<Int> {
        val pixels = IntArray((right - left) * (bottom - top))
        getPixels(pixels, 0, right - left, left, top, right - left, bottom - top)
        return pixels.toSet()
    }

    @Test
    fun singlePhotoSitsWholeOnTheBackgroundWithTitleAndCaptionBand() {
        // The SINGLE photo keeps its aspect ratio, so the page center is red while x=100 still
        // shows the blue background.
        val bmp = PageRenderer.renderPage(folder, page(PhotoDisplayMode.SINGLE, listOf("photos/0.png"), "#0000FF", "青い海", "■■"))
        assertEquals(Color.RED, bmp.getPixel(800, 500))
        assertEquals(Color.BLUE, bmp.getPixel(100, 500))
        assertTrue(Color.YELLOW in bmp.colors(56, 56, 1544, 206))
        // A blue value above 0 but below the background's 255 means the caption band darkens the
        // blue background rather than covering it with an opaque color.
        val band = bmp.getPixel(20, 990)
        assertTrue(Color.blue(band) in 1..100)
        // The caption text itself is drawn in white inside the band area.
        assertTrue(Color.WHITE in bmp.colors(56, 740, 1544, 1000))
    }

    @Test
    fun gridFillsUpToFourCellsAndSpreadFillsWithASpineShadow() {
        val grid = PageRenderer.renderPage(folder, page(PhotoDisplayMode.GRID, (0..4).map { "photos/$it.png" }))
        // Five photos go in but only four cells exist: the quadrant centers show photos 0–3 in
        // order, and the fifth (cyan) appears nowhere on the page.
        assertEquals(colors.take(4), listOf(grid.getPixel(400, 250), grid.getPixel(1200, 250), grid.getPixel(400, 750), grid.getPixel(1200, 750)))
        assertTrue(Color.CYAN !in grid.colors(0, 0, 1600, 1000))

        val three = PageRenderer.renderPage(folder, page(PhotoDisplayMode.GRID, (0..2).map { "photos/$it.png" }))
        // With three photos the fourth cell keeps the white default background.
        assertEquals(Color.WHITE, three.getPixel(1200, 750))

        // SPREAD stretches one photo over the whole page, out to the corner (1590, 990); the
        // center column at x=800 is darker red because of the spine shadow.
        val spread = PageRenderer.renderPage(folder, page(PhotoDisplayMode.SPREAD, listOf("photos/0.png")))
        assertEquals(Color.RED, spread.getPixel(400, 500))
        assertEquals(Color.RED, spread.getPixel(1590, 990))
        assertTrue(Color.red(spread.getPixel(800, 500)) < 200)
    }

    @Test
    fun backgroundIsThePhotoElseTheColourElseWhite() {
        // A background photo beats the color; a missing photo file falls back to the color; an
        // unparsable color falls back to white.
        val photo = PageRenderer.renderPage(folder, page(PhotoDisplayMode.GRID, emptyList(), "#0000FF", backgroundPhoto = "photos/1.png"))
        assertEquals(Color.GREEN, photo.getPixel(10, 10))
        val missing = PageRenderer.renderPage(folder, page(PhotoDisplayMode.GRID, emptyList(), "#0000FF", backgroundPhoto = "photos/none.png"))
        assertEquals(Color.BLUE, missing.getPixel(10, 10))
        val bad = PageRenderer.renderPage(folder, page(PhotoDisplayMode.GRID, emptyList(), "blue-ish"))
        assertEquals(Color.WHITE, bad.getPixel(10, 10))
    }

    @Test
    fun coverShowsAtMostFivePhotosChosenFromDisplayPathsFirst() {
        // Trace: page 1's displayPaths (0, 1) hide photos/9.png; pages 2 and 3 have empty
        // displayPaths, so their other paths count. Page 2 adds only 2, since 1 is already taken,
        // and page 3 adds 3 and 4. The list then stops at five, leaving 5 out.
        val pages = listOf(
            page(PhotoDisplayMode.GRID, listOf("photos/9.png")).copy(displayPaths = listOf("photos/0.png", "photos/1.png")),
            page(PhotoDisplayMode.GRID, listOf("photos/1.png", "photos/2.png")).copy(displayPaths = emptyList()),
            page(PhotoDisplayMode.GRID, (2..5).map { "photos/$it.png" }).copy(displayPaths = emptyList())
        )
        val paths = Book("id", "t", folder, pages, 0L).coverPhotoPaths()
        assertEquals((0..4).map { "photos/$it.png" }, paths)

        // Given six paths, the cover still shows only the first five, so magenta, photo 5, is
        // absent.
        val cover = PageRenderer.renderCoverPage(folder, "表紙", (0..5).map { "photos/$it.png" }, 3, "2026年1月2日")
        val shown = cover.colors(0, 0, 1600, 1000)
        assertEquals(colors.map { it in shown }, listOf(true, true, true, true, true, false))
    }

    @Test
    fun verticalTextBreaksColumnsAtTheBottomAndAtNewlinesAndStopsAtTheLeft() {
        val paint = Paint().apply { textSize = 20f }
        // Line height from the font metrics; the boxes below are sized in multiples of it.
        val height = paint.fontMetrics.let { it.descent - it.ascent }
        val canvas = Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888))
        // Tall enough for 2.5 glyph steps of 1.15 line heights, so two characters fit per column:
        // five characters fill 2 + 2 + 1 = 3 columns, and the returned value is the column count.
        val twoPerColumn = RectF(0f, 0f, 400f, height * 1.15f * 2.5f)
        assertEquals(3, VerticalTextRenderer.draw(canvas, "あいうえお", paint, twoPerColumn))
        // Each newline starts a new column even though room is left, so three one-character lines
        // give 3.
        assertEquals(3, VerticalTextRenderer.draw(canvas, "あ\nい\nう", paint, twoPerColumn))
        // Whitespace-only text draws no columns.
        assertEquals(0, VerticalTextRenderer.draw(canvas, "  ", paint, twoPerColumn))
        // Anchored to the canvas's right edge and only 1.2 column steps (1.25 line heights each)
        // wide, so the same five characters now give 2 instead of 3.
        val oneColumn = RectF(400f - height * 1.25f * 1.2f, 0f, 400f, twoPerColumn.bottom)
        assertEquals(2, VerticalTextRenderer.draw(canvas, "あいうえお", paint, oneColumn))
    }

    @Test
    fun pageTurnRotatesAboutTheOuterEdgesAndHidesFarPages() {
        // A laid-out 100×200 view, so pivotX can be checked in pixels against its width.
        val page = View(RuntimeEnvironment.getApplication()).apply { layout(0, 0, 100, 200) }
        val transformer = BookPageTransformer()
        transformer.transformPage(page, -0.5f)
        // A page left of center pivots on its left edge (0) and one to the right on its right edge
        // (width, 100). The samples fit rotation −70×|position| and alpha 1 − 0.45×|position|, so
        // ±0.5 gives −35 and 0.775.
        assertEquals(listOf(0f, -35f, 0.775f), listOf(page.pivotX, page.rotationY, page.alpha))
        transformer.transformPage(page, 0.5f)
        assertEquals(listOf(100f, -35f, 0.775f), listOf(page.pivotX, page.rotationY, page.alpha))
        transformer.transformPage(page, 1f)
        assertEquals(-70f, page.rotationY)
        transformer.transformPage(page, 1.5f)
        // Past one page away the view is fully transparent.
        assertEquals(0f, page.alpha)
    }
}
