// Stands in for expandable-layout's ExpandCollapseListener (iammert.com.expandablelib): a plain
// stand-in. ExpandableLayout calls these with the section's index, its parent item and view.
package iammert.com.expandablelib

import android.view.View

interface ExpandCollapseListener {
    fun interface ExpandListener<P> {
        fun onExpanded(parentIndex: Int, parent: P, view: View)
    }

    fun interface CollapseListener<P> {
        fun onCollapsed(parentIndex: Int, parent: P, view: View)
    }
}
