package com.lanneto.doctor.ui.act

import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.lanneto.doctor.R
import com.lanneto.doctor.custome_interface.vlayout.BmsgDelegateAdapter

/**
 * 功能描述 : 资质认证标题 title
 */
class ZiZhiTitleAdapter(mActivity: ZiZhiRenZhengActivity, layoutHelper: LinearLayoutHelper, viewType: Int) : BmsgDelegateAdapter(mActivity, layoutHelper, R.layout.item_zizhirenzheng_title, 1, viewType)
