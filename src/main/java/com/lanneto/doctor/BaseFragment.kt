package com.lanneto.doctor

import android.content.Context
import androidx.fragment.app.Fragment
import com.google.gson.Gson

/**
 * Base of the main tabs: the host context, a Gson and the host screen's loading dialog.
 */
abstract class BaseFragment : Fragment() {
    lateinit var mBaseContext: Context
    lateinit var gson: Gson

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mBaseContext = context
    }

    fun initGson() {
        gson = Gson()
    }

    fun showLoading() {
        (activity as? BaseActivity)?.showLoading()
    }

    fun dismissLoading() {
        (activity as? BaseActivity)?.dismissLoading()
    }
}
