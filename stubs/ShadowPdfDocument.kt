/*
 * Stand-in for the host's PDF renderer, which Robolectric lacks: under it PdfDocument's natives do
 * nothing and startPage throws "document is closed!". This shadow gives each page a bitmap canvas
 * and writes the finished pages as a real PDF through PDFBox. Registered in robolectric.properties.
 */
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.awt.image.BufferedImage
import java.io.OutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PdfDocument::class)
class ShadowPdfDocument {

    private val pages = mutableListOf<Bitmap>()

    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        val bitmap = Bitmap.createBitmap(pageInfo.pageWidth, pageInfo.pageHeight, Bitmap.Config.ARGB_8888)
        pages += bitmap
        val constructor = PdfDocument.Page::class.java
            .getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
        constructor.isAccessible = true
        return constructor.newInstance(Canvas(bitmap), pageInfo)
    }

    /**
     * Does nothing here, whereas Android's finishPage checks that the page is the open one and
     * then closes it; this stub's startPage also opens a new page while another is unfinished,
     * which Android refuses.
     */
    @Implementation
    fun finishPage(page: PdfDocument.Page) {
    }

    @Implementation
    fun writeTo(out: OutputStream) {
        PDDocument().use { document ->
            for (bitmap in pages) {
                val width = bitmap.width
                val height = bitmap.height
                val pixels = IntArray(width * height)
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
                val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
                image.setRGB(0, 0, width, height, pixels, 0, width)
                val page = PDPage(PDRectangle(width.toFloat(), height.toFloat()))
                document.addPage(page)
                PDPageContentStream(document, page).use { content ->
                    content.drawImage(LosslessFactory.createFromImage(document, image), 0f, 0f, width.toFloat(), height.toFloat())
                }
            }
            document.save(out)
        }
    }

    @Implementation
    fun close() {
        pages.forEach { it.recycle() }
        pages.clear()
    }
}
