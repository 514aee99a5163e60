package com.lanneto.doctor.view

import android.content.Context
import com.lanneto.doctor.R

/**
 * Divider of the question and answer lists: a #F1F3F6 line inset 15dp at both ends.
 */
class MineDividerItemDecoration(context: Context, orientation: Int) :
    LineDividerItemDecoration(context, orientation, 15, 15, context.getColor(R.color.c_F1F3F6))
