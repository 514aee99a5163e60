/*
 * Lets a doctor view and edit consultation service settings: an on/off switch and a price for
 * image-text consultation, and the same pair for phone consultation. On creation it fills in the
 * top bar and then fetches the settings; dataBean is set and the list is built only after a
 * successful fetch, so every bind callback can read dataBean. Each list section binds from
 * dataBean. A user action first sets the matching pending field, then calls changeServerSetting,
 * which sends one key. On success dataBean takes the pending value and the list is rebound; on
 * failure the pending field is put back.
 */
package com.lanneto.doctor.ui.act

import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.VirtualLayoutManager
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.lanneto.doctor.BaseActivity
import com.lanneto.doctor.R
import com.lanneto.doctor.bean.ChangeServerSettingBean
import com.lanneto.doctor.bean.ServerInfoBean
import com.lanneto.doctor.custome_interface.vlayout.BaseViewHolder
import com.lanneto.doctor.custome_interface.vlayout.BmsgDelegateAdapter
import com.lanneto.doctor.network.RequestManager
import com.lanneto.doctor.utils.BuguToastUtils
import com.lanneto.doctor.utils.StatusBarUtils

import java.util.LinkedList

import org.json.JSONObject

class ServiceSettingActivity : BaseActivity() {
    /**
     * Last saved server state. Rows always render from this, not from the pending fields below,
     * and it is written only after a successful fetch or change request.
     */
    lateinit var dataBean: ServerInfoBean.DataBean
    /**
     * Pending phone switch state. It is reset from phone_open on every bind, so a click always
     * starts from the saved value.
     */
    var phoneToggle = false
    /**
     * Passed to both switch sections, just as priceType is passed to both price sections and
     * lineType to the divider.
     */
    private var toggleType = 0x00

    //图文服务开关
    var tuWenToggle = false
    /**
     * The selectors from here down to phonePriceType pick which single key changeServerSetting
     * sends. They share numbers with the section values, but they are compared only inside
     * changeServerSetting.
     */
    var tuWenToggleType = 0x00
    private val priceType = 0x01
    private val lineType = 0x02

