package com.lanneto.doctor.view

import android.content.Context

/**
 * Divider of the personal information rows: a #F1F3F6 line inset 15dp on the left only.
 */
class PersonInfoDividerItemDecoration(context: Context, orientation: Int) :
    LineDividerItemDecoration(context, orientation, 15, 0, 0xFFF1F3F6.toInt())
