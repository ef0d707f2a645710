package com.tordevex.app

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.core.widget.NestedScrollView
import kotlin.jvm.JvmOverloads

/** Scrolls when content exceeds a percentage of screen height (default 42%). */
class MaxHeightScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : NestedScrollView(context, attrs, defStyleAttr) {

    var maxHeightRatio: Float = DEFAULT_RATIO
        set(value) {
            field = value
            requestLayout()
        }

    init {
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightScrollView)
            // When the attribute is absent, 0.42 is used.
            maxHeightRatio = a.getFloat(R.styleable.MaxHeightScrollView_maxHeightRatio, DEFAULT_RATIO)
            a.recycle()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val screenH = resources.displayMetrics.heightPixels
        // The cap is based on the full display height. For example, 2400px × 0.42 = 1008px.
        val maxPx = (screenH * maxHeightRatio).toInt()
        // A ratio of 0 or below leaves the parent's spec uncapped. Otherwise the cap is also held
        // to a bounded parent's size, and AT_MOST lets shorter content keep its own height.
        val parentPx = View.MeasureSpec.getSize(heightMeasureSpec)
        val bounded = View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.UNSPECIFIED
        val cappedHeightSpec = if (maxPx > 0) {
            View.MeasureSpec.makeMeasureSpec(if (bounded) minOf(maxPx, parentPx) else maxPx, View.MeasureSpec.AT_MOST)
        } else {
            heightMeasureSpec
        }
        super.onMeasure(widthMeasureSpec, cappedHeightSpec)
    }

    private companion object {
        const val DEFAULT_RATIO = 0.42f
    }
}
