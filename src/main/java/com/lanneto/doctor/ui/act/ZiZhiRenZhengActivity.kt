/*
 * Collects a doctor's profile and credential data in one RecyclerView built from vlayout delegate
 * adapters, then validates it and submits it as a JSON string. onCreate starts parsing
 * province/city/district data on a background thread, makes room for the status bar and requests
 * existing auth info with the stored token. Each adapter and callback is given the activity, so
 * the form and image state lives in its public and internal fields. Images go from selectPic
 * through a storage-permission check to the Matisse picker, then onActivityResult and uploadImg;
 * currentRequestCode holds the code of the last picker launch.
 */
package com.lanneto.doctor.ui.act

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.VirtualLayoutManager
import com.alibaba.android.vlayout.layout.GridLayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.lanneto.doctor.BaseActivity
import com.lanneto.doctor.R
import com.lanneto.doctor.bean.AuthBean
import com.lanneto.doctor.bean.JsonBean
import com.lanneto.doctor.network.RequestManager
import com.lanneto.doctor.utils.BuguToastUtils
import com.lanneto.doctor.utils.GetJsonDataUtil
import com.lanneto.doctor.utils.StatusBarUtils
import com.lanneto.doctor.view.DividerItemDecorationPadding
import com.google.gson.Gson
import com.tbruyelle.rxpermissions3.RxPermissions
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.engine.impl.GlideEngine
import com.zhihu.matisse.internal.entity.CaptureStrategy
import java.io.File
import java.util.LinkedList
import org.json.JSONArray
import org.json.JSONObject

class ZiZhiRenZhengActivity : BaseActivity() {

    /**
     * Item-type codes passed to the delegate adapters. Several adapters share one: inputType goes
     * to five adapters and bianHaoType to two. headPhotoType is also the starting value of
     * currentRequestCode.
     */
    val inputType = 1
    val sexType = 2
    val jianJieType = 3
    val headPhotoType = 4
    val idType = 5
    val bianHaoType = 6
    val zhiChengType = 7
    val buttonType = 8
    /**
     * Set by dealSelectPic just before the picker opens and also used as its request code. It is
     * the only record of which image slot a later upload belongs to.
     */
    var currentRequestCode = headPhotoType

    /**
     * titleType and idZType both equal 0, and the zhiCheng codes 70–74 sit outside the 0–8 range
     * of the item types above.
     */
    val titleType = 0
    val idZType = 0
    val idFType = 1
    val ziGeZhengType = 2
    val zhiChengType0 = 70
    val zhiChengType1 = 71
    val zhiChengType2 = 72
    val zhiChengType3 = 73
    val zhiChengType4 = 74
    var currentZhiChengType = zhiChengType0
    internal var authBean: AuthBean? = null

    /**
     * Assigned outside this file. showAreaSelect writes the chosen area into it and addBaseInfo
     * reads it back. While it is null, TextUtils.isEmpty(null) is true, so submission stops at the
     * area check.
     */
    var chuZhenArea: TextView? = null
    /**
     * Three parallel lists for the area picker: options2Items[i] holds the city names of province
     * i, and options3Items[i][c] holds the districts of city c in that province.
     */
    private var options1Items: List<JsonBean> = ArrayList()
    private val options2Items = ArrayList<ArrayList<String>>()
    private val options3Items = ArrayList<ArrayList<ArrayList<String>>>()

    /**
     * Text values start empty, so addBaseInfo rejects the form until each one is set.
     */
    var realName: String? = ""
    /**
     * Sent as "sex": 2 when true and 1 when false.
     */
    var isSexFemale = true
    var chuZhenDoctor: String? = ""
    var chuZhenKeShi: String? = ""
    var shanChang: String? = ""
    var jianJie: String? = ""
    var ziGeBianHaoText: String? = ""
    var selectZhiChengId : String = ""

