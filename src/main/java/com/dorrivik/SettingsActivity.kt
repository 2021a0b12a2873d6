package com.dorrivik

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

// 설정 화면 — VoiceBubbleService 가 읽는 "voicekey" 설정을 쓴다. 글 입력란은 화면을 떠날 때 저장.
class SettingsActivity : Activity() {
    private val scope = MainScope()
    private val prefs by lazy { getSharedPreferences(BubbleSize.PREFS, MODE_PRIVATE) }
    internal lateinit var keyField: EditText
    internal lateinit var hintsField: EditText
    internal lateinit var iconSpinner: Spinner
    internal lateinit var sizeBar: SeekBar
    internal lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        keyField = EditText(this).apply {
            hint = "Groq API 키"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            setText(prefs.getString(VoiceBubbleService.KEY_API, ""))
        }
        hintsField = EditText(this).apply {
            hint = "힌트: 받아쓸 때 그대로 쓸 단어 (이름, 용어)"
            setText(prefs.getString(VoiceBubbleService.KEY_HINTS, ""))
        }
        val english = Switch(this).apply {
            text = "영어로 출력"
            isChecked = prefs.getBoolean(VoiceBubbleService.KEY_ENGLISH, false)
            setOnCheckedChangeListener { _, on -> prefs.edit().putBoolean(VoiceBubbleService.KEY_ENGLISH, on).apply() }
        }
        iconSpinner = Spinner(this).apply {
            adapter = ArrayAdapter(this@SettingsActivity, android.R.layout.simple_spinner_dropdown_item,
                BubbleIcon.values().map { it.label })
            setSelection(BubbleIcon.get(prefs).ordinal)
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    prefs.edit().putString(BubbleIcon.KEY, BubbleIcon.values()[position].name).apply()
                }
                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }
        val sizeLabel = TextView(this).apply { text = "버블 크기: ${BubbleSize.get(prefs)}dp" }
        sizeBar = SeekBar(this).apply {
            max = BubbleSize.MAX_DP - BubbleSize.MIN_DP
            progress = BubbleSize.get(prefs) - BubbleSize.MIN_DP
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {
                    val dp = BubbleSize.MIN_DP + progress
                    sizeLabel.text = "버블 크기: ${dp}dp"
                    prefs.edit().putInt(BubbleSize.KEY, dp).apply()
                }
                override fun onStartTrackingTouch(bar: SeekBar?) {}
                override fun onStopTrackingTouch(bar: SeekBar?) {}
            })
        }
        status = TextView(this)
        val reset = Button(this).apply {
            text = "버블 위치 초기화"
            setOnClickListener { BubblePos.reset(prefs); status.text = "모든 앱의 버블 위치를 초기화했어요" }
        }
        val update = Button(this).apply {
            text = "업데이트 확인 (v${Updater.currentName(this@SettingsActivity)})"
            setOnClickListener {
                status.text = "업데이트 확인 중…"
                scope.launch { status.text = Updater.checkAndInstall(this@SettingsActivity) }
            }
        }
        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        listOf(keyField, english, hintsField, TextView(this).apply { text = "버블 아이콘" }, iconSpinner,
            sizeLabel, sizeBar, reset, update, status).forEach { column.addView(it) }
        setContentView(ScrollView(this).apply { addView(column) })
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1)
    }

    override fun onPause() {
        super.onPause()
        prefs.edit().putString(VoiceBubbleService.KEY_API, keyField.text.toString().trim())
            .putString(VoiceBubbleService.KEY_HINTS, hintsField.text.toString().trim()).apply()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
