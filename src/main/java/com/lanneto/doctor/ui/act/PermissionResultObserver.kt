/*
 * Stores a permission result in ChatActivity.isCanReadExternalStorage, then calls the given
 * callback. The callback runs whether or not the permission was granted.
 */
package com.lanneto.doctor.ui.act

import com.lanneto.doctor.custome_interface.PermissionObserver

class PermissionResultObserver(private val activity:ChatActivity,private val permissionCallback:ChatActivity.PermissionCallback) :
    PermissionObserver<Boolean>() {
    override fun onNext(t: Boolean?) {
        activity.isCanReadExternalStorage = t!!
        permissionCallback.onPermissionComplete()
    }
}
