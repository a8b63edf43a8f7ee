/*
 * The controller's touchpad as one pressable area: draws its idle drawable, or its pressed
 * drawable while a finger is down, and tells onPressedChanged each time that state flips.
 */
package com.belmeren.now.touchcontrols

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import com.belmeren.now.R

class TouchpadView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {
    private val drawableIdle: Drawable?
    private val drawablePressed: Drawable?
    var onPressedChanged: ((Boolean) -> Unit)? = null
    var touchPressed = false
        private set

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.TouchpadView, defStyleAttr, 0)
        try {
            drawableIdle = array.getDrawable(R.styleable.TouchpadView_drawableIdle)
            drawablePressed = array.getDrawable(R.styleable.TouchpadView_drawablePressed)
        } finally {
            array.recycle()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val drawable = (if (touchPressed) drawablePressed else drawableIdle) ?: return
        drawable.setBounds(0, 0, width, height)
        drawable.draw(canvas)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val pressed = when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> true
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> false
            else -> return true
        }
        if (touchPressed != pressed) {
            touchPressed = pressed
            invalidate()
            onPressedChanged?.invoke(pressed)
        }
        return true
    }
}
