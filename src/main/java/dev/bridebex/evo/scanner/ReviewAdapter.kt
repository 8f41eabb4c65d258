package dev.bridebex.evo.scanner

import android.content.Context
import android.graphics.Bitmap
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Adapter for the scanned pages under review. [compact] switches to the
 * small card layout without captions. [onOpen] takes the page rather
 * than the position, resolved from the holder's current position at
 * tap time.
 */
internal class ReviewAdapter(
    private val labels: Labels,
    private val loadThumbnail: (ScanPage, (Bitmap?) -> Unit) -> Unit,
    private val compact: Boolean = false,
    private val onOpen: (ScanPage) -> Unit,
) : RecyclerView.Adapter<ReviewAdapter.Holder>() {

    private var working: MutableList<ScanPage> = mutableListOf()

    /**
     * Returns a copy, so callers never see later moves or updates through it.
     */
    val items: List<ScanPage> get() = working.toList()

    fun submit(pages: List<ScanPage>) {
        // Copies the input, so later move and update calls never change the caller's list.
        working = pages.toMutableList()
        notifyDataSetChanged()
    }

    fun update(page: ScanPage) {
        // Matches by id; an update for a page not in the list is ignored.
        val index = working.indexOfFirst { it.id == page.id }
        if (index < 0) return
        working[index] = page
        notifyItemChanged(index)
    }

    fun move(from: Int, to: Int) {
        // Out-of-range indices are ignored rather than throwing. Example: from 0 to 2 on [A, B, C]
        // gives [B, C, A].
        if (from !in working.indices || to !in working.indices) return
        working.add(to, working.removeAt(from))
        notifyItemMoved(from, to)
    }

    override fun getItemCount() = working.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val context = parent.context
        val image = PageImage(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            setBackgroundColor(ScanTheme.SURFACE)
            val radius = context.dp(if (compact) ScanTheme.THUMB_RADIUS_DP else ScanTheme.CARD_RADIUS_DP)
            outlineProvider = RoundedOutline(radius)
            clipToOutline = true
            // Descriptions live on the wrapper row; inner leaves stay
            // silent so TalkBack announces one heading per card.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        val label = TextView(context).apply {
            setTextColor(ScanTheme.TEXT_SECONDARY)
            textSize = 13f
            gravity = Gravity.CENTER
            // Captions are hidden in compact mode.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            visibility = if (compact) View.GONE else View.VISIBLE
        }
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // In compact mode the card is 44dp plus 4dp padding on each side, 52dp wide.
            val pad = context.dpi(if (compact) 4f else 8f)
            setPadding(pad, pad, pad, pad)
            isClickable = true
            isFocusable = true
            if (compact) pressFeedback()
            addView(image, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(label, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = context.dpi(6f)
            })
            // Compact cards get a fixed width; regular cards fill the row.
            layoutParams = RecyclerView.LayoutParams(
                if (compact) context.dpi(ScanTheme.THUMB_WIDTH_DP) + pad * 2 else RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT,
            )
        }
        return Holder(row, image, label)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val page = working[position]
        // The caption uses the 1-based position, so position 0 shows index 1.
        val caption = labels.format("pageLabel", "index" to position + 1)
        holder.label.text = caption
        holder.root.contentDescription = caption
        holder.root.setOnClickListener {
            // NO_POSITION (-1) while the item is being removed fails the range check, so the tap
            // is dropped.
            val current = holder.bindingAdapterPosition
            if (current in working.indices) onOpen(working[current])
        }
        val fileName = page.rendered?.fileName
        // Holders are recycled: mark what this view shows, and only paint
        // the bitmap that is still the expected one when it lands.
        holder.image.tag = fileName
        // Cleared first so a recycled view never shows the previous page while loading; pages
        // without a render stay blank.
        holder.image.setImageDrawable(null)
        if (fileName != null) {
            loadThumbnail(page) { bitmap ->
                if (holder.image.tag == fileName && bitmap != null) holder.image.setImageBitmap(bitmap)
            }
        }
    }

    class Holder(
        val root: LinearLayout,
        val image: ImageView,
        val label: TextView,
    ) : RecyclerView.ViewHolder(root)

    // Thumbnail with a fixed portrait aspect, height derived from width.
    private class PageImage(context: Context) : ImageView(context) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            // Ignores the height spec; a 200px width measures 270px tall.
            setMeasuredDimension(width, (width * 1.35f).toInt())
        }
    }
}
