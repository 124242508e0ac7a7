// Stands in for graphlib's Function (com.softmoore.android.graphlib): a plain stand-in.
// A real function of one variable, to be drawn by a GraphView.
package com.softmoore.android.graphlib

interface Function {
    fun apply(x: Double): Double
}
