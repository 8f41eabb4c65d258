/*
 * Shows at most one message pill at a time, centred at the bottom of this FrameLayout. show
 * replaces any existing pill and cancels its pending auto-dismiss before building the new one. The
 * shared hide runnable calls dismiss after durationMs. dismiss clears current first and removes
 * the pill only when its exit animation ends, so a show that starts during that animation does not
 * touch the old pill.
 */
package dev.bridebex.evo.scanner

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Non-blocking toast: a dark pill at the bottom that shows a short message and, when
 * `durationMs` is positive, dismisses itself after that time. Optional trailing action text
 * (e.g. "UNDO") with its own tap handler.
 */
@SuppressLint("ViewConstructor")
class MessageHost(context: Context) : FrameLayout(context) {
    private var current: View? = null
    private val hide = Runnable { dismiss() }

    fun show(text: String, action: String? = null, durationMs: Long = 4_000L, onAction: (() -> Unit)? = null) {
        // A replaced pill is removed at once, with no exit animation. Its timer is cancelled so it
        // cannot dismiss the new pill.
        removeCallbacks(hide)
        current?.let { removeView(it) }

        val pill = context.row().apply {
            background = roundRect(ScanTheme.SURFACE, context.dp(ScanTheme.PILL_HEIGHT_DP / 2))
            minimumHeight = context.dpi(ScanTheme.PILL_HEIGHT_DP)
            // The end padding is smaller when an action is present because the action view carries
            // its own horizontal padding.
            setPadding(context.dpi(ScanTheme.SPACE_DP), 0, if (action != null) context.dpi(4f) else context.dpi(ScanTheme.SPACE_DP), 0)
        }
        pill.addView(TextView(pill.context).apply {
            this.text = text
            setTextColor(ScanTheme.TEXT)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        })
        if (action != null) {
            pill.addView(TextView(pill.context).apply {
                this.text = action
                setTextColor(ScanTheme.ACCENT)
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                gravity = Gravity.CENTER
                setPadding(context.dpi(12f), 0, context.dpi(12f), 0)
                minHeight = context.dpi(ScanTheme.PILL_HEIGHT_DP)
                isClickable = true
                pressFeedback()
                // The action handler runs before the pill is dismissed. With a durationMs of zero
                // or less, the pill stays until this tap or an explicit dismiss call.
                setOnClickListener { onAction?.invoke(); dismiss() }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, pill.context.dpi(ScanTheme.PILL_HEIGHT_DP)))
        }

        addView(pill, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        current = pill
        pill.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        enter(pill, duration = 200)
        if (durationMs > 0) postDelayed(hide, durationMs)
    }

    fun dismiss() {
        removeCallbacks(hide)
        val pill = current ?: return
        current = null
        exit(pill, duration = ScanTheme.FADE_MS) { removeView(pill) }
    }
}
