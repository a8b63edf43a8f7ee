/*
 * The on-screen d-pad. A touch picks the direction of the larger offset from the centre (none
 * inside the dead zone); the idle drawable is drawn under the pressed drawable, which shows the
 * left arm and is turned to the chosen direction. onDirectionChanged hears every change, and null
 * when the finger lifts.
 */
package com.belmeren.now.touchcontrols

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import com.belmeren.now.R

import kotlin.math.abs

class DPadView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {
    /** [degrees] turns the left-arm drawable to this direction. */
    enum class Direction(val degrees: Float) { LEFT(0f), UP(90f), RIGHT(180f), DOWN(270f) }

    private val drawableIdle: Drawable?
    private val drawablePressed: Drawable?
    var onDirectionChanged: ((Direction?) -> Unit)? = null
    var direction: Direction? = null
        private set

    init {
        // The d-pad takes the same two attributes as a button.
        val array = context.obtainStyledAttributes(attrs, R.styleable.ButtonView, defStyleAttr, 0)
        try {
            drawableIdle = array.getDrawable(R.styleable.ButtonView_drawableIdle)
            drawablePressed = array.getDrawable(R.styleable.ButtonView_drawablePressed)
        } finally {
            array.recycle()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawableIdle?.let {
            it.setBounds(0, 0, width, height)
            it.draw(canvas)
        }
        val pressed = direction ?: return
        drawablePressed ?: return
        // The pressed arm fills the left third of the pad before it is turned.
        drawablePressed.setBounds(0, height / 3, width / 3, height * 2 / 3)
        canvas.save()
        canvas.rotate(pressed.degrees, width / 2f, height / 2f)
        drawablePressed.draw(canvas)
        canvas.restore()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val next = when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                val dx = event.x - width / 2f
                val dy = event.y - height / 2f
                when {
                    maxOf(abs(dx), abs(dy)) < minOf(width, height) / 6f -> null
                    abs(dx) >= abs(dy) -> if (dx < 0) Direction.LEFT else Direction.RIGHT
                    else -> if (dy < 0) Direction.UP else Direction.DOWN
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> null
            else -> return true
        }
        if (next != direction) {
            direction = next
            invalidate()
            onDirectionChanged?.invoke(next)
        }
        return true
    }
}