    /**
     * Each image view is paired with the URL of its uploaded image. A non-empty URL counts as
     * uploaded in addBaseInfo, which requires the head photo, both ID sides, the ziGe image and
     * zhiCheng slots 0 and 1.
     */
    internal var headPicImg: ImageView? = null
    internal var headPicUrl = ""
    internal var idZImg: ImageView? = null
    internal var idZPicUrl = ""
    internal var idFImg: ImageView? = null
    internal var idFPicUrl = ""
    /**
     * This must be assigned before addBaseInfo reaches the title check. Reading a lateinit
     * property before assignment throws UninitializedPropertyAccessException.
     */
    internal lateinit var selectZhiCheng : TextView
    internal var ziGePicImg: ImageView? = null
    internal var ziGeZhengPicUrl = ""
    internal var zhiChengPicImg0: ImageView? = null
    internal var zhiChengPicUrl0 = ""
    internal var zhiChengPicImg1: ImageView? = null
    internal var zhiChengPicUrl1 = ""
    internal var zhiChengPicImg2: ImageView? = null
    internal var zhiChengPicUrl2 = ""
    internal var zhiChengPicImg3: ImageView? = null
    internal var zhiChengPicUrl3 = ""
    internal var zhiChengPicImg4: ImageView? = null
    internal var zhiChengPicUrl4 = ""

    //本地地址
    internal var zhiChengPicUrlLocal0 = ""
    internal var zhiChengPicUrlLocal1 = ""
    internal var zhiChengPicUrlLocal2 = ""
    internal var zhiChengPicUrlLocal3 = ""
    internal var zhiChengPicUrlLocal4 = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ADJUST_PAN pans the window so the focused input stays visible instead of resizing the
        // list.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        setContentView(R.layout.activity_zi_zhi_ren_zheng)
        // Area parsing starts first and runs on its own thread, so the picker data may still be
        // loading while the layout is set up.
        loadAreaData()
        dealStatus()

