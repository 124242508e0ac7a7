/*
 * Renders a board of tiles for an adapter-backed view from three parallel arrays: slab levels,
 * item names and item counts. The modulo and ±4 arithmetic lay the tiles out four per row. A cell
 * with a non-zero slab value shows a slab image; any other cell shows an item image with its
 * count. When a tile is selected, that tile gets a highlight, and each orthogonal neighbour with a
 * lower slab value gets a rotated arrow overlay. New state arrives through refresh, which swaps
 * the arrays and redraws.
 */
package com.zallazo.tower.scavenging

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.zallazo.R

/**
 * The arrays are read by position and must be at least as long as slab, because getCount uses
 * slab.size. selected is -1 for no selection or a valid position.
 */
class ImageAdapter(private val mContext: Context, private var slab: IntArray, private var item: Array<String?>, private var number: IntArray, var selected: Int) : BaseAdapter() {

    override fun getCount(): Int {
        return slab.size
    }

    override fun getItem(position: Int): Any {
        return position
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    /**
     * A neighbour counts as a move target only if it sits directly left, right, above or below the
     * selection and its slab value is strictly lower. With selected 5 holding slab 2, position 9
     * with slab 1 qualifies, but position 6 with slab 2 does not. Row wrap-around is not checked
     * here; getView filters it out.
     */
    private fun isMovable(position: Int): Boolean {
        if (slab[position] < slab[selected]) {
            when (position) {
                selected - 1 -> return true
                selected + 1 -> return true
                selected - 4 -> return true
                selected + 4 -> return true
            }
        }
        return false
    }

    /**
     * Maps each neighbour to an overlay angle in degrees: above 0, right 90, below 180, left 270.
     * Any other position falls back to 0.
     */
    private fun getRotation(position: Int): Float {
        if (position == selected - 4)
            return 0f
        else if (position == selected + 1)
            return 90f
        else if (position == selected + 4)
            return 180f
        else if (position == selected - 1)
            return 270f
        return 0f
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        convertView = convertView ?: inflater.inflate(R.layout.item_scavenging, null)

        val slabView = convertView!!.findViewById<ImageView>(R.id.slabImage)
        val overlayView = convertView.findViewById<ImageView>(R.id.overlay)
        val itemView = convertView.findViewById<ImageView>(R.id.itemImage)
        val numberView = convertView.findViewById<TextView>(R.id.itemNumber)

        // Views may be recycled, so every layer, including the overlay rotation, is cleared first
        // so nothing is left over from another position.
        overlayView.setImageDrawable(null)
        overlayView.rotation = 0f
        slabView.setImageDrawable(null)
        itemView.setImageDrawable(null)
        numberView.text = ""

        if (slab[position] != 0) {
            val resourceId = getResourcesToDisplay(slab[position], "")
            slabView.setImageResource(resourceId!!)

            // The && short-circuit keeps isMovable from indexing slab with -1 when nothing is
            // selected. Only tiles with a non-zero slab reach this check, so item and empty tiles
            // never get an overlay.
            if (selected != -1 && (position == selected || isMovable(position))) {
                if (position == selected) {
                    overlayView.setImageResource(R.drawable.selected)
                } else if (position % 4 == 0 && selected % 4 == 3 || position % 4 == 3 && selected % 4 == 0) {
                    // Neighbours across a row edge are not adjacent on the grid
                    Log.d(TAG, "Not displaying here")
                } else {
                    // Reached only for neighbours in the same row. Selected 3 (last column) and
                    // position 4 (first column of the next row) differ by 1, but the branch above
                    // excludes them.
                    overlayView.setImageResource(R.drawable.move)
                    overlayView.rotation = getRotation(position)
                }
            }
        } else if (item[position] != null) {
            // Item tiles show the item image and its count; a tile with slab 0 and a null item
            // stays blank.
            val item = item[position]
            val resourceId = getResourcesToDisplay(0, item!!)
            itemView.setImageResource(resourceId!!)
            numberView.text = number[position].toString()
        }


        return convertView
    }

    /**
     * Slab values 1 to 3 pick a slab drawable. Any other value falls through to the item name, and
     * a name outside the listed ones yields null.
     */
    private fun getResourcesToDisplay(nbSlab: Int, item: String): Int? {
        var resourceId: Int? = null
        when (nbSlab) {
            1 -> resourceId = R.drawable.slab1
            2 -> resourceId = R.drawable.slab2
            3 -> resourceId = R.drawable.slab3
            else -> when (item) {
                "technetium" -> resourceId = R.drawable.technetium
                "neptunium" -> resourceId = R.drawable.neptunium
                "thulium" -> resourceId = R.drawable.thulium
                "gadolinium" -> resourceId = R.drawable.gadolinium
                "lutecium" -> resourceId = R.drawable.lutecium
                "coal" -> resourceId = R.drawable.coal
                "wood" -> resourceId = R.drawable.wood
                "stone" -> resourceId = R.drawable.stone
                "hafnium" -> resourceId = R.drawable.hafnium
                "promethium" -> resourceId = R.drawable.promethium
            }
        }
        return resourceId
    }

    fun refresh(slab: IntArray, item: Array<String?>, number: IntArray, selected: Int) {
        this.slab = slab
        this.item = item
        this.number = number
        this.selected = selected
        // Replaces all displayed state at once and asks the attached view to redraw its cells.
        notifyDataSetChanged()
    }

    companion object {
        private val TAG = ImageAdapter::class.java.simpleName
    }
}
