/*
 * An on-screen analog stick: the base drawable is a circle of radius around the view's centre and
 * the handle a circle of handleRadius that follows the finger, held inside the base. The stick's
 * position goes to onPositionChanged as x and y from -1 to 1 (right and down positive), and back
 * to 0, 0 when the finger lifts.
 */
package com.belmeren.now.touchcontrols

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import com.belmeren.now.R

import kotlin.math.hypot

class AnalogStickView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {
    private val drawableBase: Drawable?
    private val drawableHandle: Drawable?
    private val radius: Float
    private val handleRadius: Float
    var onPositionChanged: ((Float, Float) -> Unit)? = null
    var stickX = 0f
        private set
    var stickY = 0f
        private set

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.AnalogStickView, defStyleAttr, 0)
        try {
            drawableBase = array.getDrawable(R.styleable.AnalogStickView_drawableBase)
            drawableHandle = array.getDrawable(R.styleable.AnalogStickView_drawableHandle)
            radius = array.getDimension(R.styleable.AnalogStickView_radius, 0f)
            handleRadius = array.getDimension(R.styleable.AnalogStickView_handleRadius, 0f)
        } finally {
            array.recycle()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val centerX = width / 2f
        val centerY = height / 2f
        drawableBase?.let {
            it.setBounds((centerX - radius).toInt(), (centerY - radius).toInt(), (centerX + radius).toInt(), (centerY + radius).toInt())
            it.draw(canvas)
        }
        drawableHandle?.let {
            val handleX = centerX + stickX * radius
            val handleY = centerY + stickY * radius
            it.setBounds((handleX - handleRadius).toInt(), (handleY - handleRadius).toInt(), (handleX + handleRadius).toInt(), (handleY + handleRadius).toInt())
            it.draw(canvas)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                val dx = event.x - width / 2f
                val dy = event.y - height / 2f
                // Past the base's edge the handle stays on the edge in the finger's direction.
                val distance = maxOf(radius, hypot(dx, dy))
                if (distance > 0f) setPosition(dx / distance, dy / distance)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> setPosition(0f, 0f)
        }
        return true
    }

    private fun setPosition(x: Float, y: Float) {
        if (x == stickX && y == stickY) return
        stickX = x
        stickY = y
        invalidate()
        onPositionChanged?.invoke(x, y)
    }
}
