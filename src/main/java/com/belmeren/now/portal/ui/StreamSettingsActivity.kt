/*
 * Lets the user choose the stream's resolution, frame rate, bitrate and codec, and whether the
 * stream screen shows only the touchpad, one row each. A tapped row offers its choices in a list;
 * the choice is stored in Preferences at once, so the next ConnectInfo (or stream screen) has it.
 */
package com.belmeren.now.portal.ui

import android.os.Bundle
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.belmeren.now.R
import com.belmeren.now.common.Preferences
import com.belmeren.now.databinding.PortalSettingRowBinding
import com.belmeren.now.databinding.PortalStreamSettingsBinding
import com.belmeren.now.lib.Codec

/**
 * Every row shows the value Preferences holds when showRows runs, so after any change the whole
 * list is rebuilt rather than one row being patched.
 */
class StreamSettingsActivity : AppCompatActivity() {
    private lateinit var binding: PortalStreamSettingsBinding
    private lateinit var preferences: Preferences

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that the views inflated below pick up the
        // portal styles.
        setTheme(R.style.PortalTheme)
        super.onCreate(savedInstanceState)
        preferences = Preferences(this)
        binding = PortalStreamSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.backButton.setOnClickListener { finish() }
        showRows()
    }

    private fun showRows() {
        // Clearing first keeps a rebuild from adding a second set of rows below the first.
        binding.settingsRows.removeAllViews()
        val resolutions = Preferences.Resolution.values().toList()
        addRow(R.drawable.ic_resolution, R.string.portal_resolution, resolutions.map { getString(it.title) },
            resolutions.indexOf(preferences.resolution)) { preferences.resolution = resolutions[it] }
        val rates = Preferences.FPS.values().toList()
        addRow(R.drawable.ic_fps, R.string.portal_fps, rates.map { getString(it.title) },
            rates.indexOf(preferences.fps)) { preferences.fps = rates[it] }
        // The first choice is automatic: the default bitrate of whichever resolution is chosen.
        val bitrates = listOf(null) + BITRATES
        // Labels and stored values share an index, so null sits at 0 and shows the automatic
        // label, and a stored 6000 sits at 2. A stored bitrate missing from this list gives
        // indexOf -1, which the row shows as an empty value with no choice checked.
        addRow(R.drawable.ic_bitrate, R.string.portal_bitrate,
            bitrates.map { rate -> rate?.let { getString(R.string.portal_bitrate_value, it) } ?: getString(R.string.portal_bitrate_auto) },
            bitrates.indexOf(preferences.bitrate)) { preferences.bitrate = bitrates[it] }
        val codecs = Codec.values().toList()
        // Every codec other than H265 gets the H.264 label.
        addRow(R.drawable.ic_codec, R.string.portal_codec,
            codecs.map { getString(if (it == Codec.H265) R.string.portal_codec_h265 else R.string.portal_codec_h264) },
            codecs.indexOf(preferences.codec)) { preferences.codec = codecs[it] }
        // Off is index 0 and On is index 1, so the stored boolean maps to 1 or 0, and a picked
        // index maps back through which == 1.
        addRow(R.drawable.control_touchpad, R.string.amn_stream_touchpad_only,
            listOf(getString(R.string.portal_off), getString(R.string.portal_on)),
            if (preferences.touchpadOnly) 1 else 0) { preferences.touchpadOnly = it == 1 }
    }

    /**
     * choices and selected use the same indexes, and choose receives the tapped index and must
     * store the value at that index.
     */
    private fun addRow(
        @DrawableRes icon: Int,
        @StringRes title: Int,
        choices: List<String>,
        selected: Int,
        choose: (Int) -> Unit,
    ) {
        val row = PortalSettingRowBinding.inflate(layoutInflater, binding.settingsRows, false)
        row.settingIcon.setImageResource(icon)
        row.settingTitle.setText(title)
        // getOrNull turns an out-of-range selected, such as -1, into an empty label instead of
        // throwing.
        row.settingValue.text = choices.getOrNull(selected).orEmpty()
        row.root.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(title)
                .setSingleChoiceItems(choices.toTypedArray(), selected) { dialog, which ->
                    dialog.dismiss()
                    // Tapping the entry that is already checked only closes the list: nothing is
                    // stored, no toast shows and the rows are not rebuilt.
                    if (which != selected) {
                        choose(which)
                        Toast.makeText(this, R.string.portal_stream_saved, Toast.LENGTH_SHORT).show()
                        // The rebuild gives every row a fresh selected, because each click
                        // listener captured the index it had when it was made.
                        showRows()
                    }
                }
                .setNegativeButton(R.string.portal_cancel, null)
                .show()
        }
        binding.settingsRows.addView(row.root)
    }

    private companion object {
        /** Fixed bitrates offered besides the automatic one, in kilobits per second. */
        val BITRATES = listOf(2000, 6000, 10000, 15000, 20000, 30000)
    }
}
