// Stands in for Croller, the rotary knob (com.sdsmdg.harjot.crollerTest): a plain stand-in.
// A knob with a progress of 0..100 over a 270 degree sweep; dragging around its centre sets the
// progress. Touch start, every progress set and touch end are reported to the listener.
package com.sdsmdg.harjot.crollerTest

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class Croller(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val max = 100
    private val startAngle = 135f
    private val sweepAngle = 270f
    private var listener: OnCrollerChangeListener? = null
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 12f
        color = Color.LTGRAY
    }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 12f
        color = Color.rgb(0, 150, 136)
    }
    private val knobPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY }

    var progress = 0
        set(value) {
            field = value.coerceIn(0, max)
            invalidate()
            listener?.onProgressChanged(this, field)
        }

    fun setOnCrollerChangeListener(listener: OnCrollerChangeListener?) {
        this.listener = listener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                listener?.onStartTrackingTouch(this)
                progressAt(event.x, event.y)
            }
            MotionEvent.ACTION_MOVE -> progressAt(event.x, event.y)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                listener?.onStopTrackingTouch(this)
            }
            else -> return false
        }
        return true
    }

    /** Sets the progress from the angle of the touch around the centre, clockwise from 7:30. */
    private fun progressAt(x: Float, y: Float) {
        // 0 degrees straight up, clockwise positive: the sweep runs from -135 to 135.
        val angle = Math.toDegrees(Math.atan2((x - width / 2f).toDouble(), (height / 2f - y).toDouble()))
        val value = Math.round((angle.coerceIn(-135.0, 135.0) + 135.0) / sweepAngle * max).toInt()
        if (value != progress) progress = value
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val radius = Math.min(width, height) / 2f - trackPaint.strokeWidth
        if (radius <= 0f) return
        val cx = width / 2f
        val cy = height / 2f
        val oval = RectF(cx - radius, cy - radius, cx + radius, cy + radius)
        canvas.drawArc(oval, startAngle, sweepAngle, false, trackPaint)
        canvas.drawArc(oval, startAngle, sweepAngle * progress / max, false, progressPaint)
        canvas.drawCircle(cx, cy, radius * 0.6f, knobPaint)
        // The knob's mark points at the progress on the arc.
        val markAngle = Math.toRadians((startAngle + sweepAngle * progress / max).toDouble())
        canvas.drawLine(cx, cy, cx + (radius * 0.6f * Math.cos(markAngle)).toFloat(),
                cy + (radius * 0.6f * Math.sin(markAngle)).toFloat(), progressPaint)
    }
}