    //图文服务价格
    val tuWenPriceType = 0x01
    //电话服务开关
    val phoneToggleType = 0x02
    //电话服务价格
    val phonePriceType = 0x03
    /**
     * Pending prices typed by the user. Each is copied from dataBean after a fetch, and copied
     * back from it if a price change fails.
     */
    var tuWenPrice = ""
    var phonePrice = ""

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_setting)
        dealStatus()
        // Runs after setContentView and dealStatus. The list is built only once this request
        // succeeds.
        getServerInfo()
    }

    private fun getServerInfo() {
        showLoading()
        RequestManager.getServerInfo(object : RequestManager.RequestManagerCallback<ServerInfoBean> {
            override fun requestFailure(errorMsg: String) {
                super.requestFailure(errorMsg)
                dismissLoading()
                BuguToastUtils.showShort(errorMsg)
            }

            override fun requestSuccess(t: ServerInfoBean) {
                super.requestSuccess(t)
                dismissLoading()
                // If either part is missing, the fetch counts as failed: requestFailure shows the
                // message, the list is never built, and dataBean stays unset.
                if (t.data.userData == null || t.data.setting == null) {
                    requestFailure("获取数据失败")
                    return
                }
                dataBean = t.data
                // A price the doctor never set reads as empty.
                tuWenPrice = dataBean.userData.image_text_price ?: ""
                phonePrice = dataBean.userData.phone_price ?: ""
                // Built here rather than in onCreate because every bind reads dataBean.
                initRecyclerView()
            }
        })
    }

    fun changeServerSetting(type: Int) {
        showLoading()
        // Each request carries only one setting. Example: switching image-text off sends
        // {"image_text_open":false}, and a phone price of 30 sends {"phone_price":"30"}, kept as
        // the typed string.
        val jsonObject = JSONObject()
        if (type == tuWenToggleType) {
            jsonObject.put("image_text_open", tuWenToggle)
        } else if (type == tuWenPriceType) {
            jsonObject.put("image_text_price", tuWenPrice)
        } else if (type == phoneToggleType) {
            jsonObject.put("phone_open", phoneToggle)
        } else if (type == phonePriceType) {
            jsonObject.put("phone_price", phonePrice)
        }
        RequestManager.changeServerSetting(jsonObject.toString(), object : RequestManager.RequestManagerCallback<ChangeServerSettingBean> {
            override fun requestFailure(errorMsg: String) {
                super.requestFailure(errorMsg)
                // Undoes the optimistic change: a switch flag is flipped back, and a price is
                // reloaded from dataBean, which still holds the last saved value. No rebind
                // happens here, so the row's views are left as they are.
                if (type == tuWenToggleType) {
                    tuWenToggle = !tuWenToggle
                } else if (type == tuWenPriceType) {
                    tuWenPrice = dataBean.userData.image_text_price ?: ""
                } else if (type == phoneToggleType) {
                    phoneToggle = !phoneToggle
                } else if (type == phonePriceType) {
                    phonePrice = dataBean.userData.phone_price ?: ""
                }
                dismissLoading()
                BuguToastUtils.showShort(errorMsg)
            }

            override fun requestSuccess(t: ChangeServerSettingBean) {
                super.requestSuccess(t)
                // Saved switch flags are stored as 1 or 0, which matches the == 1 checks in the
                // bind code.
                if (type == tuWenToggleType) {
                    dataBean.userData.image_text_open = if (tuWenToggle) 1 else 0
                } else if (type == tuWenPriceType) {
                    dataBean.userData.image_text_price = tuWenPrice
                } else if (type == phoneToggleType) {
                    dataBean.userData.phone_open = if (phoneToggle) 1 else 0
                } else if (type == phonePriceType) {
                    dataBean.userData.phone_price = phonePrice
                }
                dismissLoading()
                // Rebinding rereads dataBean. Turning a switch on draws toggle_on and enables the
                // matching price input; turning it off disables that input.
                findViewById<RecyclerView>(R.id.serviceSettingRecyclerView).adapter?.notifyDataSetChanged()
            }
        })
    }

    fun initRecyclerView() {
        // Sections are added in display order: image-text switch, image-text price, divider, phone
        // switch, phone price.
        val virtualLayoutManager = VirtualLayoutManager(this)
        findViewById<RecyclerView>(R.id.serviceSettingRecyclerView).layoutManager = virtualLayoutManager
        val delegateAdapters = LinkedList<DelegateAdapter.Adapter<*>>()
        //图文咨询开关
        val toggleLayoutHelper = LinearLayoutHelper()
        delegateAdapters.add(object : BmsgDelegateAdapter(this, toggleLayoutHelper, R.layout.item_service_setting_toggle, 1, toggleType) {
            override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)
                val toggleImage = holder.getView<ImageView>(R.id.toggleImage)
                if (dataBean.userData.image_text_open == 1) {
                    toggleImage.setImageResource(R.mipmap.toggle_on)
                } else {
                    toggleImage.setImageResource(R.mipmap.toggle_off)
                }
                // The pending flag is resynced on each bind so the next click flips the saved
                // value. For example, image_text_open 1 gives true, and a click makes it false and
                // sends it.
                tuWenToggle = dataBean.userData.image_text_open == 1
                toggleImage.setOnClickListener {
                    tuWenToggle = !tuWenToggle
                    changeServerSetting(tuWenToggleType)
                }
            }
        })
        //图文咨询价格
        val tuWenPriceLayoutHelper = LinearLayoutHelper()
        delegateAdapters.add(object : BmsgDelegateAdapter(this, tuWenPriceLayoutHelper, R.layout.item_service_setting_price, 1, priceType) {
            override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)
                val priceAdvanceTextView = holder.getView<TextView>(R.id.priceAdvanceTextView)
                // The hint shows the server's suggested range; the entered price is not checked
                // against it here.
                priceAdvanceTextView.text = "向患者收取咨询费,建议${dataBean.setting.cost_image_text_min}~${dataBean.setting.cost_image_text_max}元之间"
                val priceInput = holder.getView<EditText>(R.id.priceInput)
                priceInput.setText(dataBean.userData.image_text_price)
                // The price can be edited only while image-text consultation is switched on;
                // otherwise the input is disabled and shaded.
                if (dataBean.userData.image_text_open == 1) {
                    priceInput.isEnabled = true
                    priceInput.setBackgroundColor(resources.getColor(android.R.color.transparent))
                    // Only the keyboard's send action submits. Returning false leaves the editor's
                    // default handling of that action in place.
                    priceInput.setOnEditorActionListener { _, actionId, _ ->
                        if (actionId == EditorInfo.IME_ACTION_SEND) {
                            tuWenPrice = priceInput.text.toString()
                            changeServerSetting(tuWenPriceType)
                        }
                        false
                    }
                } else {
                    priceInput.isEnabled = false
                    priceInput.setBackgroundColor(resources.getColor(R.color.c_F1F3F6))
                }

            }
        })
        //分割线
        val lineLayoutHelper = LinearLayoutHelper()
        // Divider section with no binding of its own.
        delegateAdapters.add(object : BmsgDelegateAdapter(this, lineLayoutHelper, R.layout.item_line, 1, lineType) {})
        //电话咨询开关
        val phoneToggleLayoutHelper = LinearLayoutHelper()
        delegateAdapters.add(object : BmsgDelegateAdapter(this, phoneToggleLayoutHelper, R.layout.item_service_setting_toggle, 1, toggleType) {
            override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)
                // This section reuses the switch layout, so its title is set here.
                val title = holder.getView<TextView>(R.id.title)
                title.text = "电话咨询功能"
                val toggleImage = holder.getView<ImageView>(R.id.toggleImage)
                if (dataBean.userData.phone_open == 1) {
                    toggleImage.setImageResource(R.mipmap.toggle_on)
                } else {
                    toggleImage.setImageResource(R.mipmap.toggle_off)
                }
                // Same resync as the image-text switch, taken from phone_open.
                phoneToggle = dataBean.userData.phone_open == 1
                toggleImage.setOnClickListener {
                    phoneToggle = !phoneToggle
                    changeServerSetting(phoneToggleType)
                }
            }
        })
        //电话咨询价格
        val phonePriceLayoutHelper = LinearLayoutHelper()
        delegateAdapters.add(object : BmsgDelegateAdapter(this, phonePriceLayoutHelper, R.layout.item_service_setting_price, 1, priceType) {
            override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)
                val priceAdvanceTextView = holder.getView<TextView>(R.id.priceAdvanceTextView)
                priceAdvanceTextView.text = "向患者收取咨询费,建议${dataBean.setting.cost_phone_min}~${dataBean.setting.cost_phone_max}元之间"
                val priceInput = holder.getView<EditText>(R.id.priceInput)
                // Mirrors the image-text price section, using phone_price, phone_open and the
                // phone cost range.
                priceInput.setText(dataBean.userData.phone_price)
                if (dataBean.userData.phone_open == 1) {
                    priceInput.isEnabled = true
                    priceInput.setBackgroundColor(resources.getColor(android.R.color.transparent))
                    priceInput.setOnEditorActionListener { _, actionId, _ ->
                        if (actionId == EditorInfo.IME_ACTION_SEND) {
                            phonePrice = priceInput.text.toString()
                            changeServerSetting(phonePriceType)
                        }
                        false
                    }
                } else {
                    priceInput.isEnabled = false
                    priceInput.setBackgroundColor(resources.getColor(R.color.c_F1F3F6))
                }

            }
        })
        // DelegateAdapter joins the sections under the VirtualLayoutManager that was set on the
        // RecyclerView above.
        val delegateAdapter = DelegateAdapter(virtualLayoutManager)
        delegateAdapter.setAdapters(delegateAdapters)
        findViewById<RecyclerView>(R.id.serviceSettingRecyclerView).adapter = delegateAdapter
    }

    private fun dealStatus() {
        // Grows the top bar by the status-bar height and pads its top by the same amount, so its
        // content keeps its original height below the status bar.
        findViewById<View>(R.id.topBar).layoutParams.height += StatusBarUtils.getHeight(this)
        findViewById<View>(R.id.topBar).setPadding(0, StatusBarUtils.getHeight(this), 0, 0)
        StatusBarUtils.setTextDark(this, true)
        findViewById<ImageView>(R.id.leftImage).visibility = View.VISIBLE
        findViewById<TextView>(R.id.centerText).visibility = View.VISIBLE
        findViewById<TextView>(R.id.centerText).text = "服务设置"
        // The back image closes the screen.
        findViewById<ImageView>(R.id.leftImage).setOnClickListener { finish() }
    }
}
