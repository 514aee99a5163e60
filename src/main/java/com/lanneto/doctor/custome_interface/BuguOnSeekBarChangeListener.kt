package com.lanneto.doctor.custome_interface

import android.widget.SeekBar

/**
 * SeekBar listener with empty callbacks; subclasses override what they need.
 */
abstract class BuguOnSeekBarChangeListener : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }
}
