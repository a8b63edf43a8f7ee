/*
 * The controller's touchpad as one pressable area: a ButtonView whose drawables come from the
 * TouchpadView attributes.
 */
package com.belmeren.now.touchcontrols

import android.content.Context
import android.util.AttributeSet

import com.belmeren.now.R

class TouchpadView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ButtonView(
    context, attrs, defStyleAttr, R.styleable.TouchpadView, R.styleable.TouchpadView_drawableIdle, R.styleable.TouchpadView_drawablePressed
)
