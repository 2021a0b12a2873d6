package com.dorrivik

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sin

/**
 * The floating bubble, drawn directly on the Canvas. Modes: IDLE (the icon), RECORDING
 * (waveform or a short [label], with a pulsing halo), PROCESSING (progress ring behind the
 * icon), DONE (check), ERROR (shake and exclamation mark).
 *
 * The view is clickable and shrinks while pressed.
 */
class BubbleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    enum class Mode { IDLE, RECORDING, PROCESSING, DONE, ERROR }

    /** Glyph drawn inside the circle. */
    var icon: BubbleIcon = BubbleIcon.OH
        set(value) { field = value; invalidate() }

    /** A short word-trick label drawn in place of the waveform while recording. */
    var label: String? = null

    /** Mic input level 0..1 — drives the recording waveform and halo. */
    var level: Float = 0f

    /** Substitute a moving pseudo-audio signal for the mic input while recording. */
    var demoLevel = false

    var mode: Mode = Mode.IDLE
        set(value) {
            // Setting the same mode again keeps modeStart, so running mode animations do not
            // restart.
            if (field == value) return
            field = value
            modeStart = SystemClock.uptimeMillis()
            // Entering PROCESSING restarts the ring from empty instead of from the last run's
            // value.
            if (value == Mode.PROCESSING) shownProgress = 0f
            invalidate()
        }

    /** Where PROCESSING should fill to (0..1), growing along an exponential approach so the ring
     *  keeps moving for as long as the work takes. */
    fun setPhase(base: Float, span: Float, expectedMs: Long) {
        phaseBase = base
        phaseSpan = span
        // The 300 ms floor keeps the exponent's divisor positive, so a zero or negative estimate
        // cannot divide by zero or flip the curve.
        phaseExpected = maxOf(300f, expectedMs.toFloat())
        phaseStart = SystemClock.uptimeMillis()
        invalidate()
    }

    /** Replace the circle/glyph colours and draw flat from then on. */
    fun setTone(circle: Int, mark: Int) {
        ink = circle; white = mark; flat = true; invalidate()
    }

    private var ink = 0xFF0B0B0F.toInt()
    private var white = 0xFFFFFFFF.toInt()

    /** Drawn without drop shadow or rim once a tone is set. */
    private var flat = false

    /** Gesture-driven press scale: shrink on touch, spring back on release. */
    private var pressScale = 1f
    private var pressTarget = 1f

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shadow = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rim = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val halo = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val glyph = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }
    private val rect = RectF()
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val path = Path()

    /** When the current mode began; mode animations run off this. */
    private var modeStart = SystemClock.uptimeMillis()
    private var appearStart = 0L
    private var shownLevel = 0f

    /** PROCESSING progress is derived from a phase: it approaches phaseBase + phaseSpan
     *  exponentially, on a timescale of [phaseExpected] ms. */
    private var phaseBase = 0f
    private var phaseSpan = 0f
    private var phaseExpected = 1000f
    private var phaseStart = 0L
    private var shownProgress = 0f

    init {
        // Software layer so ShadowLayer actually draws.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        // Clickable, so super.onTouchEvent consumes the gesture and performs the click.
        isClickable = true
    }

    fun popIn() {
        appearStart = SystemClock.uptimeMillis()
        invalidate()
    }

    fun press(down: Boolean) {
        pressTarget = if (down) 0.88f else 1f
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> pressTarget = 0.88f
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> pressTarget = 1f
        }
        invalidate()
        // The press scale is visual only; click handling stays with View.
        return super.onTouchEvent(event)
    }

    override fun onDraw(canvas: Canvas) {
        val now = SystemClock.uptimeMillis()
        val t = (now - modeStart).toFloat()

        // Shake on error, decaying.
        val shakeX = if (mode == Mode.ERROR && t < 450f) {
            (sin(t / 28f) * width * 0.045f) * (1f - t / 450f)
        } else 0f

        // The shake is 4.5% of the width, fading linearly to zero at 450 ms into ERROR.
        val cx = width / 2f + shakeX
        val cy = height / 2f

        // Smooth the press + pop-in springs.
        pressScale += (pressTarget - pressScale) * 0.35f
        // appearStart of 0 means popIn was never called, so the bubble is shown at full size.
        val appear = if (appearStart == 0L) 1f else {
            val u = ((now - appearStart) / 260f).coerceIn(0f, 1f)
            easeOutBack(u)
        }

        // For a 100x100 view at rest the radius is 36 px, or about 31.7 px while pressed. Pop-in
        // starts it at 60% size.
        val r = minOf(width, height) * CIRCLE_RATIO / 2f * pressScale * (0.6f + 0.4f * appear)

        // Level, eased so it doesn't strobe; while recording a demo signal may replace it.
        val target = when {
            demoLevel && mode == Mode.RECORDING -> {
                // Slow utterance-shaped bursts with fast flutter.
                val utterance = 0.5f + 0.5f * sin(t / 180f)
                // utterance spans 0..1 and the flutter factor 0.2..1, so the demo level stays
                // within 0.35..0.8.
                0.35f + 0.45f * utterance * (0.6f + 0.4f * sin(t / 67f))
            }
            else -> level
        }
        // Moves 30% of the way to the target each frame.
        shownLevel += (target - shownLevel) * 0.3f

        // Outer glow halo while recording.
        if (mode == Mode.RECORDING) {
            // Repeats every 1400 ms. The halo grows outward while its alpha fades from 120 to 0.
            val pulse = (t % 1400f) / 1400f
            halo.strokeWidth = r * 0.08f
            halo.color = white
            halo.alpha = (120 * (1f - pulse)).toInt()
            canvas.drawCircle(cx, cy, r * (1.02f + 0.22f * pulse + 0.1f * shownLevel), halo)
        }

        // Drop shadow, fill and rim; flat when a tone is set.
        if (!flat) {
            // A transparent paint means only the shadow layer is visible under the fill.
            shadow.color = Color.TRANSPARENT
            shadow.setShadowLayer(r * 0.22f, 0f, r * 0.08f, 0x55000000)
            canvas.drawCircle(cx, cy, r, shadow)
        }
        // While recording, the colours invert: white fill with an ink glyph.
        val inverted = mode == Mode.RECORDING
        fill.color = if (inverted) white else ink
        canvas.drawCircle(cx, cy, r, fill)
        if (!flat) {
            rim.color = if (inverted) 0x24000000 else 0x38FFFFFF
            rim.strokeWidth = maxOf(1f, r * 0.04f)
            // Inset by half the stroke so the rim stays inside the circle's edge.
            canvas.drawCircle(cx, cy, r - rim.strokeWidth / 2f, rim)
        }

        // Single glyph colour = max contrast against whichever world the background is.
        glyph.color = if (inverted) ink else white

        // The progress ring is drawn behind the mark, not instead of it.
        if (mode == Mode.PROCESSING) drawProgress(canvas, cx, cy, r, now)

        when (mode) {
            Mode.IDLE -> drawIcon(canvas, cx, cy, r, 1f)

            Mode.RECORDING -> {
                // A label, when set, replaces the waveform.
                val l = label
                if (l == null) {
                    drawWave(canvas, cx, cy, r, t)
                } else {
                    text.color = glyph.color
                    text.textSize = r * (0.74f + 0.2f * shownLevel)
                    // Shifting by half of (ascent + descent) centres the text vertically on cy
                    // rather than on its baseline.
                    canvas.drawText(l, cx, cy - (text.descent() + text.ascent()) / 2f, text)
                }
            }

            Mode.PROCESSING -> {
                // The bars mark swims while working; other icons pulse.
                if (icon == BubbleIcon.BARS) drawMark(canvas, cx, cy, r, t)
                else drawIcon(canvas, cx, cy, r, 0.88f + 0.12f * sin(t / 170f))
            }

            Mode.DONE -> {
                // The check draws in over 220 ms.
                val p = (t / 220f).coerceIn(0f, 1f)
                drawCheck(canvas, cx, cy, r, p)
            }

            Mode.ERROR -> {
                // glyph is shared between draw calls, so every path sets its own style and width
                // before drawing.
                glyph.style = Paint.Style.STROKE
                glyph.strokeWidth = r * 0.17f
                canvas.drawLine(cx, cy - r * 0.4f, cx, cy + r * 0.08f, glyph)
                glyph.style = Paint.Style.FILL
                canvas.drawCircle(cx, cy + r * 0.4f, r * 0.1f, glyph)
            }
        }

        // Keep animating only while something is actually moving.
        val moving = abs(pressTarget - pressScale) > 0.005f || appear < 1f
        // Every mode except IDLE redraws every frame for as long as it lasts.
        if (mode != Mode.IDLE || moving) postInvalidateOnAnimation()
    }

    /** The PROCESSING ring: a faint full circle with the progress arc on top. */
    private fun drawProgress(c: Canvas, cx: Float, cy: Float, r: Float, now: Long) {
        val elapsed = (now - phaseStart).toFloat()
        // Reaches about 86% of the span when elapsed equals phaseExpected (1 - e^-2). For example,
        // base 0.2, span 0.5 and 1000 ms give about 0.63 after one second. It never quite reaches
        // base + span.
        val target = phaseBase + phaseSpan * (1f - exp(-2f * elapsed / phaseExpected))
        // Eases 15% of the remaining gap per frame, so a jump from a new setPhase call slides in.
        shownProgress += (target - shownProgress) * 0.15f
        val ringR = r * 0.84f
        rect.set(cx - ringR, cy - ringR, cx + ringR, cy + ringR)
        ring.strokeWidth = r * 0.09f
        ring.color = white
        ring.alpha = 50
        c.drawCircle(cx, cy, ringR, ring)
        ring.alpha = 255
        // Clamped only for drawing; shownProgress itself may sit outside 0..1 if base + span does.
        c.drawArc(rect, -90f, shownProgress.coerceIn(0f, 1f) * 360f, false, ring)
    }

    private fun drawIcon(c: Canvas, cx: Float, cy: Float, r: Float, scale: Float) {
        // The bars mark is drawn directly, scaled around the centre when pulsing.
        if (icon == BubbleIcon.BARS) {
            // A t of -1 selects the static bar heights in drawMark.
            if (scale == 1f) drawMark(c, cx, cy, r, -1f)
            else { c.save(); c.scale(scale, scale, cx, cy); drawMark(c, cx, cy, r, -1f); c.restore() }
            return
        }
        // Glyphs are authored on a 24-unit box.
        val s = (r * 1.16f) / 24f * scale
        val (gcx, gcy) = icon.centre
        c.save()
        c.translate(cx, cy)
        c.scale(s, s)
        c.translate(-gcx, -gcy)
        glyph.style = Paint.Style.STROKE
        glyph.strokeWidth = 1.8f
        c.drawPath(icon.stroke, glyph)
        glyph.style = Paint.Style.FILL
        c.drawPath(icon.fill, glyph)
        c.restore()
    }

    private fun drawMark(c: Canvas, cx: Float, cy: Float, r: Float, t: Float) {
        glyph.style = Paint.Style.FILL
        val barW = r * 0.2f
        val gap = r * 0.17f
        // Starts half the row's total width (bars plus the gaps between them) left of centre.
        var x = cx - (barW * MARK.size + gap * (MARK.size - 1)) / 2f
        for (i in MARK.indices) {
            // t < 0 keeps the static mark; otherwise the bars swim with time.
            val h = if (t < 0f) r * MARK[i]
            else r * (0.34f + 0.6f * (0.5f + 0.5f * sin(t / 130f - i * 1.1f)))
            rect.set(x, cy - h / 2f, x + barW, cy + h / 2f)
            c.drawRoundRect(rect, barW / 2f, barW / 2f, glyph)
            x += barW + gap
        }
    }

    private fun drawWave(c: Canvas, cx: Float, cy: Float, r: Float, t: Float) {
        glyph.style = Paint.Style.FILL
        val profile = floatArrayOf(0.55f, 0.85f, 1f, 0.85f, 0.55f)
        val barW = r * 0.13f
        val gap = r * 0.09f
        var x = cx - (barW * profile.size + gap * (profile.size - 1)) / 2f
        val minH = r * 0.18f
        val maxH = r * 1.0f
        for (i in profile.indices) {
            // Speech motion from the level, plus a faint idle breathe so empty still reads as "alive".
            val sway = 0.65f + 0.35f * sin(t / 90f + i * 1.3f)
            val idle = 0.06f * (1f + sin(t / 260f + i * (Math.PI / 2).toFloat()))
            // Capped at 1 so no bar grows past maxH.
            val amp = minOf(1f, shownLevel * profile[i] * sway + idle)
            val h = minH + (maxH - minH) * amp
            rect.set(x, cy - h / 2f, x + barW, cy + h / 2f)
            c.drawRoundRect(rect, barW / 2f, barW / 2f, glyph)
            x += barW + gap
        }
    }

    private fun drawCheck(c: Canvas, cx: Float, cy: Float, r: Float, p: Float) {
        glyph.style = Paint.Style.STROKE
        glyph.strokeWidth = r * 0.16f
        val ax = cx - r * 0.38f; val ay = cy + r * 0.02f
        val bx = cx - r * 0.1f;  val by = cy + r * 0.3f
        val dx = cx + r * 0.4f;  val dy = cy - r * 0.26f
        path.reset()
        path.moveTo(ax, ay)
        // The first 40% of p draws the short stroke and the remaining 60% the long one.
        if (p < 0.4f) {
            val a = p / 0.4f
            path.lineTo(ax + (bx - ax) * a, ay + (by - ay) * a)
        } else {
            val a = (p - 0.4f) / 0.6f
            path.lineTo(bx, by)
            path.lineTo(bx + (dx - bx) * a, by + (dy - by) * a)
        }
        c.drawPath(path, glyph)
    }

    private fun easeOutBack(x: Float): Float {
        val c1 = 1.70158f; val c3 = c1 + 1f
        // Maps 0 to 0 and 1 to 1, overshooting above 1 in between, which gives the bounce.
        return 1f + c3 * (x - 1f) * (x - 1f) * (x - 1f) + c1 * (x - 1f) * (x - 1f)
    }

    companion object {
        /** Circle diameter as a fraction of the bubble frame (room left for the shadow). */
        const val CIRCLE_RATIO = 0.72f

        /** Static relative heights of the 3 bars (0..1) for the idle mark. */
        private val MARK = floatArrayOf(0.44f, 1.0f, 0.44f)
    }
}
