package com.dorrivik

import android.content.SharedPreferences

// 버블 크기 저장 값과 구버전 설정 마이그레이션. 위치는 BubblePos.
object BubbleSize {
    const val KEY = "bubble_size_dp"
    const val DEFAULT_DP = 36
    const val PREFS = "voicekey"
    // 허용 범위 24~72dp
    const val MIN_DP = 24
    const val MAX_DP = 72

    fun get(prefs: SharedPreferences): Int =
        prefs.getInt(KEY, DEFAULT_DP).coerceIn(MIN_DP, MAX_DP)

    // 구버전 설정 마이그레이션
    fun migrate(prefs: SharedPreferences) {
        // 0) 위치 키 마이그레이션
        BubblePos.migrate(prefs)

        // 0.5) auto_v7: 크기 키와 모든 위치 키를 1회 초기화
        if (!prefs.getBoolean("auto_v7", false)) {
            // Sets size_v2 too, so the conversion below never runs on the reset value.
            prefs.edit().putBoolean("auto_v7", true).putBoolean("size_v2", true)
                .remove(KEY).apply()       // 크기는 기본값으로
            BubblePos.reset(prefs)
        }

        // 1) size_v2: 1회만 실행
        if (prefs.getBoolean("size_v2", false)) return
        val e = prefs.edit().putBoolean("size_v2", true)

        // 저장값을 44dp 기준에서 36dp 기준으로 환산(*36/44)
        if (prefs.contains(KEY)) {
            // Example: 44 → 36, 60 → 49 (integer division); 24 → 19, clamped to 24.
            e.putInt(KEY, (prefs.getInt(KEY, 44) * 36 / 44).coerceIn(MIN_DP, MAX_DP))
        }
        e.apply()
    }
}
