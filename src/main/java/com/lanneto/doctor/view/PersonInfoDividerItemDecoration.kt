package com.lanneto.doctor.view

import android.content.Context
import com.lanneto.doctor.R

/**
 * Divider of the personal information rows: a #F1F3F6 line inset 15dp on the left only.
 */
class PersonInfoDividerItemDecoration(context: Context, orientation: Int) :
    LineDividerItemDecoration(context, orientation, 15, 0, context.getColor(R.color.c_F1F3F6))
