// Stand-in for the host's PDF renderer: Robolectric has no native PdfDocument ("document is
// closed!" on startPage). This shadow, registered in robolectric.properties, keeps the text that
// the app draws on each page and writes the pages as a minimal PDF, so the app's own PDF code runs.
package store.tastyplay.receiptbox

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private class TextCanvas : Canvas() {
        val lines = mutableListOf<Pair<Float, String>>()
        /**
         * Only the y position and the string are kept; x, the paint and all other drawing are
         * dropped, unlike the real page canvas, which renders them.
         */
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) { lines += y to text }
    }

    private val pages = mutableListOf<List<Pair<Float, String>>>()

    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page =
        PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }.newInstance(TextCanvas(), pageInfo)

    @Implementation
    fun finishPage(page: PdfDocument.Page) { pages += (page.canvas as TextCanvas).lines }

    @Implementation
    fun writeTo(out: OutputStream) {
        val pdf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun obj(body: String) { offsets += pdf.size(); pdf.write("${offsets.size} 0 obj\n$body\nendobj\n".toByteArray()) }
        pdf.write("%PDF-1.4\n".toByteArray())
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${4 + it * 2} 0 R" }}] /Count ${pages.size} >>")
        obj("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
        pages.forEach { lines ->
            val text = lines.joinToString("\n") { (y, line) ->
                "BT /F1 11 Tf 38 ${842 - y} Td (${line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")}) Tj ET"
            }
            val content = text.toByteArray()
            // Every page gets a fixed 595 by 842 box whatever its PageInfo asked for, unlike
            // PdfDocument, which uses the PageInfo size.
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents ${offsets.size + 2} 0 R >>")
            obj("<< /Length ${content.size} >>\nstream\n$text\nendstream")
        }
        val xref = pdf.size()
        pdf.write(("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n" + offsets.joinToString("") { "%010d 00000 n \n".format(it) } +
            "trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n").toByteArray())
        out.write(pdf.toByteArray())
    }

    @Implementation
    fun close() {}
}
