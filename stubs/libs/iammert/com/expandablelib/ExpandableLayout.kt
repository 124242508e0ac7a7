// Stands in for expandable-layout's ExpandableLayout (iammert.com.expandablelib): a plain
// stand-in. A vertical LinearLayout: for each section it inflates the layout named by the XML
// attribute app:parentLayout and, for each child, the one named by app:childLayout, fills them
// through the Renderer, and a tap on a section's parent view shows or hides its children.
package iammert.com.expandablelib

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

class ExpandableLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    interface Renderer<P, C> {
        fun renderParent(view: View?, model: P?, isExpanded: Boolean, parentPosition: Int)
        fun renderChild(view: View?, model: C?, parentPosition: Int, childPosition: Int)
    }

    private val parentLayout = layoutAttribute(attrs, "parentLayout")
    private val childLayout = layoutAttribute(attrs, "childLayout")
    private var renderer: Renderer<Any?, Any?>? = null
    private var expandListener: ExpandCollapseListener.ExpandListener<Any?>? = null
    private var collapseListener: ExpandCollapseListener.CollapseListener<Any?>? = null
    private val sectionList = ArrayList<Section<*, *>>()

    /** The sections, in the order they were added. */
    val sections: List<Section<*, *>>
        get() = sectionList

    init {
        orientation = VERTICAL
    }

    // The attributes are the app's own (res/values/attrs.xml), looked up by name.
    private fun layoutAttribute(attrs: AttributeSet?, name: String): Int {
        val attrId = context.resources.getIdentifier(name, "attr", context.packageName)
        val values = context.obtainStyledAttributes(attrs, intArrayOf(attrId))
        val layoutId = values.getResourceId(0, 0)
        values.recycle()
        return layoutId
    }

    @Suppress("UNCHECKED_CAST")
    fun <P, C> setRenderer(renderer: Renderer<P, C>) {
        this.renderer = renderer as Renderer<Any?, Any?>
    }

    @Suppress("UNCHECKED_CAST")
    fun setExpandListener(listener: ExpandCollapseListener.ExpandListener<*>) {
        expandListener = listener as ExpandCollapseListener.ExpandListener<Any?>
    }

    @Suppress("UNCHECKED_CAST")
    fun setCollapseListener(listener: ExpandCollapseListener.CollapseListener<*>) {
        collapseListener = listener as ExpandCollapseListener.CollapseListener<Any?>
    }

    /** Adds the section's parent view and its child views (hidden unless expanded). */
    fun addSection(section: Section<*, *>) {
        val index = sectionList.size
        sectionList.add(section)
        val inflater = LayoutInflater.from(context)

        val parentView = inflater.inflate(parentLayout, this, false)
        renderer?.renderParent(parentView, section.parent, section.expanded, index)
        addView(parentView)

        val childViews = ArrayList<View>()
        for ((childIndex, child) in section.children.withIndex()) {
            val childView = inflater.inflate(childLayout, this, false)
            renderer?.renderChild(childView, child, index, childIndex)
            childView.visibility = if (section.expanded) View.VISIBLE else View.GONE
            addView(childView)
            childViews.add(childView)
        }

        parentView.setOnClickListener {
            section.expanded = !section.expanded
            for (childView in childViews) {
                childView.visibility = if (section.expanded) View.VISIBLE else View.GONE
            }
            if (section.expanded) {
                expandListener?.onExpanded(index, section.parent, parentView)
            } else {
                collapseListener?.onCollapsed(index, section.parent, parentView)
            }
        }
    }
}
