/*
 * Pairs a GridScavenging, a Double energy with a two-dimensional array of untyped cells, with a
 * Reward of a type and an amount.
 */
package com.zallazo.api.jsonobject

class ObjectScavenging {

    var grid: GridScavenging? = null
        private set
    var reward: Reward? = null
        private set

    override fun toString(): String {
        // grid, its inner grid array and reward must all be non-null, as each is forced with !!.
        return "{energy=${grid!!.energy}; grid=${grid!!.grid!!.joinToString()}; reward=${reward!!.type}(x${reward!!.amount})}"
    }

    class GridScavenging {
        var energy = 0.0
            private set
        var grid: Array<Array<Any>>? = null
            private set
    }

    /**
     * A separate class from ObjectRadiowave.Reward despite the same fields.
     */
    class Reward {
        var type: String? = null
            private set
        var amount: Int? = null
            private set
    }
}
