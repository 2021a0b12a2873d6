/*
 * Orders rectangles left to right by their horizontal centre coordinate.
 */
package com.dorrivik

import android.graphics.Rect

class ByCenterXComparator : Comparator<Rect> {
    override fun compare(a: Rect, b: Rect): Int = compareValues(a.centerX(), b.centerX())
}
