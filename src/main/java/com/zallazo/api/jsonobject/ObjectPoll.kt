/*
 * Holds one poll: its id, the fortress string it belongs to, a question, a target name, two item
 * arrays, yes and no vote counts, a close time and whether voting already happened.
 */
package com.zallazo.api.jsonobject

class ObjectPoll {
    var id: String? = null
        private set
    var fortress: String? = null
        private set
    var question: String? = null
        private set
    var targetname: String? = null
        private set
    /**
     * Uses ObjectInventory's nested ObjectItem, not the same-named class in ObjectBuildings.
     */
    var owninventory: Array<ObjectInventory.ObjectItem>? = null
        private set
    var targetinventory: Array<ObjectInventory.ObjectItem>? = null
        private set
    var yesvotes: Int? = null
        private set
    var novotes: Int? = null
        private set
    var closetime: Long? = null
        private set
    var alreadyvoted: Boolean? = null
        private set


    override fun toString(): String {
        // Both inventory arrays must be non-null, because toString forces them with !!.
        return "{id=$id; fortress=$fortress; question=$question; targetname=$targetname; owninventory=${owninventory!!.joinToString()}; targetinventory=${targetinventory!!.joinToString()}; yesvote=$yesvotes; novote=$novotes; closetime=$closetime; alreadyvoted=$alreadyvoted}"
    }
}
