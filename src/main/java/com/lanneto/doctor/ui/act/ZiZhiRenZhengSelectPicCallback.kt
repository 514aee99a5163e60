/*
 * Holds a picture code and passes it to dealSelectPic once permission handling completes.
 */
package com.lanneto.doctor.ui.act

class ZiZhiRenZhengSelectPicCallback(private val activity: ZiZhiRenZhengActivity,private val code:Int) : ZiZhiRenZhengActivity.PermissionCallback
{
    override fun onPermissionComplete()
    {
        activity.dealSelectPic(code)
    }
}
