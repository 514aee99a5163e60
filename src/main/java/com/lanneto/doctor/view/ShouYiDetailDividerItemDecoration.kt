package com.lanneto.doctor.view

import android.content.Context
import com.lanneto.doctor.R

/**
 * Divider of the earnings and withdrawal lists: a #F1F3F6 line inset 15dp at both ends.
 */
class ShouYiDetailDividerItemDecoration(context: Context, orientation: Int) :
    LineDividerItemDecoration(context, orientation, 15, 15, context.getColor(R.color.c_F1F3F6))
