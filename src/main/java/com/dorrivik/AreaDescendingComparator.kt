/*
 * Orders rectangles by area, largest first, by comparing b's area with a's.
 */
package com.dorrivik

import android.graphics.Rect

class AreaDescendingComparator : Comparator<Rect> {
    override fun compare(a: Rect, b: Rect): Int =
        compareValues(b.width() * b.height(), a.width() * a.height())
}
