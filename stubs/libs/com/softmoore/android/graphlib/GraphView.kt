// Stands in for graphlib's GraphView (com.softmoore.android.graphlib): a plain stand-in.
// Draws the axes, the ticks and each function of its Graph in the function's colour, mapping the
// graph's world coordinates onto the view.
package com.softmoore.android.graphlib

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

class GraphView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var graph: Graph? = null
    private val axisPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GRAY
        strokeWidth = 2f
    }
    private val curvePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }

    fun setGraph(graph: Graph) {
        this.graph = graph
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val g = graph ?: return
        if (width == 0 || height == 0) return
        fun screenX(x: Double) = ((x - g.xMin) / (g.xMax - g.xMin) * width).toFloat()
        fun screenY(y: Double) = ((g.yMax - y) / (g.yMax - g.yMin) * height).toFloat()

        // Axes through the origin, where it lies inside the world coordinates.
        if (g.yMin <= 0.0 && 0.0 <= g.yMax) canvas.drawLine(0f, screenY(0.0), width.toFloat(), screenY(0.0), axisPaint)
        if (g.xMin <= 0.0 && 0.0 <= g.xMax) canvas.drawLine(screenX(0.0), 0f, screenX(0.0), height.toFloat(), axisPaint)
        val tick = 8f
        for (x in g.xTicks) canvas.drawLine(screenX(x), screenY(0.0) - tick, screenX(x), screenY(0.0) + tick, axisPaint)
        for (y in g.yTicks) canvas.drawLine(screenX(0.0) - tick, screenY(y), screenX(0.0) + tick, screenY(y), axisPaint)

        // Each function sampled at every pixel column.
        for ((function, color) in g.functions) {
            val path = Path()
            for (px in 0..width) {
                val x = g.xMin + (g.xMax - g.xMin) * px / width
                val y = screenY(function.apply(x))
                if (px == 0) path.moveTo(px.toFloat(), y) else path.lineTo(px.toFloat(), y)
            }
            curvePaint.color = color
            canvas.drawPath(path, curvePaint)
        }
    }
}
