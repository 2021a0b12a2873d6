/*
 * Forwards each animation frame to VoiceBubbleService.applyAnimationFrame. It passes the layout
 * params, start and end coordinates, service, animator and view, all captured at construction. The
 * frame logic lives in that method, not here.
 */
package com.dorrivik

import android.animation.ValueAnimator
import android.view.WindowManager

internal class BubbleAnimatorListener(
    private val params: WindowManager.LayoutParams,
    private val startX: Int,
    private val startY: Int,
    private val endX: Int,
    private val endY: Int,
    private val service: VoiceBubbleService,
    private val valueAnimator: ValueAnimator,
    private val view: BubbleView
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        // Both the stored animator and the callback's own animation argument are passed through.
        VoiceBubbleService.applyAnimationFrame(
            params, startX, startY, endX, endY,
            service, valueAnimator, view, animation
        )
    }
}
