/*
 * Stand-in for the rotate-layout library (not served here): a one-child layout that draws its
 * child turned by angle degrees about its centre; at 90 and 270 it takes the child's width and
 * height swapped.
 */
package com.github.rongi.rotate_layout.layout

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.ViewGroup

/**
 * Only child 0 is measured and centred; any angle not a multiple of 180, such as -90 or 450, swaps
 * the specs, and setting angle relayouts and redraws.
 */
class RotateLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewGroup(context, attrs) {

    var angle: Int = 0
        set(value) {
            field = value
            requestLayout()
            invalidate()
        }

    private val sideways get() = angle % 180 != 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val child = getChildAt(0)
        if (child == null) {
            setMeasuredDimension(0, 0)
            return
        }
        if (sideways) measureChild(child, heightMeasureSpec, widthMeasureSpec)
        else measureChild(child, widthMeasureSpec, heightMeasureSpec)
        val width = if (sideways) child.measuredHeight else child.measuredWidth
        val height = if (sideways) child.measuredWidth else child.measuredHeight
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val child = getChildAt(0) ?: return
        val left = (r - l - child.measuredWidth) / 2
        val top = (b - t - child.measuredHeight) / 2
        child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
    }

    override fun dispatchDraw(canvas: Canvas) {
        canvas.save()
        canvas.rotate(angle.toFloat(), width / 2f, height / 2f)
        super.dispatchDraw(canvas)
        canvas.restore()
    }
}
