package com.lanneto.doctor.custome_interface

import android.text.Editable
import android.text.TextWatcher

/**
 * TextWatcher with empty callbacks; subclasses override afterTextChanged.
 */
abstract class BuguTextWatcher : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
    }
}
