package com.lanneto.doctor.custome_interface.vlayout

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper

/**
 * One vlayout section: [count] items of the layout [layoutId], all of view type [viewType].
 * Subclasses fill the views in onBindViewHolder.
 */
open class BmsgDelegateAdapter(
    private val context: Context,
    private val layoutHelper: LayoutHelper,
    @LayoutRes private val layoutId: Int,
    private val count: Int,
    private val viewType: Int
) : DelegateAdapter.Adapter<BaseViewHolder>() {

    override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return BaseViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false))
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
    }

    override fun getItemCount(): Int = count

    override fun getItemViewType(position: Int): Int = viewType
}
