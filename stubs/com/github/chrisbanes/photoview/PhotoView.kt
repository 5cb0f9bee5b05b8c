// Stand-in for the PhotoView library (not served): an ImageView that a pinch zooms between its
// minimum and maximum scale while it is zoomable.
package com.github.chrisbanes.photoview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView

class PhotoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {

    private var minimumScale = 1f
    private var mediumScale = 1.75f
    private var maximumScale = 3f
    private var zoomable = true

    var scale = 1f
        private set

    private val detector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            setScale(scale * detector.scaleFactor)
            return true
        }
    })

    /**
     * No order check, unlike PhotoView, which throws unless minimum < medium < maximum.
     */
    fun setMinimumScale(scale: Float) {
        minimumScale = scale
    }

    fun setMediumScale(scale: Float) {
        mediumScale = scale
    }

    fun setMaximumScale(scale: Float) {
        maximumScale = scale
    }

    fun setZoomable(zoomable: Boolean) {
        this.zoomable = zoomable
        if (!zoomable) setScale(1f)
    }

    fun setScale(scale: Float) {
        // Clamps into range, where PhotoView throws IllegalArgumentException for a scale outside
        // minimum to maximum.
        this.scale = scale.coerceIn(minimumScale, maximumScale)
        scaleX = this.scale
        scaleY = this.scale
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!zoomable) return super.onTouchEvent(event)
        detector.onTouchEvent(event)
        return true
    }
}