        findViewById<ImageView>(R.id.leftImage).visibility = View.VISIBLE
        findViewById<TextView>(R.id.centerText).visibility = View.VISIBLE
        findViewById<TextView>(R.id.centerText).text = "资质认证"
        findViewById<ImageView>(R.id.leftImage).setOnClickListener { finish() }
        getAuthInfo()
    }

    private fun getAuthInfo() {
        val token = SPUtils.getInstance().getString("token")
        RequestManager.getAuthInfo(token, GetAuthInfoCallback(this))
    }

    /**
     * Rows appear top to bottom in the order the adapters are added to delegateAdapters, and
     * DelegateAdapter maps each adapter's items onto the shared VirtualLayoutManager.
     */
    internal fun initRecyclerView() {
        val mRecyclerView = findViewById<RecyclerView>(R.id.ziZhiRenZhengRecyclerView)
        val layoutManager = VirtualLayoutManager(this)
        mRecyclerView.layoutManager = layoutManager

        mRecyclerView.addItemDecoration(DividerItemDecorationPadding(this, DividerItemDecoration.VERTICAL))

        val delegateAdapters = LinkedList<DelegateAdapter.Adapter<*>>()

        delegateAdapters.add(
            ZiZhiTitleAdapter(
                this,
                LinearLayoutHelper(),
                titleType
            )
        )
        delegateAdapters.add(
            RealNameInputAdapter(
                this,
                LinearLayoutHelper(),
                inputType
            )
        )
        delegateAdapters.add(
            SexSelectAdapter(
                this,
                LinearLayoutHelper(),
                sexType
            )
        )
        delegateAdapters.add(
            ChuZhenDoctorInputAdapter(
                this,
                LinearLayoutHelper(),
                inputType
            )
        )
        delegateAdapters.add(
            ChuZhenAreaSelectAdapter(
                this,
                LinearLayoutHelper(),
                inputType
            )
        )
        delegateAdapters.add(ChuZhenKeShiInputAdapter(this, LinearLayoutHelper(), inputType))
        delegateAdapters.add(ZiZhiRenZhengInputAdapter(this, LinearLayoutHelper(), inputType))
        delegateAdapters.add(ZiZhiRenZhengJianJieAdapter(this, LinearLayoutHelper(), jianJieType))
        delegateAdapters.add(ZiZhiRenZhengHeadPhotoAdapter(this, LinearLayoutHelper(), headPhotoType))
        delegateAdapters.add(
            IdInfoTitleAdapter(
                this,
                LinearLayoutHelper(),
                titleType
            )
        )
        delegateAdapters.add(IdPhotoAdapter(this, LinearLayoutHelper(), idType))
        delegateAdapters.add(ZiGePhotoAdapter(this, LinearLayoutHelper(), bianHaoType))
        delegateAdapters.add(ZhiChengAdapter(this, LinearLayoutHelper(), zhiChengType))
        // GridLayoutHelper(2) lays the zhiCheng picture slots out in two columns.
        delegateAdapters.add(ZhiChengPicAdapter(this, GridLayoutHelper(2), bianHaoType))
        delegateAdapters.add(ZhiChengButtonAdapter(this, LinearLayoutHelper(), buttonType))

        val delegateAdapter = DelegateAdapter(layoutManager)
        delegateAdapter.setAdapters(delegateAdapters)
        mRecyclerView.adapter = delegateAdapter
    }

    internal fun getZhiCheng() {
        showLoading()
        RequestManager.getZhiCheng(GetZhiChengCallback(this))
    }

    /**
     * Dismisses the loading indicator before the toast, which clears the indicator that
     * addBaseInfo shows at its start on every failed check.
     */
    private fun showMessage(msg: String) {
        dismissLoading()
        BuguToastUtils.showShort(msg)
    }

    /**
     * Checks run in form order, and the first failing check shows its message and returns. Only
     * when all of them pass is the JSON built and sent through RequestManager.putBaseInfo.
     */
    fun addBaseInfo() {
        showLoading()
        if (TextUtils.isEmpty(realName)) {
            showMessage("请填写真实姓名")
            return
        }
        if (TextUtils.isEmpty(chuZhenDoctor)) {
            showMessage("请填写出诊医院")
            return
        }

        // Rejects both an empty area and the unselected text "请选择".
        if (TextUtils.isEmpty(chuZhenArea?.text) || "请选择" == chuZhenArea?.text) {
            showMessage("请先选择出诊地区")
            return
        }

        if (TextUtils.isEmpty(chuZhenKeShi)) {
            showMessage("请填写出诊科室")
            return
        }

        if (TextUtils.isEmpty(shanChang)) {
            showMessage("请填写擅长/主治")
            return
        }

        if (TextUtils.isEmpty(jianJie)) {
            showMessage("请填写简介")
            return
        }

        if (TextUtils.isEmpty(headPicUrl)) {
            showMessage("请上传头像")
            return
        }

        if (TextUtils.isEmpty(idZPicUrl) || TextUtils.isEmpty(idFPicUrl)) {
            showMessage("请上传证件信息")
            return
        }

        if (TextUtils.isEmpty(ziGeBianHaoText)) {
            showMessage("请填写医师资格证证书编码")
            return
        }

        if (TextUtils.isEmpty(ziGeZhengPicUrl)) {
            showMessage("请上传执业医师资格证")
            return
        }

        // The title counts as chosen only when its text is non-empty and differs from "请选择职称".
        if (TextUtils.isEmpty(selectZhiCheng.text) || "请选择职称" == selectZhiCheng.text) {
            showMessage("请先选择医生职称")
            return
        }

        // Only slots 0 and 1 are required; slots 2–4 are optional.
        if (TextUtils.isEmpty(zhiChengPicUrl0) || TextUtils.isEmpty(zhiChengPicUrl1)) {
            showMessage("请上传医生职称扫描证件,最少两张哦")
            return
        }

        val jsonObject = JSONObject().apply {
            put("name", realName)
            put("sex", if (isSexFemale) 2 else 1)
            put("chuzhen_yiyuan", chuZhenDoctor)
            put("yiyuan_area", chuZhenArea?.text.toString())
            put("yiyuan_keshi", chuZhenKeShi)
            put("shanchang", shanChang)
            put("desc", jianJie)
            put("headimg", headPicUrl)
            put("idcardimgs", JSONArray().apply {
                put(idZPicUrl)
                put(idFPicUrl)
            })
            // Only non-empty slots are added, so the array holds 2 to 5 URLs. For example, with
            // slots 0, 1 and 3 filled the array is [url0, url1, url3].
            put("zhichengimg", JSONArray().apply {
                if (!TextUtils.isEmpty(zhiChengPicUrl0)) {
                    put(zhiChengPicUrl0)
                }
                if (!TextUtils.isEmpty(zhiChengPicUrl1)) {
                    put(zhiChengPicUrl1)
                }
                if (!TextUtils.isEmpty(zhiChengPicUrl2)) {
                    put(zhiChengPicUrl2)
                }
                if (!TextUtils.isEmpty(zhiChengPicUrl3)) {
                    put(zhiChengPicUrl3)
                }
                if (!TextUtils.isEmpty(zhiChengPicUrl4)) {
                    put(zhiChengPicUrl4)
                }
            })
            put("yishiimg", ziGeZhengPicUrl)
            put("zhichengid", selectZhiChengId.toString())
            // A null ziGeBianHaoText cannot reach this point, because the isEmpty check above
            // already rejected it.
            put("zhengshubianma", ziGeBianHaoText.toString())
        }
        LogUtils.e(jsonObject.toString())
        RequestManager.putBaseInfo(jsonObject.toString(), AddBaseInfoCallback(this))
    }

    /**
     * Lets selectPic run its follow-up only once storage permission is settled.
     */
    interface PermissionCallback {
        fun onPermissionComplete()
    }

    /**
     * When both storage permissions are already granted, this sets the read flag and runs the
     * callback at once. Otherwise it shows an explanation dialog. The RxPermissions request runs
     * from the negative button, whose result goes to ZiZhiRenZhengPermissionObserver, and the
     * positive button only closes the dialog.
     */
    private fun requestPermission(permissionCallback: PermissionCallback) {
        if (RxPermissions(this).isGranted(Manifest.permission.READ_EXTERNAL_STORAGE) &&
            RxPermissions(this).isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ) {
            isCanReadExternalStorage = true
            permissionCallback.onPermissionComplete()
        } else {
            AlertDialog.Builder(this).setMessage("存储相关权限仅用于当前的资料获取使用，请知晓！")
                .setNegativeButton("确定") { di, i ->
                    RxPermissions(this)
                        .request(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                        .subscribe(ZiZhiRenZhengPermissionObserver(this, permissionCallback))
                }
                .setPositiveButton("取消", null).show()
        }
    }

    /**
     * dealSelectPic checks this flag before opening the picker. It is set true here when both
     * permissions are already granted.
     */
    internal var isCanReadExternalStorage = false
    private var dealRequestPermission = false

    fun selectPic(code: Int) {
        requestPermission(object : PermissionCallback {
            override fun onPermissionComplete() {
                dealSelectPic(code)
            }
        })
    }

    /**
     * Assigned only on a RESULT_OK result, just before uploadImg reads it.
     */
    lateinit var mSelected: List<String>

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every RESULT_OK result starts an upload, whatever its requestCode. The slot is
        // identified through currentRequestCode instead.
        if (resultCode == Activity.RESULT_OK) {
            mSelected = Matisse.obtainPathResult(data)
            //上传图片
            uploadImg()
        }
    }

    /**
     * Uploads only the first selected path, which is all the picker can return with
     * maxSelectable(1).
     */
    private fun uploadImg() {
        showLoading()
        RequestManager.uploadImage(File(mSelected[0]), ZiZhiRenZhengUploadCallback(this))
    }

    /**
     * This refuses to open the picker until the read flag is set. It stores the slot code before
     * launching, so the code is still there when the result comes back.
     */
    fun dealSelectPic(code: Int) {
        if (!isCanReadExternalStorage) {
            BuguToastUtils.showShort("请开启读取手机存储权限后重试")
            return
        }
        currentRequestCode = code
        Matisse.from(this)
            .choose(MimeType.ofImage())
            .capture(false)
            .captureStrategy(
                CaptureStrategy(
                    true, "com.lanneto.doctor.fileprovider"
                )
            )
            .countable(true)
            .maxSelectable(1)
            .gridExpectedSize(
                resources.getDimensionPixelSize(R.dimen.grid_expected_size)
            )
            .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
            .thumbnailScale(0.85f)//缩放比列
            .imageEngine(GlideEngine())
            .showPreview(false)
            .forResult(code)
    }

    /**
     * Adds the status bar height both to the top bar's height and as its top padding, so the bar's
     * content sits below the status bar while its background extends under it.
     */
    private fun dealStatus() {
        findViewById<View>(R.id.topBar).layoutParams.height += StatusBarUtils.getHeight(this)
        findViewById<View>(R.id.topBar).setPadding(0, StatusBarUtils.getHeight(this), 0, 0)
        StatusBarUtils.setTextDark(this, true)
    }

    /**
     * Shows the three-level picker with the lists built by loadAreaData and writes the chosen text
     * into chuZhenArea.
     */
    fun showAreaSelect() {
        GetJsonDataUtil.show(
            this,
            options1Items,
            options2Items,
            options3Items
        ) { value ->
            try {
                // If the value contains "北京市", "上海市" or "天津市" anywhere, its first three characters
                // are dropped. For example, "上海市X" becomes "X".
                var tempText = if (value.contains("北京市") || value.contains("上海市") || value.contains(
                        "天津市"
                    )
                ) {
                    value.substring(3)
                } else {
                    value
                }
                chuZhenArea?.text = tempText
            } catch (e: Exception) {
                // If anything in the trimming throws, the unmodified value is shown instead.
                chuZhenArea?.text = value
            }
        }
    }

    /**
     * Reads province.json on a worker thread. It appends one city list and one district list per
     * province, keeping options2Items and options3Items index-aligned with options1Items.
     */
    private fun loadAreaData() {
        //解析数据
        Thread {
            val json = GetJsonDataUtil.getJson(
                this,
                "province.json"
            )
            options1Items = parseData(json)
            for (i in options1Items.indices) {
                val cityList = ArrayList<String>()
                val cityAreaList = ArrayList<ArrayList<String>>()
                val cityList1 = options1Items[i].cityList
                for (c in cityList1.indices) {
                    val areaList = cityList1[c].area
                    cityList.add(cityList1[c].name)
                    val city_AreaList = ArrayList<String>()
                    city_AreaList.addAll(areaList)
                    cityAreaList.add(city_AreaList)
                }
                options2Items.add(cityList)
                options3Items.add(cityAreaList)
            }
        }.start()
    }

    /**
     *
     * 解析json数据为Bean后返回
     *
     */
    fun parseData(result: String): ArrayList<JsonBean> {//Gson 解析
        // Parses each array element into a JsonBean with Gson. If any step throws, the exception
        // is printed and the list is returned with whatever was parsed before the failure,
        // possibly nothing.
        val list = ArrayList<JsonBean>()
        try {
            val data = JSONArray(result)
            val gson = Gson()
            for (i in 0 until data.length()) {
                val entity = gson.fromJson(data.optJSONObject(i).toString(), JsonBean::class.java)
                list.add(entity)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return list
    }
}
