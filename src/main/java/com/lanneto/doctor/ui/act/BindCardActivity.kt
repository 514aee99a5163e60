/*
 * Runs the bank-card binding screen: the user picks a bank from a server-fetched list, uploads
 * front and back card photos, requests an SMS code, and submits everything as one JSON request.
 * Photo picking runs through a storage-permission check, then the Matisse picker, then
 * onActivityResult, which uploads the file and stores the returned server path in cardFrontImage
 * or cardBackImage. uploadImageCode, set before the picker opens, tells the upload callback which
 * side the photo belongs to. bindBankCard reads those stored paths and the bank chosen in the list
 * dialog, so both steps must finish before submission passes validation.
 */
package com.lanneto.doctor.ui.act

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.LogUtils
import com.lanneto.doctor.BaseActivity
import com.lanneto.doctor.R
import com.lanneto.doctor.bean.BankListBean
import com.lanneto.doctor.bean.BindCardBean
import com.lanneto.doctor.bean.SmsBean
import com.lanneto.doctor.bean.UploadBean
import com.lanneto.doctor.custome_interface.PermissionObserver
import com.lanneto.doctor.network.RequestManager
import com.lanneto.doctor.network.RequestManager.RequestManagerCallback
import com.lanneto.doctor.utils.BuguToastUtils
import com.lanneto.doctor.utils.StatusBarUtils
import com.lanneto.doctor.utils.baseInfoBean
import com.bumptech.glide.Glide
import com.tbruyelle.rxpermissions3.RxPermissions
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.engine.impl.GlideEngine
import com.zhihu.matisse.internal.entity.CaptureStrategy
import kotlinx.android.synthetic.main.activity_bind_card.*
import org.json.JSONObject
import java.io.File

