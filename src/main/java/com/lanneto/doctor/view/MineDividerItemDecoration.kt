package com.lanneto.doctor.view

import android.content.Context

/**
 * Divider of the question and answer lists: a #F1F3F6 line inset 15dp at both ends.
 */
class MineDividerItemDecoration(context: Context, orientation: Int) :
    LineDividerItemDecoration(context, orientation, 15, 15, 0xFFF1F3F6.toInt())
