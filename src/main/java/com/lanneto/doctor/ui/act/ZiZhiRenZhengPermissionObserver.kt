/*
 * Records the permission result on the activity, then notifies the callback, so the callback runs
 * with the flag already set.
 */
package com.lanneto.doctor.ui.act

import com.lanneto.doctor.custome_interface.PermissionObserver

class ZiZhiRenZhengPermissionObserver(private val activity: ZiZhiRenZhengActivity,private val callback:ZiZhiRenZhengActivity.PermissionCallback) :
    PermissionObserver<Boolean>()
{
    override fun onNext(t: Boolean?)
    {
        activity.isCanReadExternalStorage = t!!
        callback.onPermissionComplete()
    }
}
