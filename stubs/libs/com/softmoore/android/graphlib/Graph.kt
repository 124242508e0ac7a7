// Stands in for graphlib's Graph (com.softmoore.android.graphlib): a plain stand-in.
// The functions to draw with their colours, the world coordinates and the axis ticks.
package com.softmoore.android.graphlib

class Graph private constructor(builder: Builder) {
    val functions: List<Pair<Function, Int>> = ArrayList(builder.functions)
    val xMin = builder.xMin
    val xMax = builder.xMax
    val yMin = builder.yMin
    val yMax = builder.yMax
    val xTicks: DoubleArray = builder.xTicks
    val yTicks: DoubleArray = builder.yTicks

    class Builder {
        internal val functions = ArrayList<Pair<Function, Int>>()
        internal var xMin = -10.0
        internal var xMax = 10.0
        internal var yMin = -10.0
        internal var yMax = 10.0
        internal var xTicks = DoubleArray(0)
        internal var yTicks = DoubleArray(0)

        fun addFunction(function: Function, color: Int): Builder = apply { functions.add(Pair(function, color)) }

        fun setWorldCoordinates(xMin: Double, xMax: Double, yMin: Double, yMax: Double): Builder = apply {
            this.xMin = xMin
            this.xMax = xMax
            this.yMin = yMin
            this.yMax = yMax
        }

        fun setXTicks(ticks: DoubleArray): Builder = apply { xTicks = ticks }

        fun setYTicks(ticks: DoubleArray): Builder = apply { yTicks = ticks }

        fun build(): Graph = Graph(this)
    }
}