class BindCardActivity : BaseActivity() {
    /**
     * Set only by requestPermission, either from the current grant state or from the permission
     * request result; dealSelectPic reads it to decide whether to open the picker.
     */
    var isCanReadExternalStorage:Boolean = false
    /**
     * Filled from the picker result on each successful selection; uploadImg reads only the first
     * entry because the picker allows one image.
     */
    lateinit var mSelected: List<String>
    /**
     * Records which card side is being picked: 0 before any pick, otherwise uploadFrontImage or
     * uploadBackImage. These two values also serve as the picker's request codes.
     */
    private var uploadImageCode = 0
    private val uploadFrontImage = 1
    private val uploadBackImage = 2
    /**
     * Replaced in full on each successful bank-list fetch; the adapter and bindBankCard index into
     * it through selectPosition.
     */
    private val bankList: ArrayList<BankListBean.DataBean> = ArrayList()
    /**
     * Index of the chosen bank in bankList, or -1 until the user taps a row in the bank dialog.
     */
    private var selectPosition = -1
    /**
     * Server file paths from successful uploads. They stay empty until then, which is what
     * bindBankCard checks to require both photos.
     */
    private var cardFrontImage = ""
    private var cardBackImage = ""
    /**
     * Seconds left on the SMS resend countdown, restored to 60 once it runs out.
     */
    private var countDown = 60
    /**
     * Drives the resend countdown one message per second. getSmsCode starts it after a successful
     * send: the first message shows "60 s" and lowers the count to 59, and so on down to "1 s".
     * The message that then finds 0 restores the button text, colour and enabled state, and stops
     * rescheduling. The button stays disabled in between, so a new SMS request cannot start a
     * second chain.
     */
    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (countDown <= 0) {
                countDown = 60
                getSms.text = "获取验证码"
                getSms.setTextColor(resources.getColor(R.color.c_66B243))
                getSms.isEnabled = true
                return
            }
            getSms.isEnabled = false
            getSms.text = "$countDown s 后重新获取"
            getSms.setTextColor(resources.getColor(R.color.c_93A1AD))
            countDown--
            sendEmptyMessageDelayed(1, 1000L)
        }
    }


    /**
     * Wires each control to its action and pre-fills the cardholder name from baseInfoBean when
     * that object and its data are present.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_card)
        dealStatus()
        bankLL.setOnClickListener { showBankListDialog() }
        dialogOk.setOnClickListener { bindBankCard() }
        cardFrontView.setOnClickListener { selectPic(uploadFrontImage) }
        cardBackView.setOnClickListener { selectPic(uploadBackImage) }
        getSms.setOnClickListener { getSmsCode() }

        val baseInfo = baseInfoBean
        if (baseInfo!= null && baseInfo.data != null) {
            realNameEditText.setText(baseInfo.data.name)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any pending countdown message so the handler does not update views after the
        // activity is gone.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Reacts to any request code that returns RESULT_OK. Which side the image belongs to comes
     * from uploadImageCode rather than requestCode.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            mSelected = Matisse.obtainPathResult(data)
            uploadImg()
        }
    }

    /**
     * Stores the side code before the permission check, so uploadImageCode reflects the last
     * tapped side even when the picker does not open.
     */
    private fun dealSelectPic(code: Int) {
        uploadImageCode = code
        if (!isCanReadExternalStorage) {
            BuguToastUtils.showShort("请到设置中开启读取手机存储权限后重试")
            return
        }
        // Opens a single-image, image-only picker with camera capture off, and uses the side code
        // as the request code.
        Matisse.from(this@BindCardActivity)
            .choose(MimeType.ofImage())
            .capture(false)
            .captureStrategy(CaptureStrategy(true, "com.lanneto.doctor.fileprovider"))
            .countable(true)
            .maxSelectable(1)
            .gridExpectedSize(resources.getDimensionPixelSize(R.dimen.grid_expected_size))
            .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
            .thumbnailScale(0.85f)
            .imageEngine(GlideEngine())
            .showPreview(false)
            .forResult(code)
    }

    /**
     * Defers the picker until requestPermission has reported back through PermissionCallback.
     */
    private fun selectPic(code: Int) {
        requestPermission(object : PermissionCallback {
            override fun onPermissionComplete() {
                dealSelectPic(code)
            }
        })
    }

    /**
     * Single-method callback so requestPermission can resume the picker flow after either the
     * immediate check or the asynchronous request.
     */
    interface PermissionCallback {
        fun onPermissionComplete()
    }

    /**
     * Proceeds at once when both read and write storage permissions are granted. Otherwise it
     * shows an explanatory dialog first, and only its "确定" button triggers the system request.
     * "取消" just closes the dialog, so the callback never fires.
     */
    private fun requestPermission(permissionCallback: PermissionCallback) {
        if (RxPermissions(this@BindCardActivity).isGranted(Manifest.permission.READ_EXTERNAL_STORAGE)
            && RxPermissions(this@BindCardActivity).isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ) {
            isCanReadExternalStorage = true
            permissionCallback.onPermissionComplete()
        } else {
            AlertDialog.Builder(this@BindCardActivity)
                .setMessage("存储相关权限仅用于当前的资料获取使用，请知晓！")
                .setNegativeButton("确定") { _: DialogInterface?, _: Int ->
                    RxPermissions(this@BindCardActivity).request(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                        .subscribe(object : PermissionObserver<Boolean?>() {
                            override fun onNext(aBoolean: Boolean?) {
                                // The callback runs whether or not the permission was granted;
                                // dealSelectPic then shows the settings hint when the flag is
                                // false.
                                isCanReadExternalStorage = aBoolean!!
                                permissionCallback.onPermissionComplete()
                            }
                        })
                }
                .setPositiveButton("取消", null)
                .show()
        }
    }


    /**
     * Uploads the first selected file and shows a loading indicator until either callback
     * dismisses it.
     */
    private fun uploadImg() {
        showLoading()
        RequestManager.uploadImage(
            File(mSelected[0]),
            object : RequestManagerCallback<UploadBean> {
                override fun requestFailure(errorMsg: String) {
                    super.requestFailure(errorMsg)
                    BuguToastUtils.showShort(errorMsg)
                    dismissLoading()
                }

                override fun requestSuccess(t: UploadBean) {
                    super.requestSuccess(t)
                    dismissLoading()
                    // Only a code of 200 with a non-null file path counts as success; any other
                    // response is routed through requestFailure so the user sees the server
                    // message.
                    if (t.code == 200 && t.data != null && t.data.file != null) {
                        if (uploadImageCode == uploadFrontImage) {
                            cardFrontImage = t.data.file
                            // The preview loads the local picked file, while the field keeps the
                            // server path that gets submitted.
                            Glide.with(this@BindCardActivity).load(mSelected[0]).into(cardFrontView)
                        } else if (uploadImageCode == uploadBackImage) {
                            cardBackImage = t.data.file
                            Glide.with(this@BindCardActivity).load(mSelected[0]).into(cardBackView)
                        }
                    } else {
                        requestFailure(t.msg.toString())
                    }
                }
            })
    }

    /**
     * The empty check uses the untrimmed text, but the request sends the trimmed number with type
     * "bank".
     */
    private fun getSmsCode() {
        if (TextUtils.isEmpty(mobileEditText.text.toString())) {
            BuguToastUtils.showShort("请先输入银行预留手机号")
            return
        }
        showLoading()
        val jsonObject = JSONObject()
        jsonObject.put("mobile", mobileEditText.text.toString().trim())
        jsonObject.put("type", "bank")
        val content = jsonObject.toString()
        RequestManager.getSms(content, object : RequestManagerCallback<SmsBean> {
            override fun requestFailure(errorMsg: String) {
                super.requestFailure(errorMsg)
                dismissLoading()
                LogUtils.e(errorMsg)
                BuguToastUtils.showShort("获取失败$errorMsg")
            }

            override fun requestSuccess(t: SmsBean) {
                super.requestSuccess(t)
                dismissLoading()
                if (t.code == 200) {
                    // Starts the countdown handled by handler; the first tick runs immediately.
                    handler.sendEmptyMessage(1)
                } else {
                    // A non-200 response reuses the failure path, so it is logged and shown with
                    // the "获取失败" prefix.
                    requestFailure(t.msg)
                }
            }
        })
    }

    /**
     * Validates fields in a fixed order and stops at the first empty one with a toast naming it.
     * Only when all pass does it build the request body.
     */
    private fun bindBankCard() {
        if (TextUtils.isEmpty(realNameEditText.text)) {
            BuguToastUtils.showShort("请填写持卡人姓名")
            return
        }
        if (TextUtils.isEmpty(cardFrontImage)) {
            BuguToastUtils.showShort("请上传银行卡正面照片")
            return
        }
        if (TextUtils.isEmpty(cardBackImage)) {
            BuguToastUtils.showShort("请上传银行卡反面照片")
            return
        }
        if (TextUtils.isEmpty(mobileEditText.text.toString())) {
            BuguToastUtils.showShort("请输入银行卡预留手机号")
            return
        }
        if (TextUtils.isEmpty(mobileSmsCodeEditText.text.toString())) {
            BuguToastUtils.showShort("请填写验证码")
            return
        }
        if (TextUtils.isEmpty(openBankTextView.text)) {
            BuguToastUtils.showShort("请选择所属银行")
            return
        }
        if (TextUtils.isEmpty(cardCodeEditEditText.text)) {
            BuguToastUtils.showShort("请输入银行卡号")
            return
        }
        if (TextUtils.isEmpty(kaiHuHangEditText.text)) {
            BuguToastUtils.showShort("请输入开户行")
            return
        }

        val jsonObject = JSONObject()
        jsonObject.put("realname", realNameEditText.text)
        jsonObject.put("front_img", cardFrontImage)
        jsonObject.put("mobile", mobileEditText.text.toString().trim())
        jsonObject.put("openbank", kaiHuHangEditText.text)
        jsonObject.put("cardno", cardCodeEditEditText.text)
        // The bank id comes from the row picked in the dialog, through selectPosition, not from
        // the displayed bank name.
        jsonObject.put("banktype", bankList[selectPosition].bankId)
        jsonObject.put("code", mobileSmsCodeEditText.text.toString())
        jsonObject.put("back_img", cardBackImage)
        val content = jsonObject.toString()
        RequestManager.bindBankCard(
            content,
            object : RequestManagerCallback<BindCardBean> {
                override fun requestFailure(errorMsg: String) {
                    super.requestFailure(errorMsg)
                    BuguToastUtils.showShort(errorMsg)
                }

                override fun requestSuccess(t: BindCardBean) {
                    super.requestSuccess(t)
                    // Navigation happens only when the response is 200 with non-null data and a
                    // non-null message. A 200 with a null message does nothing visible.
                    if (t.code == 200 && t.data != null) {
                        if (t.data.message != null) {
                            BuguToastUtils.showShort(t.data.message.toString())
                            val intent =
                                Intent(this@BindCardActivity, RegisterResultActivity::class.java)
                            // RegisterResultActivity receives status 6 under the key
                            // "registerResultStatus".
                            intent.putExtra("registerResultStatus", 6)
                            startActivity(intent)
                        }
                    } else {
                        requestFailure(t.msg.toString())
                    }
                }
            })
    }

    /**
     * Fetches the bank list again on every tap, replaces bankList, and builds a new dialog around
     * a fresh adapter. The dialog cannot be cancelled by back or outside touches; it closes
     * through the close icon or a row tap.
     */
    private fun showBankListDialog() {
        RequestManager.getBankList(object : RequestManagerCallback<BankListBean> {
            override fun requestSuccess(t: BankListBean) {
                super.requestSuccess(t)
                if (t.code == 200 && t.data != null) {
                    bankList.clear()
                    bankList.addAll(t.data)
                    val view = LayoutInflater.from(this@BindCardActivity)
                        .inflate(R.layout.dialog_bind_view, null, false)
                    val bankListRecyclerView = view.findViewById<RecyclerView>(R.id.bankListRecyclerView)
                    bankListRecyclerView.layoutManager = LinearLayoutManager(this@BindCardActivity)
                    bankListRecyclerView.adapter = BandListAdapter()
                    val builder = AlertDialog.Builder(this@BindCardActivity)
                    builder.setView(view)
                    // Stored in the dialog property so the adapter's row click can dismiss it.
                    dialog = builder.create()
                    dialog!!.show()
                    dialog!!.setCancelable(false)
                    val dialogClose = view.findViewById<ImageView>(R.id.dialogClose)
                    dialogClose.setOnClickListener { dialog?.dismiss() }
                } else {
                    requestFailure(t.msg)
                }
            }

            override fun requestFailure(errorMsg: String) {
                super.requestFailure(errorMsg)
                BuguToastUtils.showShort(errorMsg)
            }
        })
    }

    /**
     * Makes the top bar taller by the status-bar height and pads its top by the same amount, so
     * the title row sits below the status bar. It also switches the status-bar text to dark and
     * shows the back arrow, which finishes the activity.
     */
    private fun dealStatus() {
        topBar.layoutParams.height =
            topBar.layoutParams.height + StatusBarUtils.getHeight(this@BindCardActivity)
        topBar.setPadding(
            0,
            StatusBarUtils.getHeight(this@BindCardActivity),
            0,
            0
        )
        StatusBarUtils.setTextDark(this@BindCardActivity, true)
        centerText.text = "绑定银行卡"
        leftImage.visibility = View.VISIBLE
        centerText.visibility = View.VISIBLE


        leftImage.setOnClickListener { finish() }
    }

    /**
     * Renders bankList rows and marks the row at selectPosition with a highlight colour and a
     * visible check image. Other rows keep the default colour, and their image stays invisible so
     * layout space is kept.
     */
    inner class BandListAdapter :
        RecyclerView.Adapter<BandListViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BandListViewHolder {
            return BandListViewHolder(
                LayoutInflater.from(this@BindCardActivity)
                    .inflate(R.layout.item_bank_list, parent, false)
            )
        }

        override fun getItemCount(): Int {
            return bankList.size
        }

        override fun onBindViewHolder(holder: BandListViewHolder, position: Int) {
            if (position == selectPosition) {
                holder.dateText.setTextColor(resources.getColor(R.color.c_199AE4))
            } else {
                holder.dateText.setTextColor(resources.getColor(R.color.c_2C3033))
            }
            if (position == selectPosition) {
                holder.selectImage.visibility = View.VISIBLE
            } else {
                holder.selectImage.visibility = View.INVISIBLE
            }
            holder.dateText.setText(bankList[position].bankName)
            // A tap records the index, shows the bank name in openBankTextView, refreshes the
            // rows, and closes the dialog. This is the only place selectPosition changes.
            holder.itemView.setOnClickListener {
                selectPosition = position
                openBankTextView.setText(bankList[position].bankName.toString())
                notifyDataSetChanged()
                dialog!!.dismiss()
            }
        }
    }

    /**
     * Looks up the row's text and check image once, when the holder is created.
     */
    class BandListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var dateText: TextView
        var selectImage: ImageView

        init {
            dateText = itemView.findViewById(R.id.dateText)
            selectImage = itemView.findViewById(R.id.selectImage)
        }
    }
}
