/*
 * Draws the image normally and then multiplies it by a horizontal and a vertical alpha gradient,
 * so the picture fades to transparent along all four edges. Both gradients are placed on the
 * drawable's displayed rectangle rather than on the view. Both masks are drawn into one offscreen
 * layer, which is then composited back onto the canvas.
 */
package com.belmeren.now.portal.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

class EdgeFadeImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatImageView(context, attrs) {

    private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // DST_IN keeps what is already in the layer, scaled by the alpha of each mask pixel.
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
    }
    private val imageBounds = RectF()
    private val colors = intArrayOf(
        Color.TRANSPARENT,
        Color.BLACK,
        Color.BLACK,
        Color.TRANSPARENT,
    )
    /**
     * The fade covers the outer 8% on each side; a 500 px wide image fades over 40 px at the left
     * and right.
     */
    private val stops = floatArrayOf(0f, 0.08f, 0.92f, 1f)

    override fun draw(canvas: Canvas) {
        val drawable = drawable
        if (drawable == null || width == 0 || height == 0) {
            super.draw(canvas)
            return
        }

        imageBounds.set(drawable.bounds)
        // The image matrix carries the scale type's scaling and translation, so the gradients
        // follow the visible image, and the padding offset matches where content is drawn.
        imageMatrix.mapRect(imageBounds)
        imageBounds.offset(paddingLeft.toFloat(), paddingTop.toFloat())

        // A zero-sized rectangle would give a gradient with no length, so such images are drawn
        // without fading.
        if (imageBounds.width() <= 0f || imageBounds.height() <= 0f) {
            super.draw(canvas)
            return
        }

        val saved = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
        super.draw(canvas)
        maskPaint.shader = LinearGradient(
            imageBounds.left,
            0f,
            imageBounds.right,
            0f,
            colors,
            stops,
            Shader.TileMode.CLAMP,
        )
        // With CLAMP, everything outside the image rectangle, including background drawn by
        // super.draw, also becomes transparent.
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), maskPaint)

        maskPaint.shader = LinearGradient(
            0f,
            imageBounds.top,
            0f,
            imageBounds.bottom,
            colors,
            stops,
            Shader.TileMode.CLAMP,
        )
        // The second mask multiplies onto the first, so the corners fade in both directions.
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), maskPaint)
        canvas.restoreToCount(saved)
    }
}
