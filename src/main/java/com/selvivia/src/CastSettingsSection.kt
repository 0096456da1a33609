/*
 * Builds the cast settings screen by appending views, in call order, to activity.container(): a
 * hint, five option rows added through SettingsRows.addRow, an audio hint, two toggles and a
 * tappable indicator-color row. Each option row starts at the position of the currently stored
 * value within the matching CastSettings allowed list and gets a listener for changes. Three of
 * those listeners share one preferences object. applyCaptureColor renders the stored indicator
 * color as hex text plus a square swatch, and it is @JvmStatic so it can be called without an
 * instance.
 */
package com.selvivia.src

import android.graphics.drawable.GradientDrawable
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import app.callbacks.SettingToggleListener
import app.media.codec.CastSettings
import app.media.codec.MirrorBitrateListener
import app.media.codec.MirrorCodecListener
import app.media.codec.MirrorFpsListener
import app.media.codec.MirrorHeightListener
import app.pairing.ViewClickHandler
import app.transfer2.SettingsRows
import java.util.Locale
import app.ui.ResourceColors

/**
 * Each invocation appends a new set of views; nothing here removes views added by an earlier call.
 */
internal class CastSettingsSection(
    private val activity: MainActivity,
) : Function0<Unit> {
    override fun invoke() {
        // The same setter instance is passed to all five addRow calls.
        val marginSetter = BottomMarginSetter(activity)
        activity.container().addView(
            TextView(activity).apply {
                setText(R.string.cast_sender_settings_hint)
                setTextColor(ResourceColors.getColor(activity, R.color.selvivia_text_primary))
                setTextSize(
                    android.util.TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.sp14),
                )
            },
            LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply {
                // Only this first hint gets a bottom margin, which separates it from the rows
                // below.
                bottomMargin = activity.resources.getDimensionPixelSize(R.dimen.dp20)
            },
        )
        // activity.screenMode fills the slot where the rows below pass a list index, so it is read
        // against this two-label order.
        SettingsRows.addRow(
            activity.container(),
            R.string.rpp_cast_mode,
            listOf(activity.getString(R.string.rpp_webrtc_mode), activity.getString(R.string.rpp_media_mode)),
            activity.screenMode,
            marginSetter,
            ScreenModeSaver(activity),
        )
        // Fetched once and handed to the height, fps and codec listeners; the bitrate listener
        // receives only the activity.
        val prefs = CastSettings.getPreferences(activity)
        SettingsRows.addRow(
            activity.container(),
            R.string.cast_resolution,
            listOf(activity.getString(R.string.cast_resolution_720), activity.getString(R.string.cast_resolution_1080)),
            CastSettings.allowedHeights.indexOf(CastSettings.getMirrorHeight(activity)),
            marginSetter,
            MirrorHeightListener(activity, prefs),
        )
        SettingsRows.addRow(
            activity.container(),
            R.string.cast_frame_rate,
            listOf(activity.getString(R.string.cast_fps_30), activity.getString(R.string.cast_fps_60)),
            CastSettings.allowedFps.indexOf(CastSettings.getMirrorFps(activity)),
            marginSetter,
            MirrorFpsListener(activity, prefs),
        )
        SettingsRows.addRow(
            activity.container(),
            R.string.cast_codec,
            listOf(activity.getString(R.string.cast_codec_h264), activity.getString(R.string.cast_codec_hevc_first)),
            CastSettings.allowedCodecs.indexOf(CastSettings.getMirrorCodec(activity)),
            marginSetter,
            MirrorCodecListener(activity, prefs),
        )
        SettingsRows.addRow(
            activity.container(),
            R.string.cast_bitrate,
            listOf(
                R.string.cast_bitrate_auto,
                R.string.cast_bitrate_high,
                R.string.cast_bitrate_medium,
                R.string.cast_bitrate_low,
            ).map(activity::getString),
            CastSettings.allowedBitrates.indexOf(CastSettings.getMirrorBitrate(activity)),
            marginSetter,
            MirrorBitrateListener(activity),
        )
        activity.container().addView(
            TextView(activity).apply {
                setText(R.string.cast_audio_hint)
                setTextColor(ResourceColors.getColor(activity, R.color.selvivia_text_primary))
                setTextSize(
                    android.util.TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.sp14),
                )
            },
            LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            ),
        )
        activity.container().addView(
            Switch(activity).apply {
                setText(R.string.cast_capture_audio)
                setTextColor(ResourceColors.getColor(activity, R.color.selvivia_settings_label))
                setTextSize(
                    android.util.TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.sp16),
                )
                setMinimumHeight(activity.getDimensionPixels(R.dimen.dp56))
                // This switch reads CastSettings preferences and defaults to on when the key is
                // absent.
                setChecked(CastSettings.getPreferences(activity).getBoolean("captureAudio", true))
                // The integer is the only constructor argument that tells this listener apart from
                // the one on the next switch.
                setOnCheckedChangeListener(SettingToggleListener(activity, 0))
            },
            LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            ),
        )
        activity.container().addView(
            Switch(activity).apply {
                setText(R.string.rpp_capture_indicator)
                setTextColor(ResourceColors.getColor(activity, R.color.selvivia_settings_label))
                setTextSize(
                    android.util.TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.sp16),
                )
                setMinimumHeight(activity.getDimensionPixels(R.dimen.dp56))
                // This switch reads activity.getPrefs() rather than CastSettings preferences, and
                // it defaults to off.
                setChecked(activity.getPrefs().getBoolean("captureIndicator", false))
                setOnCheckedChangeListener(SettingToggleListener(activity, 1))
            },
            LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            ),
        )
        // Focusable and clickable, so the whole row, not just its text, takes taps and focus.
        val colorRow = LinearLayout(activity).apply {
            gravity = android.view.Gravity.CENTER_VERTICAL
            setMinimumHeight(activity.getDimensionPixels(R.dimen.dp56))
            isFocusable = true
            isClickable = true
        }
        colorRow.addView(
            TextView(activity).apply {
                setText(R.string.rpp_capture_indicator_color)
                setTextColor(ResourceColors.getColor(activity, R.color.selvivia_settings_label))
                setTextSize(
                    android.util.TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.sp16),
                )
            },
            LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
        )
        val currentViewRef = TextView(activity).apply {
            setTextColor(ResourceColors.getColor(activity, R.color.selvivia_settings_label))
            setTextSize(
                android.util.TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.sp16),
            )
            gravity = android.view.Gravity.CENTER_VERTICAL
            compoundDrawablePadding = activity.getDimensionPixels(R.dimen.dp8)
            // Fills in the hex text and swatch once, when the row is built.
            applyCaptureColor(activity, this)
        }
        colorRow.addView(
            currentViewRef,
            LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            ),
        )
        colorRow.setOnClickListener(ViewClickHandler(activity, currentViewRef, 5))
        activity.container().addView(
            colorRow,
            LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            ),
        )
    }

    companion object {
        /**
         * Reads the indicator color from the "playback" preferences, falling back to a color
         * resource, then writes it into view as hex text with a matching swatch at the start.
         */
        @JvmStatic
        fun applyCaptureColor(
            activity: MainActivity,
            view: TextView,
        ) {
            val prefs = activity.getSharedPreferences("playback", android.content.Context.MODE_PRIVATE)
            // Stored color is forced to full opacity
            val color =
                prefs.getInt(
                    "captureIndicatorColor",
                    activity.getResources().getColor(R.color.selvivia_capture_indicator),
                ) or
                    -0x1000000
            // The mask removes the alpha byte so exactly six digits print, for example 0xFF336699
            // gives "#336699"; Locale.ROOT keeps the formatting independent of the device locale.
            view.setText(String.format(Locale.ROOT, "#%06X", 0xFFFFFF and color))
            val swatch =
                GradientDrawable().apply {
                    setColor(color)
                    cornerRadius = activity.getResources().getDimension(R.dimen.dp4)
                    setStroke(
                        activity.getDimensionPixels(R.dimen.dp1),
                        ResourceColors.getColor(
                            activity,
                            R.color.selvivia_divider,
                        ),
                    )
                    // setCompoundDrawablesRelative draws a drawable at its current bounds, and
                    // this GradientDrawable has no size of its own, so without these bounds the
                    // swatch would not appear.
                    setBounds(
                        0,
                        0,
                        activity.getDimensionPixels(R.dimen.dp24),
                        activity.getDimensionPixels(R.dimen.dp24),
                    )
                }
            view.setCompoundDrawablesRelative(swatch, null, null, null)
        }
    }
}
