package com.dorrivik

import android.content.SharedPreferences

// 버블 위치 저장 — 앱별 X 비율과 간격(dp).
object BubblePos {
    const val KEY_X = "bubble_x_frac"     // 앱별, 폭 대비 비율 0.0~1.0
    const val KEY_GAP = "bubble_gap_dp"   // 앱별, 간격(dp)
    const val KEY_RIGHT = "bubble_side_right" // 전역, 오른쪽 배치 여부
    /**
     * Prefix match also catches per-app keys such as bubble_x_frac@pkg.
     */
    fun isPosKey(k: String?) = k != null &&
        (k.startsWith(KEY_X) || k.startsWith(KEY_GAP) || k == KEY_RIGHT)

    // 앱별 X 비율 (기본 1, 0~1 로 제한)
    fun xFrac(p: SharedPreferences, pkg: String?): Float =
        p.getFloat("$KEY_X@$pkg", 1f).coerceIn(0f, 1f)
    fun gapDp(p: SharedPreferences, pkg: String?): Int? =
        if (pkg != null && p.contains("$KEY_GAP@$pkg")) p.getInt("$KEY_GAP@$pkg", 0) else null

    fun save(p: SharedPreferences, pkg: String?, xFrac: Float, gapDp: Int) {
        // Without a package nothing is saved.
        if (pkg == null) return
        p.edit().putFloat("$KEY_X@$pkg", xFrac).putInt("$KEY_GAP@$pkg", gapDp).apply()
    }

    // 구버전 전역 위치 키를 1회 삭제 (pos_v3 플래그)
    fun migrate(p: SharedPreferences) {
        // The flag is written in the same edit as the removals, so this runs once.
        if (p.getBoolean("pos_v3", false)) return
        p.edit().putBoolean("pos_v3", true)
            .remove(KEY_RIGHT).remove(KEY_X).remove(KEY_GAP).apply()
    }

    // 위치 관련 키 전부 삭제
    fun reset(p: SharedPreferences) {
        // Keys come from one snapshot and are removed in a single edit.
        val e = p.edit(); p.all.keys.filter { isPosKey(it) }.forEach { e.remove(it) }; e.apply()
    }
}
