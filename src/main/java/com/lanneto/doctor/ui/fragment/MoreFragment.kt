/*
 * Inflates the fragment_more layout as this fragment's view and adds no listeners, requests or
 * state of its own once the view exists.
 */
package com.lanneto.doctor.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.lanneto.doctor.BaseFragment
import com.lanneto.doctor.R

class MoreFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
       return inflater.inflate(R.layout.fragment_more, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

    }
}
