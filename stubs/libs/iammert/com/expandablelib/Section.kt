// Stands in for expandable-layout's Section (iammert.com.expandablelib): a plain stand-in.
// One parent item with its child items, and whether the children are shown.
package iammert.com.expandablelib

class Section<P, C> {
    var parent: P? = null
    val children: MutableList<C> = ArrayList()
    var expanded = false
}
