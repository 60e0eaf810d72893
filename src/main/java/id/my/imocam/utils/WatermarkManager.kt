/*
 * Stamps a photo with a semi-transparent caption band along its bottom edge and a logo in the
 * top-left corner, and times the work with a Firebase Performance trace. Drawing is done on a
 * mutable copy, and the caller receives that copy. If the input is recycled, or if the copy runs
 * out of memory, the original bitmap is returned instead. The margin, text size, logo width and
 * band height are all proportional to the image size, so the layout looks the same at any
 * resolution. The IS_ABSEN flag chooses between a five-line attendance caption and a six-line
 * caption with address and coordinates.
 */
package id.my.imocam.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import com.google.firebase.perf.FirebasePerformance
import id.my.imocam.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object WatermarkManager {

    fun addWatermark(context: Context, bitmap: Bitmap, data: Map<String, String>): Bitmap {
        val trace = FirebasePerformance.getInstance().newTrace("watermark_process")
        trace.start()

        if (bitmap.isRecycled) {
            trace.stop()
            return bitmap
        }

        // Canvas needs a mutable bitmap, so the copy keeps the source config, or uses ARGB_8888
        // when the config is null.
        val result = try {
            bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, true)
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
            return bitmap
        }
        
        val canvas = Canvas(result)
        val width = result.width.toFloat()
        val height = result.height.toFloat()

        val customTypeface = try {
            ResourcesCompat.getFont(context, R.font.jetbrains_mono_bold)
        } catch (e: Exception) {
            Typeface.DEFAULT_BOLD
        }

        // For a 1000x2000 image this gives a margin of 30, a text size of 44 and a text width of
        // 940.
        val margin = width * 0.03f
        val textSize = height * 0.022f
        val maxWidth = width - (margin * 2)

        val textPaint = Paint().apply {
            color = Color.WHITE
            this.textSize = textSize
            isAntiAlias = true
            typeface = customTypeface ?: Typeface.DEFAULT_BOLD
            setShadowLayer(3f, 1f, 1f, Color.BLACK)
        }

        val bgPaint = Paint().apply {
            color = Color.BLACK
            // An alpha of 130 out of 255 makes the band roughly half opaque.
            alpha = 130 
            style = Paint.Style.FILL
        }

        // The Indonesian locale gives local day and month names, which are then uppercased.
        val locale = Locale("id", "ID")
        val timeStamp = SimpleDateFormat("EEEE, d MMM yyyy HH:mm:ss", locale).format(Date())
        val upperTime = timeStamp.uppercase(locale)
        
        // Only the exact string "TRUE" selects the attendance layout.
        val isAbsen = data["IS_ABSEN"] == "TRUE"
        val lines = if (isAbsen) {
            listOf(
                "NAMA: ${data["NAMA"]} | NIPP: ${data["NIPP"]}",
                "JABATAN: ${data["JABATAN"]}",
                "UPT: ${data["UPT"]}",
                "KETERANGAN: ${data["DINAS"]}",
                "WAKTU: $upperTime"
            )
        } else {
            var alamatText = "ALAMAT: ${data["ALAMAT"] ?: "-"}"
            // Only the address line is shortened; breakText counts how many characters fit in the
            // width left after reserving room for "...".
            if (textPaint.measureText(alamatText) > maxWidth) {
                val sub = textPaint.breakText(alamatText, true, maxWidth - textPaint.measureText("..."), null)
                alamatText = alamatText.substring(0, sub) + "..."
            }
            listOf(
                "NAMA: ${data["NAMA"]} | NIPP: ${data["NIPP"]}",
                "JABATAN: ${data["JABATAN"]} | DINAS: ${data["DINAS"]}",
                "UPT: ${data["UPT"]}",
                alamatText,
                "LOKASI: ${data["LAT"]}, ${data["LON"]}",
                "WAKTU: $upperTime"
            )
        }

        val logo = BitmapFactory.decodeResource(context.resources, R.drawable.logo_kai)
        if (logo != null) {
            // The logo is 20% of the image width and keeps its aspect ratio: a 400x200 logo on a
            // 1000-wide image is drawn at 200x100.
            val logoWidth = width * 0.20f 
            val aspectRatio = logo.height.toFloat() / logo.width.toFloat()
            val logoHeight = logoWidth * aspectRatio
            
            val left = margin
            val top = margin
            val destRect = RectF(left, top, left + logoWidth, top + logoHeight)

            canvas.drawBitmap(logo, null, destRect, null)
            // The decoded logo is used only here, so it is freed immediately.
            if (!logo.isRecycled) logo.recycle()
        }

        val paddingV = margin * 0.8f
        val lineH = textSize * 1.3f
        // With 5 lines and a text size of 44: 5×57.2 + 24 = 310, so on a 2000-high image the band
        // starts at y 1690.
        val totalTextHeight = lines.size * lineH + paddingV
        
        val rectTop = height - totalTextHeight
        canvas.drawRect(0f, rectTop, width, height, bgPaint)

        // The first baseline sits 1.2 text sizes below the top of the band, which is 1742.8 in
        // that example.
        var yPos = rectTop + textSize * 1.2f
        
        for (line in lines) {
            canvas.drawText(line, margin, yPos, textPaint)
            yPos += lineH
        }

        trace.putAttribute("image_width", result.width.toString())
        trace.putAttribute("image_height", result.height.toString())
        trace.stop()

        return result
    }
}
