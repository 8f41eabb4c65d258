/*
 * Draws a round button entirely in onDraw: a filled circle sized to the smaller view side, then
 * one glyph chosen by currentGlyph and scaled from that circle's radius. After construction, the
 * icon changes only through currentGlyph, whose setter invalidates the view so the next draw shows
 * the new glyph. The three Paint objects and the one Path are created once and reused on every
 * draw. For that reason onDraw resets the path and restores any paint color it changes.
 */
package dev.bridebex.evo.scanner

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import kotlin.math.min

/**
 * Translucent, circular control-panel button with a crisp canvas glyph (close, torch, gallery).
 */
@SuppressLint("ViewConstructor")
class IconButton(context: Context, private val glyph: Glyph) : View(context) {
    enum class Glyph { CLOSE, TORCH_OFF, TORCH_ON, GALLERY }

    /**
     * Starts from the constructor glyph, which is never read again, so toggles such as torch on
     * and off must go through this property.
     */
    var currentGlyph: Glyph = glyph
        set(value) {
            field = value
            invalidate()
        }

    private val circle = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x8C000000.toInt() }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = context.dp(2f)
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = ScanTheme.TEXT
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ScanTheme.TEXT }
    /**
     * Shared scratch path for the bolt and gallery glyphs; onDraw clears it before each glyph so
     * shapes from the previous draw do not build up.
     */
    private val path = Path()

    init {
        // The circle is drawn manually in onDraw; the view itself only handles clicks and focus.
        isClickable = true
        isFocusable = true
        pressFeedback()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // resolveSize keeps this 48dp size unless the parent's spec is EXACTLY, where the given
        // size wins, or AT_MOST with a smaller limit.
        val size = context.dpi(ScanTheme.CONTROL_DP)
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        val radius = min(width, height) / 2f
        canvas.drawCircle(cx, cy, radius, circle)

        // Example: a 120px square view gives a radius of 60 and an s of 25.2, so each arm of the
        // close cross reaches about 20px from the centre.
        val s = radius * 0.42f      // glyph half-size
        path.reset()
        when (currentGlyph) {
            Glyph.CLOSE -> {
                val k = s * 0.8f
                canvas.drawLine(cx - k, cy - k, cx + k, cy + k, stroke)
                canvas.drawLine(cx + k, cy - k, cx - k, cy + k, stroke)
            }
            Glyph.TORCH_OFF, Glyph.TORCH_ON -> {
                // Lightning bolt.
                path.moveTo(cx + s * 0.2f, cy - s * 1.1f)
                path.lineTo(cx - s * 0.6f, cy + s * 0.15f)
                path.lineTo(cx + s * 0.05f, cy + s * 0.15f)
                path.lineTo(cx - s * 0.2f, cy + s * 1.1f)
                path.lineTo(cx + s * 0.6f, cy - s * 0.15f)
                path.lineTo(cx - s * 0.05f, cy - s * 0.15f)
                path.close()
                if (currentGlyph == Glyph.TORCH_ON) {
                    // The gallery dot also uses fill, so its color is set back right after the
                    // filled bolt is drawn.
                    fill.color = ScanTheme.ACCENT
                    canvas.drawPath(path, fill)
                    fill.color = ScanTheme.TEXT
                } else {
                    canvas.drawPath(path, stroke)
                }
            }
            Glyph.GALLERY -> {
                // Frame with mountains + sun, drawn as a rounded-square outline + a small dot.
                val frame = RectF(cx - s, cy - s * 0.8f, cx + s, cy + s * 0.8f)
                val r = s * 0.25f
                canvas.drawRoundRect(frame, r, r, stroke)
                path.moveTo(frame.left + r, frame.bottom - r)
                path.lineTo(cx - s * 0.2f, cy)
                path.lineTo(cx + s * 0.2f, cy + s * 0.35f)
                path.lineTo(cx + s * 0.45f, cy + s * 0.1f)
                path.lineTo(frame.right - r, frame.bottom - r)
                canvas.drawPath(path, stroke)
                canvas.drawCircle(cx + s * 0.45f, cy - s * 0.35f, s * 0.14f, fill)
            }
        }
    }
}
