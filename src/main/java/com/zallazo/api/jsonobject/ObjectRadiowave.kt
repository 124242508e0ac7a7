/*
 * Has no fields of its own and only groups two nested types: ParamRadiowave with four nullable
 * Ints, and Reward with a type and an amount.
 */
package com.zallazo.api.jsonobject

class ObjectRadiowave {
    class ParamRadiowave {
        var xa: Int? = null
            private set
        var xb: Int? = null
            private set
        var ya: Int? = null
            private set
        var yb: Int? = null
            private set

        override fun toString(): String {
            // Prints xa and ya under the A labels and xb and yb under the B labels, so output
            // order differs from declaration order.
            return "{ampliA=$xa; freqA=$ya; ampliB=$xb; freqB=$yb}"
        }
    }

    class Reward {
        var type: String? = null
            private set
        var amount: Int? = null
            private set

        override fun toString(): String {
            // With type "gem" and amount 3 this prints {reward=gem(x3)}.
            return "{reward=$type(x$amount)}"
        }
    }
}
