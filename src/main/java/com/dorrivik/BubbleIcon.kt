/*
 * Defines a fixed set of bubble icons drawn from SVG path strings and circles, and reads the
 * chosen icon from preferences. One build routine runs twice for each icon: the outline pass
 * lazily fills stroke, and the dot pass lazily fills fill. centre merges both paths to find the
 * midpoint of the drawing.
 */
package com.dorrivik

import android.content.SharedPreferences
import android.graphics.Path
import android.graphics.RectF
import androidx.core.graphics.PathParser

// 버블 아이콘 7종 — SVG path 데이터와 원으로 그린다.
enum class BubbleIcon(val label: String) {
    OH("오! 얼굴"), SMILE("웃는 파형"), SPEECH("말풍선"),
    GHOST("꼬마 유령"), BIRD("짹짹 새"), EAR("듣는 귀"), BARS("세 막대");

    // 선(stroke) 성분과 채움(fill) 성분(눈 같은 점)을 따로 만든다.
    val stroke: Path by lazy { Path().also { build(it, false) } }
    val fill: Path by lazy { Path().also { build(it, true) } }
    // 선과 채움 전체의 경계 중심. 비어 있으면 (12, 12)
    val centre: Pair<Float, Float> by lazy {
        val b = RectF(); val all = Path(stroke); all.addPath(fill); all.computeBounds(b, true)
        if (b.isEmpty) 12f to 12f else b.centerX() to b.centerY()
    }

    /**
     * Each helper writes only during its own pass: d and ring only when fill is false, dot only
     * when it is true. So an icon with no dots, such as SMILE, gets an empty fill path.
     */
    private fun build(p: Path, fill: Boolean) {
        fun d(s: String) { if (!fill) p.addPath(PathParser.createPathFromPathData(s)) }
        fun ring(cx: Float, cy: Float, r: Float) { if (!fill) p.addCircle(cx, cy, r, Path.Direction.CW) }
        fun dot(cx: Float, cy: Float, r: Float = 1f) { if (fill) p.addCircle(cx, cy, r, Path.Direction.CW) }

        when (this) {
            OH -> { ring(10.5f, 12f, 7f); dot(8.2f, 10.2f); dot(12.8f, 10.2f); ring(10.5f, 14.6f, 1.6f); d("M19.6 9.3c1.2 1.7 1.2 3.7 0 5.4") }
            SMILE -> { d("M8 6.5v4.5M12 4.5v6.5M16 6.5v4.5"); d("M7 15c2.8 3.4 7.2 3.4 10 0") }
            SPEECH -> { d("M6.5 4.5h11a2.5 2.5 0 0 1 2.5 2.5v6a2.5 2.5 0 0 1-2.5 2.5H11l-4 3.5v-3.5h-.5A2.5 2.5 0 0 1 4 13V7a2.5 2.5 0 0 1 2.5-2.5z"); d("M9.5 8.5v3M12 7.5v5M14.5 8.5v3") }
            GHOST -> { d("M6 19.5V11a6 6 0 0 1 12 0v8.5l-2-1.5-2 1.5-2-1.5-2 1.5-2-1.5z"); dot(10f, 11f); dot(14f, 11f) }
            BIRD -> { ring(10.5f, 13f, 6.5f); d("M16.8 11.2l3.7 1.6-3.7 1.6"); dot(12.6f, 11f); d("M7.2 14.2c1.4 1.6 3.4 1.6 4.8 0") }
            EAR -> { d("M8 9.5a5 5 0 0 1 10 0c0 3.2-2.3 4.3-2.9 5.9-.5 1.4-1.1 2.9-2.9 2.9-1.4 0-2.4-.9-2.7-2"); d("M10.6 9.8a2.4 2.4 0 0 1 4.8 0c0 1.5-1.7 1.9-1.7 3.4"); d("M4.6 7.5c-1 2.4-1 5 0 7.4") }
            // BARS adds nothing, so both paths stay empty and centre falls back to (12, 12).
            BARS -> {}
        }
    }

    companion object {
        const val KEY = "bubble_icon"
        /**
         * A missing key gives OH. An unrecognised stored name makes valueOf throw, which also
         * yields OH.
         */
        fun get(p: SharedPreferences) =
            runCatching { valueOf(p.getString(KEY, null) ?: "OH") }.getOrDefault(OH)
    }
}
