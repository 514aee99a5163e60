/*
 * Handles the upload response for a picture chosen in the activity. A failed request, or a success
 * without code 200 and a file path, shows a toast and hides the loading indicator. Otherwise the
 * activity's currentRequestCode picks which URL field receives the returned file. For the zhiCheng
 * case, currentZhiChengType then picks one of five slots. Each branch also previews the picture by
 * loading the first entry of mSelected into the matching image view.
 */
package com.lanneto.doctor.ui.act

import com.lanneto.doctor.bean.UploadBean
import com.lanneto.doctor.network.RequestManager
import com.lanneto.doctor.utils.BuguToastUtils
import com.bumptech.glide.Glide

class ZiZhiRenZhengUploadCallback(private val activity: ZiZhiRenZhengActivity) :
    RequestManager.RequestManagerCallback<UploadBean>
{
    override fun requestFailure(errorMsg: String)
    {
        super.requestFailure(errorMsg)
        BuguToastUtils.showShort(errorMsg)
        // Runs for network failures and, through the else branch below, for rejected responses.
        activity.dismissLoading()
    }

    override fun requestSuccess(t: UploadBean)
    {
        super.requestSuccess(t)
        activity.dismissLoading()
        // All three checks must pass before t.data.file is used; a 200 with no data or no file
        // goes to the failure path.
        if(t.code == 200 && t.data != null && t.data.file != null)
        {
            // The branches compare against activity properties, not constants, so the first branch
            // whose value equals currentRequestCode wins and an unmatched code stores nothing.
            when(activity.currentRequestCode)
            {
                activity.headPhotoType -> 
                { 
                    activity.headPicUrl = t.data.file
                    // The preview uses the locally selected mSelected[0], while the server's file
                    // path is kept only in the URL field.
                    Glide.with(activity)
                        .load("${activity.mSelected[0]}")
                        .into(activity.headPicImg!!)
                }
                activity.idZType -> 
                { 
                    activity.idZPicUrl = t.data.file
                    Glide.with(activity)
                        .load("${activity.mSelected[0]}")
                        .into(activity.idZImg!!)
                }
                activity.idFType -> 
                { 
                    activity.idFPicUrl = t.data.file
                    Glide.with(activity)
                        .load("${activity.mSelected[0]}")
                        .into(activity.idFImg!!)
                }
                activity.ziGeZhengType -> 
                { 
                    activity.ziGeZhengPicUrl = t.data.file
                    Glide.with(activity)
                        .load("${activity.mSelected[0]}")
                        .into(activity.ziGePicImg!!)
                }
                activity.zhiChengType -> 
                {
                    when (activity.currentZhiChengType)
                    {
                        activity.zhiChengType0 ->
                        {
                            activity.zhiChengPicUrl0 = t.data.file
                            // Only the zhiCheng slots also keep the local path, in the
                            // zhiChengPicUrlLocal fields alongside the server path.
                            activity.zhiChengPicUrlLocal0 = activity.mSelected[0]
                            Glide.with(activity)
                                .load("${activity.mSelected[0]}")
                                .into(activity.zhiChengPicImg0!!)
                        }
                        activity.zhiChengType1 ->
                        {
                            activity.zhiChengPicUrl1= t.data.file
                            activity.zhiChengPicUrlLocal1 = activity.mSelected[0]
                            Glide.with(activity)
                                .load("${activity.mSelected[0]}")
                                .into(activity.zhiChengPicImg1!!)
                        }
                        activity.zhiChengType2 ->
                        {
                            activity.zhiChengPicUrl2= t.data.file
                            activity.zhiChengPicUrlLocal2 = activity.mSelected[0]
                            Glide.with(activity)
                                .load("${activity.mSelected[0]}")
                                .into(activity.zhiChengPicImg2!!)
                        }
                        activity.zhiChengType3 ->
                        {
                            activity.zhiChengPicUrl3= t.data.file
                            activity.zhiChengPicUrlLocal3 = activity.mSelected[0]
                            Glide.with(activity)
                                .load("${activity.mSelected[0]}")
                                .into(activity.zhiChengPicImg3!!)
                        }
                        activity.zhiChengType4 ->
                        {
                            activity.zhiChengPicUrl4= t.data.file
                            activity.zhiChengPicUrlLocal4 = activity.mSelected[0]
                            Glide.with(activity)
                                .load("${activity.mSelected[0]}")
                                .into(activity.zhiChengPicImg4!!)
                        }
                    }
                }
            }
        }
        else
        {
            // The message becomes the literal text "null" when t.msg is null, because it is
            // formatted through a string template.
            requestFailure("${t.msg}")
        }
    }
}
