package dev.bridebex.evo.scanner

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

internal class ReorderCallback(
    dragDirs: Int,
    private val adapter: ReviewAdapter,
    private val activity: DocumentScanActivity
) :
    ItemTouchHelper.SimpleCallback(dragDirs, 0) {
    override fun onMove(
        rv: RecyclerView,
        from: RecyclerView.ViewHolder,
        to: RecyclerView.ViewHolder
    ): Boolean {
        // Only the adapter's list moves while dragging; activity.pages keeps the old order until
        // clearView compares the two.
        adapter.move(from.bindingAdapterPosition, to.bindingAdapterPosition)
        return true
    }

    // Runs when a drag ends, whether or not the order changed; the new order is only
    // applied and persisted when it differs from the activity's pages.
    override fun clearView(rv: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(rv, viewHolder)
        val newOrder = adapter.items.map { it.id }
        val currentOrder = activity.pages.map { it.id }
        if (newOrder == currentOrder) return
        val byId = activity.pages.associateBy { it.id }
        // An id in the adapter with no matching page is dropped instead of failing.
        activity.pages = newOrder.mapNotNull { byId[it] }
        activity.persist()
        rv.post { adapter.submit(activity.pages) }
        activity.refreshCameraChrome()
    }

    /**
     * Swipe directions are 0, so swipes are off and there is nothing to handle.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = Unit
}
