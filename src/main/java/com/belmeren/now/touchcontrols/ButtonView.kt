/*
 * One on-screen controller button: draws its idle drawable, or its pressed drawable while a finger
 * is down on it, and tells onPressedChanged each time that state flips. TouchpadView is one too,
 * with the drawables of its own attributes.
 */
package com.belmeren.now.touchcontrols

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import com.belmeren.now.R

/**
 * Taking the styleable and its two indexes lets a subclass read its idle and pressed drawables
 * from its own attributes. The public constructor passes ButtonView's own.
 */
open class ButtonView protected constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int,
    styleable: IntArray,
    idleIndex: Int,
    pressedIndex: Int,
) : View(context, attrs, defStyleAttr) {
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : this(
        context, attrs, defStyleAttr, R.styleable.ButtonView, R.styleable.ButtonView_drawableIdle, R.styleable.ButtonView_drawablePressed
    )

    private val drawableIdle: Drawable?
    private val drawablePressed: Drawable?
    var onPressedChanged: ((Boolean) -> Unit)? = null
    /**
     * This follows the finger on this view, not View's own pressed state, and only setPressedState
     * changes it.
     */
    var buttonPressed = false
        private set

    init {
        val array = context.obtainStyledAttributes(attrs, styleable, defStyleAttr, 0)
        try {
            drawableIdle = array.getDrawable(idleIndex)
            drawablePressed = array.getDrawable(pressedIndex)
        } finally {
            array.recycle()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // When the drawable for the current state is missing, nothing is drawn.
        val drawable = (if (buttonPressed) drawablePressed else drawableIdle) ?: return
        drawable.setBounds(0, 0, width, height)
        drawable.draw(canvas)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // ACTION_MOVE is ignored, so a finger that slides off the button keeps it pressed
            // until it lifts or the gesture is cancelled.
            MotionEvent.ACTION_DOWN -> setPressedState(true)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> setPressedState(false)
        }
        // Returning true claims the gesture, so the later UP or CANCEL comes to this view.
        return true
    }

    private fun setPressedState(pressed: Boolean) {
        // A repeated state returns early, so onPressedChanged hears only real flips.
        if (buttonPressed == pressed) return
        buttonPressed = pressed
        invalidate()
        onPressedChanged?.invoke(pressed)
    }
}
