/*
 * Carries read-only fields for a named, levelled entry: a recipe of item types with amounts,
 * requirements given as names with levels, and start and end times as Longs. Every field starts
 * null and has a private setter. toString nests the text of each ObjectItem and ObjectBuild.
 */
package com.zallazo.api.jsonobject

class ObjectBuildings {

    var name: String? = null
        private set
    var level: Int? = null
        private set
    var recipe: Array<ObjectItem>? = null
        private set
    var requirements: Array<ObjectBuild>? = null
        private set
    var starttime: Long? = null
        private set
    var endtime: Long? = null
        private set

    override fun toString(): String {
        // A null recipe or requirements prints as null through the safe call instead of throwing.
        return "{type=$name; lvlacuel=$level; recipe=${recipe?.joinToString()}; requirements=${requirements?.joinToString()}; starttime=$starttime; endtime=$endtime}"
    }

    /**
     * A separate type from ObjectInventory.ObjectItem despite the same fields, so the two are not
     * interchangeable.
     */
    class ObjectItem {
        var type: String? = null
            private set
        var amount: Int? = null
            private set

        override fun toString(): String {
            return "{type=$type; amound=$amount}"
        }
    }

    class ObjectBuild {
        var name: String? = null
            private set
        var level: Int? = null
            private set

        override fun toString(): String {
            return "{type=$name; amound=$level}"
        }
    }
}
