/*
 * Sends every server request through one OkHttp client and a Retrofit service, and turns each
 * reply into a call on RequestManagerCallback. A public wrapper builds the JSON or multipart body
 * and the headers, enqueues a BuguService call, and on response reads the body's code field. Code
 * 200 goes to requestSuccess and 400 to toasts plus requestFailure. Code 401 forces a logout in
 * wrappers that call loginTokenIsEffective, and any other code produces nothing. Transport errors
 * and HTTP statuses outside 2xx reach requestFailure through onFailure, because the second
 * interceptor throws for them.
 */
package com.lanneto.doctor.network

import android.text.TextUtils

import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.lanneto.doctor.BaseActivity
import com.lanneto.doctor.bean.AlreadyAskAnswerBean
import com.lanneto.doctor.bean.ApplyOpenTuWenOrTellBean
import com.lanneto.doctor.bean.AskAnswerBean
import com.lanneto.doctor.bean.AuthBean
import com.lanneto.doctor.bean.BankListBean
import com.lanneto.doctor.bean.BaseInfoBean
import com.lanneto.doctor.bean.BindCardBean
import com.lanneto.doctor.bean.ChangePhoneBean
import com.lanneto.doctor.bean.ChangeServerSettingBean
import com.lanneto.doctor.bean.ChatHistoryBean
import com.lanneto.doctor.bean.CheckOldMobileBean
import com.lanneto.doctor.bean.CheckVersionBean
import com.lanneto.doctor.bean.ForgetPasswordBean
import com.lanneto.doctor.bean.LawBean
import com.lanneto.doctor.bean.LoginBean
import com.lanneto.doctor.bean.MyShouYiBean
import com.lanneto.doctor.bean.OrderDetailBean
import com.lanneto.doctor.bean.OrderListBean
import com.lanneto.doctor.bean.PublicVoiceMessageBean
import com.lanneto.doctor.bean.PutBaseInfoBean
import com.lanneto.doctor.bean.QuestionDetailBean
import com.lanneto.doctor.bean.RegisterBean
import com.lanneto.doctor.bean.ServerInfoBean
import com.lanneto.doctor.bean.ShouYiDetailBean
import com.lanneto.doctor.bean.SmsBean
import com.lanneto.doctor.bean.TiXianBean
import com.lanneto.doctor.bean.TiXianDetailBean
import com.lanneto.doctor.bean.TiXianFinalInfoBean
import com.lanneto.doctor.bean.TiXianInfoBean
import com.lanneto.doctor.bean.UpdateJianJieOrShanChangBean
import com.lanneto.doctor.bean.UpdatePasswordBean
import com.lanneto.doctor.bean.UploadBean
import com.lanneto.doctor.bean.VoiceListBean
import com.lanneto.doctor.bean.VoiceListNumberBean
import com.lanneto.doctor.bean.WorkNumBean
import com.lanneto.doctor.bean.WriteAnswerBean
import com.lanneto.doctor.bean.ZhiChengBean
import com.lanneto.doctor.utils.finishAllActivity
import com.lanneto.doctor.utils.BuguToastUtils

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Holds the single client, Retrofit instance and service for the whole process, built on first
 * access to the object. The persisted host flag is read only at that moment, so a flag written
 * later takes effect through switchUrl or in the next process. Wrappers read buguService each time
 * they run, so after a switch they use the new host.
 */
object RequestManager {
    /**
     * Content type of every JSON body built below. Because it names utf-8,
     * RequestBody.create(mediaType, String) encodes the caller's string as UTF-8 bytes before
     * sending.
     */
    private val mediaType = MediaType.parse("application/json; charset=utf-8")

    /**
     * Shared by both Retrofit instances that this object can build, so the interceptors and the
     * 60-second read and write limits apply to every host. The connect timeout stays at OkHttp's
     * default. Application interceptors run in the order they are added: the header step first,
     * then the reply check, which therefore sees the request with Accept already set.
     */
    private val okHttpClient = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val request = chain.request()
                        .newBuilder()
                        .addHeader("Accept", "application/json")
                        .build()
                // addHeader appends rather than replaces. A request that also carries an Accept
                // parameter from BuguService therefore sends two identical Accept lines. Requests
                // whose signature has no Accept parameter, such as login, writeAnswer or
                // questionDetail, still ask for JSON because of this step.
                chain.proceed(request)
            }.addInterceptor { chain ->
                //获取到返回json,对特殊情况进行特殊处理
                val response = chain.proceed(chain.request())
                // peekBody copies at most 1024 * 1024 = 1,048,576 bytes from the buffered source
                // without consuming it. The Gson converter later still reads the whole body, and
                // only this inspection copy can be cut short.
                val peekBody = response.peekBody(1024 * 1024)
                // Decodes the copy with the charset from the reply's Content-Type, or UTF-8 when
                // the reply names none.
                val responseStr = peekBody.string()
                // A body that is no JSON object (empty, an HTML error page, or cut off at the
                // limit above) reads as one without a code, so only the Gson converter judges it
                // and a failure reaches the caller's onFailure.
                val jsonObject = try { JSONObject(responseStr) } catch (e: JSONException) { JSONObject() }
                // optInt yields 0 for a missing or non-numeric code and coerces a numeric string,
                // so "502" matches as well as 502. Example: {"code":502,"msg":"m"} under status
                // 200 shows the dialog with "m" and the reply still goes on. A wrapper then sees
                // code 502, which is neither 400 nor 200, and makes no callback; logout alone
                // still calls requestSuccess.
                if (jsonObject.optInt("code") == 502 || jsonObject.optInt("code") == 501) {
                    // Logged at error level before the dialog step, whether or not an activity is
                    // present.
                    LogUtils.e("异地登录")
                    // Reads the static baseActivity on BaseActivity. When it is null no dialog
                    // appears. In both cases the reply continues down the chain unchanged, because
                    // this check never ends the request.
                    if (BaseActivity.baseActivity != null) {
                        // The dialog shows the server's "msg" field, empty if it is missing.
                        BaseActivity.baseActivity!!.showLogoutDialog(jsonObject.optString("msg"))
                    }
                }
                // Retrofit gives no body for an HTTP status outside 2xx, and every wrapper reads
                // the body, so such a reply reaches the caller's onFailure instead.
                if (!response.isSuccessful) {
                    // Closing frees the connection that the unread body would otherwise hold.
                    // code() and message(), read on the next line, come from the status line
                    // rather than the body, so they remain valid after the close.
                    response.close()
                    // The IOException leaves chain.proceed inside Retrofit's call, which routes it
                    // to the wrapper's onFailure. Example: status 404 with reason "Not Found"
                    // reaches requestFailure as "java.io.IOException: response bean is null , code
                    // is : 404, message : Not Found". Over HTTP/2 the reason phrase is empty, so
                    // the text ends right after "message : ".
                    throw IOException("response bean is null , code is : " + response.code() + ", message : " + response.message())
                }
                // Returns the reply as received. The peek above left its body unread for the
                // converter.
                response
            }.writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
    /**
     * The host is chosen once, when this object is first accessed, from the persisted "debugEnv"
     * flag. If the flag was never stored it reads as false, which selects the production host.
     * Later changes go only through switchUrl. The JVM system properties lanneto.server and
     * lanneto.server.dev, when set, point the two hosts at another server (the stand-in).
     */
    private var retrofit: Retrofit = Retrofit.Builder()
            .baseUrl(
                    if (SPUtils.getInstance().getBoolean("debugEnv", false))
                        System.getProperty("lanneto.server.dev", "https://dev-app.lanneto.com/")
                    else
                        System.getProperty("lanneto.server", "https://app.lanneto.com/")
            )
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient).build()
    /**
     * A var so that switchUrl can replace it together with retrofit. Every wrapper reads this
     * field at the moment it runs, so no stale copy is held anywhere in this object.
     */
    private var buguService = retrofit.create(BuguService::class.java)

    //切换url
    fun switchUrl(debug: Boolean) {
        // Written before the rebuild, so the next process, which picks its host in the retrofit
        // initializer, starts on the same host this call selects.
        SPUtils.getInstance().put("debugEnv", debug)
        // Repeats the initializer's host expression with the flag taken from the argument. The two
        // expressions must stay identical, or a switch and a restart could land on different
        // hosts. The same okHttpClient is reused, so the Accept header, the logout-dialog check
        // and the timeouts carry over.
        retrofit = Retrofit.Builder()
                .baseUrl(
                        if (debug)
                            System.getProperty("lanneto.server.dev", "https://dev-app.lanneto.com/")
                        else
                            System.getProperty("lanneto.server", "https://app.lanneto.com/")
                ).addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient).build()
        // Calls created from the previous service keep the previous host, including ones already
        // enqueued. Only calls made after this assignment use the new one.
        buguService = retrofit.create(BuguService::class.java)
    }

    /**
     * Returns false only for 401, after a toast and finishAllActivity. Every other code, 400 and
     * 200 included, returns true, and the caller goes on to its own checks. Wrappers call it from
     * Retrofit's onResponse, which on Android is delivered on the main thread, so the toast and
     * the finish happen there.
     */
    fun loginTokenIsEffective(code: Int): Boolean {
        //检测token是否失效
        if (code == 401) {
            // The only short toast in this file; the 400 handlers all use showLong.
            BuguToastUtils.showShort("登录信息失效，请重新登录")
            // Runs before returning false, so the screens close while the calling wrapper simply
            // skips both of its callbacks.
            finishAllActivity()
            return false
        }
        return true
    }

    /**
     * Retrofit implements this interface as a proxy: each method only builds a Call and sends
     * nothing until a wrapper enqueues it. Paths without a leading slash resolve under the base
     * URL, while page_info and save_enter, which start with one, resolve from the host root. With
     * a base ending in /v2/, api/flinfo lands under /v2/ but /api/page_info does not. The bases
     * chosen in this file have no path, so both kinds reach the same place.
     */
    interface BuguService {
        /**
         * Shares its path and body with sendSms. The two differ only in name, and neither sends a
         * token.
         */
        @POST("api/sendsms")
        fun getSms(@Body requestBody: RequestBody): Call<SmsBean>

        @POST("api/register")
        fun register(@Body requestBody: RequestBody): Call<RegisterBean>

        /**
         * Same path as updatePassword; only the declared bean type differs, which changes only how
         * Gson maps the same reply.
         */
        @POST("api/resetpassword")
        fun forgetPassword(@Body requestBody: RequestBody): Call<ForgetPasswordBean>

        /**
         * Sends no Authorization header, although its wrapper treats a 401 code as an expired
         * login.
         */
        @POST("api/user_send_sms")
        fun getSmsForLoginAfter(@Body requestBody: RequestBody): Call<SmsBean>

        /**
         * Only the JSON body goes out, with no Authorization header. The authorised wrappers later
         * read their token from the "token" preference.
         */
        @POST("api/token")
        fun login(@Body requestBody: RequestBody): Call<LoginBean>

        @Multipart
        @POST("api/uploadimg")
        fun uploadImg(@Header("Authorization") token: String, @Header("version") version: String, @Header("Accept") accept: String, @Part vararg file: MultipartBody.Part): Call<UploadBean>

        /**
         * Same shape as uploadImg but posted to the audio path. The content type of the part
         * itself is set by the wrapper.
         */
        @Multipart
        @POST("api/audio/upload")
        fun uploadVoice(@Header("Authorization") token: String, @Header("version") version: String, @Header("Accept") accept: String, @Part vararg file: MultipartBody.Part): Call<UploadBean>

        //获取法律法规
        @GET("api/flinfo")
        fun getLaw(): Call<LawBean>

        //根据filter获取页面内容
        @GET("/api/page_info")
        fun getHtmlText(@Query("filter") filter: String): Call<LawBean>

        //获取基本信息
        @GET("api/baseinfo")
        fun getBaseInfo(@Header("Authorization") token: String, @Header("Accept") accept: String): Call<BaseInfoBean>

        //获取提问与回答
        @GET("api/list")
        fun getAskAnswerList(@Header("Authorization") token: String, @Header("Accept") accept: String,
                             @Query("page") page: Int, @Query("pagesize") pageSize: Int, @Query("type") type: String): Call<AskAnswerBean>

        //获取已答与邀请人
        @GET("api/list")
        fun getAlreadyAskAnswerList(@Header("Authorization") token: String, @Header("Accept") accept: String,
                                    @Query("page") page: Int, @Query("pagesize") pageSize: Int, @Query("type") type: String): Call<AlreadyAskAnswerBean>

        //问答详情
        @GET("api/get_question_detail")
        fun questionDetail(@Header("Authorization") token: String, @Query("question_id") question_id: String): Call<QuestionDetailBean>

        //获取认证信息
        @GET("api/get_auth_info")
        fun getAuthInfo(@Header("Authorization") token: String, @Header("Accept") accept: String): Call<AuthBean>

        //提交基本信息
        @PUT("api/baseinfo")
        fun putBaseInfo(@Header("Authorization") token: String, @Header("Accept") accept: String, @Body requestBody: RequestBody): Call<PutBaseInfoBean>

        //注销
        @GET("api/logout")
        fun logout(@Header("Authorization") token: String): Call<Any>

        //发送验证码
        @POST("api/sendsms")
        fun sendSms(@Body requestBody: RequestBody): Call<SmsBean>

        //拒绝提问
        @POST("api/chat/orderRefuse")
        fun refuseChat(@Header("Authorization") token: String, @Header("Accept") accept: String, @Body requestBody: RequestBody): Call<SmsBean>

        //获取订单列表
        @GET("api/chat/orderList")
        fun getOrderList(@Header("Authorization") token: String, @Header("Accept") accept: String, @Query("page") page: Int, @Query("pagesize") pageSize: Int, @Query("order_status") orderStatus: String): Call<OrderListBean>

        //获取订单详情
        @GET("api/chat/orderDetail")
        fun getOrderDetail(@Header("Authorization") token: String, @Header("Accept") accept: String, @Query("order_id") order_id: String): Call<OrderDetailBean>

        //提交回答
        @POST("api/answer")
        fun writeAnswer(@Header("Authorization") token: String, @Body requestBody: RequestBody): Call<WriteAnswerBean>

        //修改简介或擅长
        @PUT("api/change_user_info")
        fun updateJianJieOrShanChang(@Header("Authorization") token: String, @Body requestBody: RequestBody): Call<UpdateJianJieOrShanChangBean>

        //修改手机号
        @POST("api/edit_mobile")
        fun changePhone(@Header("Authorization") token: String, @Body requestBody: RequestBody): Call<ChangePhoneBean>

        //更新密码
        @POST("api/resetpassword")
        fun updatePassword(@Body requestBody: RequestBody): Call<UpdatePasswordBean>

        //修改密码
        @POST("api/edit_pass")
        fun editPassword(@Body requestBody: RequestBody): Call<UpdatePasswordBean>

        //获取职称列表
        @GET("api/zhicheng")
        fun getZhiCheng(): Call<ZhiChengBean>

        //获取银行列表
        @GET("api/banks")
        fun getBankList(): Call<BankListBean>

        //绑定银行卡
        @POST("api/edit_bank")
        fun bindBankCard(@Header("Authorization") token: String, @Body requestBody: RequestBody, @Header("Accept") accept: String): Call<BindCardBean>

        //我的收益
        @GET("api/incomeStat")
        fun getShouYi(@Header("Authorization") token: String, @Header("Accept") accept: String): Call<MyShouYiBean>

        //接单
        @POST("api/chat/orderAgree")
        fun agreeChat(@Header("Authorization") token: String, @Header("Accept") accept: String, @Body requestBody: RequestBody): Call<MyShouYiBean>

        //修改服务内容
        @POST("api/edit_service")
        fun changeServerSetting(@Header("Authorization") token: String, @Body requestBody: RequestBody, @Header("Accept") accept: String): Call<ChangeServerSettingBean>

        //获取服务内容
        @GET("api/service_info")
        fun getServerInfo(@Header("Authorization") token: String, @Header("Accept") accept: String): Call<ServerInfoBean>

        //获取收益明细
        @GET("api/incomeDetail")
        fun getShouYiDetail(@Header("Authorization") token: String, @Header("Accept") accept: String,
                            @Query("page") page: Int, @Query("pagesize") pagesize: Int): Call<ShouYiDetailBean>

        //获取收益明细
        @GET("api/incomeDetail")
        fun getShouYiDetail(@Header("Authorization") token: String, @Header("Accept") accept: String,
                            @Query("month") month: String, @Query("page") page: Int, @Query("pagesize") pagesize: Int): Call<ShouYiDetailBean>

        //获取提现明细
        @GET("api/withdraw_list")
        fun getTiXianDetail(@Header("Authorization") token: String, @Header("Accept") accept: String,
                            @Query("page") page: Int, @Query("pagesize") pagesize: Int): Call<TiXianDetailBean>

        //获取聊天记录
        @GET("api/chat/getUserChat")
        fun getChatHistory(@Header("Authorization") token: String, @Header("Accept") accept: String,
                           @Query("order_id") orderId: String, @Query("page") page: Int, @Query("pagesize") pagesize: Int): Call<ChatHistoryBean>

        //获取银行提现信息
        @GET("api/withdraw_info")
        fun getTiXianInfo(@Header("Authorization") token: String, @Header("Accept") accept: String): Call<TiXianInfoBean>

        //问题统计
        @GET("api/get_work_num")
        fun getWorkNum(@Header("Authorization") token: String): Call<WorkNumBean>

        //获取实际提现信息
        @POST("api/pre_withdraw")
        fun getTiXianFinalInfo(@Header("Authorization") token: String, @Body requestBody: RequestBody, @Header("Accept") accept: String): Call<TiXianFinalInfoBean>

        //更新问题
        @POST("api/question_update")
        fun updateQuestion(@Header("Authorization") token: String, @Body requestBody: RequestBody, @Header("Accept") accept: String): Call<TiXianFinalInfoBean>

        //提现
        @POST("api/withdraw")
        fun doTiXian(@Header("Authorization") token: String, @Body requestBody: RequestBody, @Header("Accept") accept: String): Call<TiXianBean>

        //开通图文咨询或者电话咨询
        @POST("api/apply_anser")
        fun applyOpenTuWenOrTell(@Header("Authorization") token: String, @Body requestBody: RequestBody, @Header("Accept") accept: String): Call<ApplyOpenTuWenOrTellBean>

        //获取语音列表
        @GET("api/audio/list")
        fun getVoiceList(@Header("Authorization") token: String, @Header("Accept") accept: String,
                         @Query("page") page: String, @Query("pagesize") pageSize: String, @Query("status") status: String): Call<VoiceListBean>

        //获取语音列表 根据状态
        @GET("api/audio/list")
        fun getVoiceList(@Header("Authorization") token: String, @Header("Accept") accept: String,
                         @Query("page") page: String, @Query("pagesize") pageSize: String, @Query("status") status: String, @Query("tran_status") tran_status: String): Call<VoiceListBean>

        //获取语音显示的数量
        @GET("api/audio/stat")
        fun getVoiceListNumber(@Header("Authorization") token: String, @Header("Accept") accept: String): Call<VoiceListNumberBean>

        //确定发布语音咨询
        @POST("api/audio/add")
        fun publicVoiceMessage(@Header("Authorization") token: String, @Header("version") version: String, @Header("Accept") accept: String, @Body requestBody: RequestBody): Call<PublicVoiceMessageBean>

        //删除语音咨询
        @POST("api/audio/del")
        fun deleteVoiceMessage(@Header("Authorization") token: String, @Header("version") version: String, @Header("Accept") accept: String, @Body requestBody: RequestBody): Call<PublicVoiceMessageBean>

        //编辑语音咨询
        @POST("api/audio/edit")
        fun editVoiceMessage(@Header("Authorization") token: String, @Header("version") version: String, @Header("Accept") accept: String, @Body requestBody: RequestBody): Call<PublicVoiceMessageBean>

        //录入通话时间
        @POST("/api/save_enter")
        fun saveEnter(@Header("Authorization") token: String, @Header("Accept") accept: String, @Header("version") version: String, @Body requestBody: RequestBody): Call<VoiceListBean>

        //修改手机号确认旧手机号是否是当前手机号
        @POST("api/check_old_mobile")
        fun checkOldMobile(@Header("Authorization") token: String, @Header("Accept") accept: String, @Body requestBody: RequestBody): Call<CheckOldMobileBean>

        //检测升级
        @POST("api/check_version")
        fun checkVersion(@Header("Accept") accept: String, @Body requestBody: RequestBody): Call<CheckVersionBean>
    }

    /**
     * Posts the JSON string unchanged. Body code 400 shows every non-empty error message as a long
     * toast and passes the messages to requestFailure. Code 200 calls requestSuccess. Any other
     * code, 401 included, produces no callback and no toast. Transport failures reach requestFailure.
     */
    fun getSms(requestBodyStr: String, requestManagerCallback: RequestManagerCallback<SmsBean>) {
        // Neither the stored token nor any Authorization header is used here. The caller's text
        // becomes the body byte for byte in UTF-8.
        buguService.getSms(RequestBody.create(mediaType, requestBodyStr)).enqueue(object : Callback<SmsBean> {
            override fun onFailure(call: Call<SmsBean>?, t: Throwable?) {
                // Every wrapper reports failures this way. The string is the exception's class
                // name and message, so a read that passes the 60-second limit and an HTTP error
                // turned into an IOException by the interceptor both arrive as plain text.
                // Kotlin's nullable toString gives "null" if t is null.
                requestManagerCallback.requestFailure(t.toString())
            }

            override fun onResponse(call: Call<SmsBean>?, response: Response<SmsBean>?) {
                // The interceptor sends a reply outside HTTP 2xx to onFailure, so body() is set
                // here. The server reports every outcome through the code field under a 2xx
                // status.
                val smsBean = response!!.body()
                // Two separate checks rather than else-if. One code can match at most one of them,
                // so exactly one callback or none follows.
                if (smsBean.code == 400) {
                    val errors = smsBean.errors
                    // Worked case for every 400 handler in this file: the messages "A", "" and "B"
                    // produce two long toasts, "A" and then "B", followed by requestFailure with
                    // "A\n\nB". The join below keeps the empty entry, while the toast loop skips
                    // it.
                    for (error in errors) {
                        val message = error.message
                        if (!TextUtils.isEmpty(message)) {
                            BuguToastUtils.showLong(message)
                        }
                    }
                    // joinToString separates the messages with \n and applies no filter, unlike
                    // the TextUtils check in the toast loop.
                    requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                }
                if (smsBean.code == 200) {
                    // response.body() returns the same bean already held in smsBean, so the caller
                    // receives the parsed object itself.
                    requestManagerCallback.requestSuccess(response.body())
                }
            }
        })
    }

    /**
     * Posts to api/user_send_sms without an Authorization header, yet runs the reply through
     * loginTokenIsEffective. A 401 code therefore logs out, while 400 and 200 follow the getSms
     * pattern.
     */
    fun getSmsForLoginAfter(requestBodyStr: String, requestManagerCallback: RequestManagerCallback<SmsBean>) {
        buguService.getSmsForLoginAfter(RequestBody.create(mediaType, requestBodyStr)).enqueue(object : Callback<SmsBean> {
            override fun onFailure(call: Call<SmsBean>?, t: Throwable?) {
                requestManagerCallback.requestFailure(t.toString())
            }

            override fun onResponse(call: Call<SmsBean>?, response: Response<SmsBean>?) {
                val smsBean = response!!.body()
                // Checked first: on 401 the whole inner block is skipped, so the caller gets
                // neither callback.
                if (loginTokenIsEffective(smsBean.code)) {
                    if (smsBean.code == 400) {
                        val errors = smsBean.errors
                        for (error in errors) {
                            val message = error.message
                            if (!TextUtils.isEmpty(message)) {
                                BuguToastUtils.showLong(message)
                            }
                        }
                        requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                    }
                    if (smsBean.code == 200) {
                        requestManagerCallback.requestSuccess(response.body())
                    }
                }
            }
        })
    }

    /**
     * No token is sent and no 401 check runs. A 400 shows the server's messages, a 200 hands over
     * LoginBean, and any other code is silent.
     */
    fun login(requestBodyStr: String, requestManagerCallback: RequestManagerCallback<LoginBean>) {
        buguService.login(RequestBody.create(mediaType, requestBodyStr)).enqueue(object : Callback<LoginBean> {
            override fun onFailure(call: Call<LoginBean>?, t: Throwable?) {
                requestManagerCallback.requestFailure(t.toString())
            }

            override fun onResponse(call: Call<LoginBean>?, response: Response<LoginBean>?) {
                val loginBean = response!!.body()
                if (loginBean.code == 400) {
                    val errors = loginBean.errors
                    for (error in errors) {
                        val message = error.message
                        if (!TextUtils.isEmpty(message)) {
                            BuguToastUtils.showLong(message)
                        }
                    }
                    requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                }
                if (loginBean.code == 200) {
                    // The caller receives the whole LoginBean. This wrapper stores nothing itself.
                    requestManagerCallback.requestSuccess(response.body())
                }
            }
        })
    }

    /**
     * A plain GET with no parameters and no token. It shares LawBean with getHtmlText, so both
     * replies parse into the same shape.
     */
    fun getLaw(requestManagerCallback: RequestManagerCallback<LawBean>) {
        buguService.getLaw().enqueue(object : Callback<LawBean> {
            override fun onFailure(call: Call<LawBean>?, t: Throwable?) {
                requestManagerCallback.requestFailure(t.toString())
            }

            override fun onResponse(call: Call<LawBean>?, response: Response<LawBean>?) {
                // Gson fills only the fields present in the reply. A body without code leaves the
                // field at its default, which matches neither check below and yields no callback.
                val lawBean = response!!.body()
                if (lawBean.code == 400) {
                    val errors = lawBean.errors
                    for (error in errors) {
                        val message = error.message
                        if (!TextUtils.isEmpty(message)) {
                            BuguToastUtils.showLong(message)
                        }
                    }
                    requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                }
                if (lawBean.code == 200) {
                    requestManagerCallback.requestSuccess(response.body())
                }
            }
        })
    }

    /**
     * queryStr becomes the filter query value, URL-encoded by Retrofit. The path starts with a
     * slash and so resolves from the host root, as noted on BuguService.
     */
    fun getHtmlText(queryStr: String, requestManagerCallback: RequestManagerCallback<LawBean>) {
        buguService.getHtmlText(queryStr).enqueue(object : Callback<LawBean> {
            override fun onFailure(call: Call<LawBean>?, t: Throwable?) {
                requestManagerCallback.requestFailure(t.toString())
            }

            override fun onResponse(call: Call<LawBean>?, response: Response<LawBean>?) {
                val lawBean = response!!.body()
                if (lawBean.code == 400) {
                    val errors = lawBean.errors
                    for (error in errors) {
                        val message = error.message
                        if (!TextUtils.isEmpty(message)) {
                            BuguToastUtils.showLong(message)
                        }
                    }
                    requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                }
                if (lawBean.code == 200) {
                    requestManagerCallback.requestSuccess(response.body())
                }
            }
        })
    }

    /**
     * Unlike most authorised wrappers, this one takes the token from the caller instead of the
     * "token" preference, so any token string can be used regardless of what is stored.
     */
    fun getBaseInfo(token: String, requestManagerCallback: RequestManagerCallback<BaseInfoBean>) {
        buguService.getBaseInfo(" Bearer " + token, "application/json").enqueue(object : Callback<BaseInfoBean> {
            override fun onFailure(call: Call<BaseInfoBean>?, t: Throwable?) {
                requestManagerCallback.requestFailure(t.toString())
            }

            override fun onResponse(call: Call<BaseInfoBean>?, response: Response<BaseInfoBean>?) {
                val baseInfoBean = response!!.body()
                // A 401 code stops here after loginTokenIsEffective's toast and finishAllActivity,
                // and the caller's callbacks are not reached.
                if (loginTokenIsEffective(baseInfoBean.code)) {
                    if (baseInfoBean.code == 400) {
                        val errors = baseInfoBean.errors
                        for (error in errors) {
                            val message = error.message
                            if (!TextUtils.isEmpty(message)) {
                                BuguToastUtils.showLong(message)
                            }
                        }
                        requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                    }
                    if (baseInfoBean.code == 200) {
                        requestManagerCallback.requestSuccess(response.body())
                    }
                }
            }
        })
    }

    /**
     * Same flow as getBaseInfo: a token supplied by the caller, an explicit Accept header, and 401
     * handled by loginTokenIsEffective before the 400 and 200 branches.
     */
    fun getAuthInfo(token: String, requestManagerCallback: RequestManagerCallback<AuthBean>) {
        buguService.getAuthInfo(" Bearer " + token, "application/json").enqueue(object : Callback<AuthBean> {
            override fun onFailure(call: Call<AuthBean>?, t: Throwable?) {
                requestManagerCallback.requestFailure(t.toString())
            }

            override fun onResponse(call: Call<AuthBean>?, response: Response<AuthBean>?) {
                val authBean = response!!.body()
                if (loginTokenIsEffective(authBean.code)) {
                    if (authBean.code == 400) {
                        val errors = authBean.errors
                        for (error in errors) {
                            val message = error.message
                            if (!TextUtils.isEmpty(message)) {
                                BuguToastUtils.showLong(message)
                            }
                        }
                        requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                    }
                    if (authBean.code == 200) {
                        requestManagerCallback.requestSuccess(response.body())
                    }
                }
            }
        })
    }

    /**
     * Sends no Accept parameter, but the first interceptor still adds one, so the request asks for
     * JSON like the others.
     */
    fun questionDetail(question_id: String, requestManagerCallback: RequestManagerCallback<QuestionDetailBean>) {
        // Read at call time, so a token saved after login is picked up without rebuilding the
        // client or the service.
        val token = SPUtils.getInstance().getString("token")
        // question_id is passed as the query value of the same name, encoded by Retrofit.
        buguService.questionDetail(" Bearer " + token, question_id).enqueue(object : Callback<QuestionDetailBean> {
            override fun onFailure(call: Call<QuestionDetailBean>?, t: Throwable?) {
                requestManagerCallback.requestFailure(t.toString())
            }

            override fun onResponse(call: Call<QuestionDetailBean>?, response: Response<QuestionDetailBean>?) {
                val questionDetailBean = response!!.body()
                if (loginTokenIsEffective(questionDetailBean.code)) {
                    if (questionDetailBean.code == 400) {
                        val errors = questionDetailBean.errors
                        for (error in errors) {
                            val message = error.message
                            if (!TextUtils.isEmpty(message)) {
                                BuguToastUtils.showLong(message)
                            }
                        }
                        requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                    }
                    if (questionDetailBean.code == 200) {
                        requestManagerCallback.requestSuccess(response.body())
                    }
                }
            }
        })
    }

    /**
     * Uses HTTP PUT on api/baseinfo, the same path that getBaseInfo reads with GET. The JSON text
     * is sent exactly as given.
     */
    fun putBaseInfo(putJson: String, requestManagerCallback: RequestManagerCallback<PutBaseInfoBean>) {
        val token = SPUtils.getInstance().getString("token")
        buguService.putBaseInfo(" Bearer " + token, "application/json", RequestBody.create(mediaType, putJson)).enqueue(object : Callback<PutBaseInfoBean> {
            override fun onFailure(call: Call<PutBaseInfoBean>?, t: Throwable?) {
                requestManagerCallback.requestFailure(t.toString())
            }

            override fun onResponse(call: Call<PutBaseInfoBean>?, response: Response<PutBaseInfoBean>?) {
                val putBaseInfoBean = response!!.body()
                if (loginTokenIsEffective(putBaseInfoBean.code)) {
                    if (putBaseInfoBean.code == 400) {
                        val errors = putBaseInfoBean.errors
                        for (error in errors) {
                            val message = error.message
                            if (!TextUtils.isEmpty(message)) {
                                BuguToastUtils.showLong(message)
                            }
                        }
                        requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                    }
                    if (putBaseInfoBean.code == 200) {
                        requestManagerCallback.requestSuccess(response.body())
                    }
                }
            }
        })
    }

    /**
     * The token comes from the caller. page, pageSize and type become the page, pagesize and type
     * query values, with type sent as given. The path and query shape match
     * getAlReadyAskAnswerList; only the bean that Gson fills differs.
     */
    fun getAskAnswerList(token: String, page: Int, pageSize: Int, type: String, requestManagerCallback: RequestManagerCallback<AskAnswerBean>) {
        buguService.getAskAnswerList(" Bearer " + token, "application/json", page, pageSize, type).enqueue(object : Callback<AskAnswerBean> {
            override fun onFailure(call: Call<AskAnswerBean>?, t: Throwable?) {
                requestManagerCallback.requestFailure(t.toString())
            }

            override fun onResponse(call: Call<AskAnswerBean>?, response: Response<AskAnswerBean>?) {
                val askAnswerBean = response!!.body()
                if (loginTokenIsEffective(askAnswerBean.code)) {
                    if (askAnswerBean.code == 400) {
                        val errors = askAnswerBean.errors
                        for (error in errors) {
                            val message = error.message
                            if (!TextUtils.isEmpty(message)) {
                                BuguToastUtils.showLong(message)
                            }
                        }
                        requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                    }
                    if (askAnswerBean.code == 200) {
                        requestManagerCallback.requestSuccess(response.body())
                    }
                }
            }
        })
    }

    /**
     * Sends the same request as getAskAnswerList but parses the reply into AlreadyAskAnswerBean.
     * The token again comes from the caller rather than the preference.
     */
    fun getAlReadyAskAnswerList(token: String, page: Int, pageSize: Int, type: String, requestManagerCallback: RequestManagerCallback<AlreadyAskAnswerBean>) {
        buguService.getAlreadyAskAnswerList(" Bearer " + token, "application/json", page, pageSize, type).enqueue(object : Callback<AlreadyAskAnswerBean> {
            override fun onFailure(call: Call<AlreadyAskAnswerBean>?, t: Throwable?) {
                requestManagerCallback.requestFailure(t.toString())
            }

            override fun onResponse(call: Call<AlreadyAskAnswerBean>?, response: Response<AlreadyAskAnswerBean>?) {
                val askAnswerBean = response!!.body()
                if (loginTokenIsEffective(askAnswerBean.code)) {
                    if (askAnswerBean.code == 400) {
                        val errors = askAnswerBean.errors
                        for (error in errors) {
                            val message = error.message
                            if (!TextUtils.isEmpty(message)) {
                                BuguToastUtils.showLong(message)
                            }
                        }
                        requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                    }
                    if (askAnswerBean.code == 200) {
                        requestManagerCallback.requestSuccess(response.body())
                    }
                }
            }
        })
    }

    /**
     * Same path and handling as getSms, including no token and no 401 check; only the parameter
     * name differs.
     */
    fun sendSms(phoneJson: String, requestManagerCallback: RequestManagerCallback<SmsBean>) {
        buguService.sendSms(RequestBody.create(mediaType, phoneJson)).enqueue(object : Callback<SmsBean> {
            override fun onFailure(call: Call<SmsBean>?, t: Throwable?) {
                requestManagerCallback.requestFailure(t.toString())
            }

            override fun onResponse(call: Call<SmsBean>?, response: Response<SmsBean>?) {
                val smsBean = response!!.body()
                if (smsBean.code == 400) {
                    val errors = smsBean.errors
                    for (error in errors) {
                        val message = error.message
                        if (!TextUtils.isEmpty(message)) {
                            BuguToastUtils.showLong(message)
                        }
                    }
                    requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                }
                if (smsBean.code == 200) {
                    requestManagerCallback.requestSuccess(response.body())
                }
            }
        })
    }

    /**
     * Reads the stored token but does not call loginTokenIsEffective, so a 401 code yields neither
     * a logout nor a callback. The 400 and 200 codes behave as in getSms.
     */
    fun refuseChat(refuseJson: String, requestManagerCallback: RequestManagerCallback<SmsBean>) {
        val token = SPUtils.getInstance().getString("token")
        buguService.refuseChat(" Bearer " + token, "application/json", RequestBody.create(mediaType, refuseJson)).enqueue(object : Callback<SmsBean> {
            override fun onFailure(call: Call<SmsBean>?, t: Throwable?) {
                requestManagerCallback.requestFailure(t.toString())
            }

            override fun onResponse(call: Call<SmsBean>?, response: Response<SmsBean>?) {
                val smsBean = response!!.body()
                if (smsBean.code == 400) {
                    val errors = smsBean.errors
                    for (error in errors) {
                        val message = error.message
                        if (!TextUtils.isEmpty(message)) {
                            BuguToastUtils.showLong(message)
                        }
                    }
                    requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                }
                if (smsBean.code == 200) {
                    requestManagerCallback.requestSuccess(response.body())
                }
            }
        })
    }

    /**
     * No token is attached and 401 is not checked. Only 400 (toasts and requestFailure) and 200
     * (requestSuccess) have any effect.
     */
    fun register(phoneJson: String, requestManagerCallback: RequestManagerCallback<RegisterBean>) {
        // Posted to api/register with only the JSON content type and the interceptor's Accept
        // header; no Authorization header is sent.
        buguService.register(RequestBody.create(mediaType, phoneJson)).enqueue(object : Callback<RegisterBean> {
            override fun onFailure(call: Call<RegisterBean>?, t: Throwable?) {
                requestManagerCallback.requestFailure(t.toString())
            }

            override fun onResponse(call: Call<RegisterBean>?, response: Response<RegisterBean>?) {
                val registerBean = response!!.body()
                if (registerBean.code == 400) {
                    val errors = registerBean.errors
                    for (error in errors) {
                        val message = error.message
                        if (!TextUtils.isEmpty(message)) {
                            BuguToastUtils.showLong(message)
                        }
                    }
                    requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                }
                if (registerBean.code == 200) {
                    requestManagerCallback.requestSuccess(response.body())
                }
            }
        })
    }

    /**
     * Builds one multipart part named "file" whose filename is the file's own name. It then posts
     * the part with the stored token, the fixed version header value shown and an explicit Accept
     * header.
     */
    fun uploadImage(file: File, requestManagerCallback: RequestManagerCallback<UploadBean>) {
        val token = SPUtils.getInstance().getString("token")
        // The part is labelled image/jpeg whatever the file's extension. RequestBody.create with a
        // File reads the file when the request is written, so the file must still exist when the
        // call runs; otherwise the resulting IOException reaches requestFailure.
        val requestBody = RequestBody.create(MediaType.parse("image/jpeg"), file)
        // createFormData writes the Content-Disposition line with the form field "file" and the
        // given filename, which is the only name the server sees for the upload.
        val body = MultipartBody.Part.createFormData("file", file.name, requestBody)
        buguService.uploadImg(" Bearer " + token, "0.01", "application/json", body).enqueue(object : Callback<UploadBean> {
            override fun onFailure(call: Call<UploadBean>?, t: Throwable?) {
                requestManagerCallback.requestFailure(t.toString())
            }

            override fun onResponse(call: Call<UploadBean>?, response: Response<UploadBean>?) {
                val uploadBean = response!!.body()
                if (loginTokenIsEffective(uploadBean.code)) {
                    if (uploadBean.code == 400) {
                        val errors = uploadBean.errors
                        for (error in errors) {
                            val message = error.message
                            if (!TextUtils.isEmpty(message)) {
                                BuguToastUtils.showLong(message)
                            }
                        }
                        requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                    }
                    if (uploadBean.code == 200) {
                        requestManagerCallback.requestSuccess(response.body())
                    }
                }
            }
        })
    }

    /**
     * Same flow as uploadImage, posted to the audio upload path with the same token, version and
     * Accept headers.
     */
    fun uploadVoice(file: File, requestManagerCallback: RequestManagerCallback<UploadBean>) {
        val token = SPUtils.getInstance().getString("token")
        // Here the part itself is labelled multipart/form-data rather than an audio type. The
        // outer body is multipart in both upload wrappers.
        val requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file)
        val body = MultipartBody.Part.createFormData("file", file.name, requestBody)
        buguService.uploadVoice(" Bearer " + token, "0.01", "application/json", body).enqueue(object : Callback<UploadBean> {
            override fun onFailure(call: Call<UploadBean>?, t: Throwable?) {
                requestManagerCallback.requestFailure(t.toString())
            }

            override fun onResponse(call: Call<UploadBean>?, response: Response<UploadBean>?) {
                val uploadBean = response!!.body()
                if (loginTokenIsEffective(uploadBean.code)) {
                    if (uploadBean.code == 400) {
                        val errors = uploadBean.errors
                        for (error in errors) {
                            val message = error.message
                            if (!TextUtils.isEmpty(message)) {
                                BuguToastUtils.showLong(message)
                            }
                        }
                        requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                    }
                    if (uploadBean.code == 200) {
                        requestManagerCallback.requestSuccess(response.body())
                    }
                }
            }
        })
    }

    /**
     * Posts the JSON with the stored token but without an Accept parameter; the interceptor
     * supplies that header.
     */
    fun writeAnswer(body: String, requestManagerCallback: RequestManagerCallback<WriteAnswerBean>) {
        val token = SPUtils.getInstance().getString("token")
        buguService.writeAnswer(" Bearer " + token, RequestBody.create(mediaType, body)).enqueue(object : Callback<WriteAnswerBean> {
            override fun onFailure(call: Call<WriteAnswerBean>?, t: Throwable?) {
                requestManagerCallback.requestFailure(t.toString())
            }

            override fun onResponse(call: Call<WriteAnswerBean>?, response: Response<WriteAnswerBean>?) {
                val writeAnswerBean = response!!.body()
                if (loginTokenIsEffective(writeAnswerBean.code)) {
                    if (writeAnswerBean.code == 400) {
                        val errors = writeAnswerBean.errors
                        for (error in errors) {
                            val message = error.message
                            if (!TextUtils.isEmpty(message)) {
                                BuguToastUtils.showLong(message)
                            }
                        }
                        requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                    }
                    if (writeAnswerBean.code == 200) {
                        requestManagerCallback.requestSuccess(response.body())
                    }
                }
            }
        })
    }

    /**
     * Takes the token from the preference. page, pageSize and orderStatus become the page,
     * pagesize and order_status queries, in that order.
     */
    fun getOrderList(page: Int, pageSize: Int, orderStatus: String, requestManagerCallback: RequestManagerCallback<OrderListBean>) {
        val token = SPUtils.getInstance().getString("token")
        buguService.getOrderList(" Bearer " + token, "application/json", page, pageSize, orderStatus).enqueue(object : Callback<OrderListBean> {
            override fun onFailure(call: Call<OrderListBean>?, t: Throwable?) {
                requestManagerCallback.requestFailure(t.toString())
            }

            override fun onResponse(call: Call<OrderListBean>?, response: Response<OrderListBean>?) {
                val orderListBean = response!!.body()
                if (loginTokenIsEffective(orderListBean.code)) {
                    if (orderListBean.code == 400) {
                        val errors = orderListBean.errors
                        for (error in errors) {
                            val message = error.message
                            if (!TextUtils.isEmpty(message)) {
                                BuguToastUtils.showLong(message)
                            }
                        }
                        requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                    }
                    if (orderListBean.code == 200) {
                        requestManagerCallback.requestSuccess(response.body())
                    }
                }
            }
        })
    }

    /**
     * orderId is sent as the "order_id" query value. Handling matches the other authorised calls:
     * 401 logs out, 400 toasts and calls requestFailure, 200 calls requestSuccess.
     */
    fun getOrderDetail(orderId: String, requestManagerCallback: RequestManagerCallback<OrderDetailBean>) {
        val token = SPUtils.getInstance().getString("token")
        // Unlike getChatHistory, which also takes an order id, this sends only order_id and no
        // paging values.
        buguService.getOrderDetail(" Bearer " + token, "application/json", orderId).enqueue(object : Callback<OrderDetailBean> {
            override fun onFailure(call: Call<OrderDetailBean>?, t: Throwable?) {
                requestManagerCallback.requestFailure(t.toString())
            }

            override fun onResponse(call: Call<OrderDetailBean>?, response: Response<OrderDetailBean>?) {
                val orderDetailBean = response!!.body()
                if (loginTokenIsEffective(orderDetailBean.code)) {
                    if (orderDetailBean.code == 400) {
                        val errors = orderDetailBean.errors
                        for (error in errors) {
                            val message = error.message
                            if (!TextUtils.isEmpty(message)) {
                                BuguToastUtils.showLong(message)
                            }
                        }
                        requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                    }
                    if (orderDetailBean.code == 200) {
                        requestManagerCallback.requestSuccess(response.body())
                    }
                }
            }
        })
    }

    /**
     * Sends the JSON with PUT to api/change_user_info, carrying the stored token and no Accept
     * parameter.
     */
    fun updateJianJieOrShanChang(json: String, requestManagerCallback: RequestManagerCallback<UpdateJianJieOrShanChangBean>) {
        val token = SPUtils.getInstance().getString("token")
        buguService.updateJianJieOrShanChang(" Bearer " + token, RequestBody.create(mediaType, json)).enqueue(object : Callback<UpdateJianJieOrShanChangBean> {
            override fun onFailure(call: Call<UpdateJianJieOrShanChangBean>?, t: Throwable?) {
                requestManagerCallback.requestFailure(t.toString())
            }

            override fun onResponse(call: Call<UpdateJianJieOrShanChangBean>?, response: Response<UpdateJianJieOrShanChangBean>?) {
                val updateJianJieOrShanChangBean = response!!.body()
                if (loginTokenIsEffective(updateJianJieOrShanChangBean.code)) {
                    if (updateJianJieOrShanChangBean.code == 400) {
                        val errors = updateJianJieOrShanChangBean.errors
                        for (error in errors) {
                            val message = error.message
                            if (!TextUtils.isEmpty(message)) {
                                BuguToastUtils.showLong(message)
                            }
                        }
                        requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                    }
                    if (updateJianJieOrShanChangBean.code == 200) {
                        requestManagerCallback.requestSuccess(response.body())
                    }
                }
            }
        })
    }

    /**
     * Posts to api/edit_mobile with the stored token. checkOldMobile is a separate call, and
     * nothing in this object makes one wait for the other.
     */
    fun changePhone(json: String, requestManagerCallback: RequestManagerCallback<ChangePhoneBean>) {
        val token = SPUtils.getInstance().getString("token")
        buguService.changePhone(" Bearer " + token, RequestBody.create(mediaType, json)).enqueue(object : Callback<ChangePhoneBean> {
            override fun onFailure(call: Call<ChangePhoneBean>?, t: Throwable?) {
                requestManagerCallback.requestFailure(t.toString())
            }

            override fun onResponse(call: Call<ChangePhoneBean>?, response: Response<ChangePhoneBean>?) {
                val changePhoneBean = response!!.body()
                if (loginTokenIsEffective(changePhoneBean.code)) {
                    if (changePhoneBean.code == 400) {
                        val errors = changePhoneBean.errors
                        for (error in errors) {
                            val message = error.message
                            if (!TextUtils.isEmpty(message)) {
                                BuguToastUtils.showLong(message)
                            }
                        }
                        requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                    }
                    if (changePhoneBean.code == 200) {
                        requestManagerCallback.requestSuccess(response.body())
                    }
                }
            }
        })
    }

    /**
     * The body code is never inspected here. requestSuccess fires for every 2xx response with its
     * body (any other status reaches requestFailure through the interceptor), and
     * loginTokenIsEffective is not called. This method does not clear the stored token.
     */
    fun logout(requestManagerCallback: RequestManagerCallback<Any>) {
        val token = SPUtils.getInstance().getString("token")
        buguService.logout(" Bearer " + token).enqueue(object : Callback<Any> {
            override fun onFailure(call: Call<Any>?, t: Throwable?) {
                requestManagerCallback.requestFailure(t.toString())
            }

            override fun onResponse(call: Call<Any>?, response: Response<Any>?) {
                // The body can be any JSON shape, because Call<Any> lets Gson map an object to a
                // map, an array to a list and a number to a Double.
                requestManagerCallback.requestSuccess(response!!.body())
            }
        })
    }

    /**
     * Posts to api/resetpassword, the same path as forgetPassword, with no Authorization header
     * and no 401 check. The two wrappers differ only in the bean type.
     */
    fun updatePassword(json: String, requestManagerCallback: RequestManagerCallback<UpdatePasswordBean>) {
        buguService.updatePassword(RequestBody.create(mediaType, json)).enqueue(object : Callback<UpdatePasswordBean> {
            override fun onFailure(call: Call<UpdatePasswordBean>?, t: Throwable?) {
                requestManagerCallback.requestFailure(t.toString())
            }

            override fun onResponse(call: Call<UpdatePasswordBean>?, response: Response<UpdatePasswordBean>?) {
                val updatePasswordBean = response!!.body()
                if (updatePasswordBean.code == 400) {
                    val errors = updatePasswordBean.errors
                    for (error in errors) {
                        val message = error.message
                        if (!TextUtils.isEmpty(message)) {
                            BuguToastUtils.showLong(message)
                        }
                    }
                    requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                }
                if (updatePasswordBean.code == 200) {
                    requestManagerCallback.requestSuccess(response.body())
                }
            }
        })
    }

    /**
     * Posts to api/edit_pass without any Authorization header or 401 check, and parses into the
     * same bean type as updatePassword.
     */
    fun editPassword(json: String, requestManagerCallback: RequestManagerCallback<UpdatePasswordBean>) {
        buguService.editPassword(RequestBody.create(mediaType, json)).enqueue(object : Callback<UpdatePasswordBean> {
            override fun onFailure(call: Call<UpdatePasswordBean>?, t: Throwable?) {
                requestManagerCallback.requestFailure(t.toString())
            }

            override fun onResponse(call: Call<UpdatePasswordBean>?, response: Response<UpdatePasswordBean>?) {
                val updatePasswordBean = response!!.body()
                if (updatePasswordBean.code == 400) {
                    val errors = updatePasswordBean.errors
                    for (error in errors) {
                        val message = error.message
                        if (!TextUtils.isEmpty(message)) {
                            BuguToastUtils.showLong(message)
                        }
                    }
                    requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                }
                if (updatePasswordBean.code == 200) {
                    requestManagerCallback.requestSuccess(response.body())
                }
            }
        })
    }

    /**
     * Sends the same request as updatePassword; ForgetPasswordBean is the only difference.
     */
    fun forgetPassword(json: String, requestManagerCallback: RequestManagerCallback<ForgetPasswordBean>) {
        buguService.forgetPassword(RequestBody.create(mediaType, json)).enqueue(object : Callback<ForgetPasswordBean> {
            override fun onFailure(call: Call<ForgetPasswordBean>?, t: Throwable?) {
                requestManagerCallback.requestFailure(t.toString())
            }

            override fun onResponse(call: Call<ForgetPasswordBean>?, response: Response<ForgetPasswordBean>?) {
                val forgetPasswordBean = response!!.body()
                if (forgetPasswordBean.code == 400) {
                    val errors = forgetPasswordBean.errors
                    for (error in errors) {
                        val message = error.message
                        if (!TextUtils.isEmpty(message)) {
                            BuguToastUtils.showLong(message)
                        }
                    }
                    requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                }
                if (forgetPasswordBean.code == 200) {
                    requestManagerCallback.requestSuccess(response.body())
                }
            }
        })
    }

    /**
     * A public list with no token and no parameters. Only a 200 reply reaches requestSuccess.
     */
    fun getZhiCheng(requestManagerCallback: RequestManagerCallback<ZhiChengBean>) {
        buguService.getZhiCheng().enqueue(object : Callback<ZhiChengBean> {
            override fun onFailure(call: Call<ZhiChengBean>?, t: Throwable?) {
                requestManagerCallback.requestFailure(t.toString())
            }

            override fun onResponse(call: Call<ZhiChengBean>?, response: Response<ZhiChengBean>?) {
                val zhiChengBean = response!!.body()
                // Even this public list uses the 400 toast handling, so a rejection from the
                // server still shows its messages before requestFailure.
                if (zhiChengBean.code == 400) {
                    val errors = zhiChengBean.errors
                    for (error in errors) {
                        val message = error.message
                        if (!TextUtils.isEmpty(message)) {
                            BuguToastUtils.showLong(message)
                        }
                    }
                    requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                }
                if (zhiChengBean.code == 200) {
                    requestManagerCallback.requestSuccess(response.body())
                }
            }
        })
    }

    /**
     * A public list with no token and no parameters. Only a 200 reply reaches requestSuccess.
     */
    fun getBankList(requestManagerCallback: RequestManagerCallback<BankListBean>) {
        buguService.getBankList().enqueue(object : Callback<BankListBean> {
            override fun onFailure(call: Call<BankListBean>?, t: Throwable?) {
                requestManagerCallback.requestFailure(t.toString())
            }

            override fun onResponse(call: Call<BankListBean>?, response: Response<BankListBean>?) {
                val bankListBean = response!!.body()
                if (bankListBean.code == 400) {
                    val errors = bankListBean.errors
                    for (error in errors) {
                        val message = error.message
                        if (!TextUtils.isEmpty(message)) {
                            BuguToastUtils.showLong(message)
                        }
                    }
                    requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                }
                if (bankListBean.code == 200) {
                    requestManagerCallback.requestSuccess(response.body())
                }
            }
        })
    }

    /**
     * Posts the card JSON to api/edit_bank with the stored token. In this signature the body comes
     * before Accept. A 401 code triggers the logout in loginTokenIsEffective before any callback.
     */
    fun bindBankCard(json: String, requestManagerCallback: RequestManagerCallback<BindCardBean>) {
        val token = SPUtils.getInstance().getString("token")
        buguService.bindBankCard(" Bearer " + token, RequestBody.create(mediaType, json), "application/json").enqueue(object : Callback<BindCardBean> {
            override fun onFailure(call: Call<BindCardBean>?, t: Throwable?) {
                requestManagerCallback.requestFailure(t.toString())
            }

            override fun onResponse(call: Call<BindCardBean>?, response: Response<BindCardBean>?) {
                val bindCardBean = response!!.body()
                if (loginTokenIsEffective(bindCardBean.code)) {
                    if (bindCardBean.code == 400) {
                        val errors = bindCardBean.errors
                        for (error in errors) {
                            val message = error.message
                            if (!TextUtils.isEmpty(message)) {
                                BuguToastUtils.showLong(message)
                            }
                        }
                        requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                    }
                    if (bindCardBean.code == 200) {
                        requestManagerCallback.requestSuccess(response.body())
                    }
                }
            }
        })
    }

    /**
     * Uses the stored token and the standard authorised handling: 401 logs out, 400 toasts and calls
     * requestFailure, 200 calls requestSuccess.
     */
    fun getShouYi(requestManagerCallback: RequestManagerCallback<MyShouYiBean>) {
        val token = SPUtils.getInstance().getString("token")
        // Sends only the two headers. There are no query values, unlike getShouYiDetail, which
        // pages its results.
        buguService.getShouYi(" Bearer " + token, "application/json").enqueue(object : Callback<MyShouYiBean> {
            override fun onFailure(call: Call<MyShouYiBean>?, t: Throwable?) {
                requestManagerCallback.requestFailure(t.toString())
            }

            override fun onResponse(call: Call<MyShouYiBean>?, response: Response<MyShouYiBean>?) {
                val myShouYiBean = response!!.body()
                if (loginTokenIsEffective(myShouYiBean.code)) {
                    if (myShouYiBean.code == 400) {
                        val errors = myShouYiBean.errors
                        for (error in errors) {
                            val message = error.message
                            if (!TextUtils.isEmpty(message)) {
                                BuguToastUtils.showLong(message)
                            }
                        }
                        requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                    }
                    if (myShouYiBean.code == 200) {
                        requestManagerCallback.requestSuccess(response.body())
                    }
                }
            }
        })
    }

    /**
     * Parses the reply into MyShouYiBean, the type that getShouYi also uses, so callers receive
     * that shape on 200.
     */
    fun agreeChat(json: String, requestManagerCallback: RequestManagerCallback<MyShouYiBean>) {
        val token = SPUtils.getInstance().getString("token")
        // Accept comes before the body in this signature, unlike bindBankCard, where the body
        // comes first.
        buguService.agreeChat(" Bearer " + token, "application/json", RequestBody.create(mediaType, json)).enqueue(object : Callback<MyShouYiBean> {
            override fun onFailure(call: Call<MyShouYiBean>?, t: Throwable?) {
                requestManagerCallback.requestFailure(t.toString())
            }

            override fun onResponse(call: Call<MyShouYiBean>?, response: Response<MyShouYiBean>?) {
                val myShouYiBean = response!!.body()
                if (loginTokenIsEffective(myShouYiBean.code)) {
                    if (myShouYiBean.code == 400) {
                        val errors = myShouYiBean.errors
                        for (error in errors) {
                            val message = error.message
                            if (!TextUtils.isEmpty(message)) {
                                BuguToastUtils.showLong(message)
                            }
                        }
                        requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                    }
                    if (myShouYiBean.code == 200) {
                        requestManagerCallback.requestSuccess(response.body())
                    }
                }
            }
        })
    }

    /**
     * Posts the service-settings JSON to api/edit_service with the stored token. A 401 code logs
     * out through loginTokenIsEffective, and 200 reaches requestSuccess.
     */
    fun changeServerSetting(json: String, requestManagerCallback: RequestManagerCallback<ChangeServerSettingBean>) {
        val token = SPUtils.getInstance().getString("token")
        buguService.changeServerSetting(" Bearer " + token, RequestBody.create(mediaType, json), "application/json").enqueue(object : Callback<ChangeServerSettingBean> {
            override fun onFailure(call: Call<ChangeServerSettingBean>?, t: Throwable?) {
                requestManagerCallback.requestFailure(t.toString())
            }

            override fun onResponse(call: Call<ChangeServerSettingBean>?, response: Response<ChangeServerSettingBean>?) {
                val changeServerSettingBean = response!!.body()
                if (loginTokenIsEffective(changeServerSettingBean.code)) {
                    if (changeServerSettingBean.code == 400) {
                        val errors = changeServerSettingBean.errors
                        for (error in errors) {
                            val message = error.message
                            if (!TextUtils.isEmpty(message)) {
                                BuguToastUtils.showLong(message)
                            }
                        }
                        requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                        requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                    }
                    if (changeServerSettingBean.code == 200) {
                        requestManagerCallback.requestSuccess(response.body())
                    }
                }
            }
        })
    }

    /**
     * Uses the stored token. Only a 200 reply reaches requestSuccess.
     */
    fun getServerInfo(requestManagerCallback: RequestManagerCallback<ServerInfoBean>) {
        val token = SPUtils.getInstance().getString("token")
        buguService.getServerInfo(" Bearer " + token, "application/json").enqueue(object : Callback<ServerInfoBean> {
            override fun onFailure(call: Call<ServerInfoBean>?, t: Throwable?) {
                requestManagerCallback.requestFailure(t.toString())
            }

            override fun onResponse(call: Call<ServerInfoBean>?, response: Response<ServerInfoBean>?) {
                val serverInfoBean = response!!.body()
                // A 401 code here also logs out through loginTokenIsEffective before either branch
                // runs.
                if (loginTokenIsEffective(serverInfoBean.code)) {
                    if (serverInfoBean.code == 400) {
                        val errors = serverInfoBean.errors
                        for (error in errors) {
                            val message = error.message
                            if (!TextUtils.isEmpty(message)) {
                                BuguToastUtils.showLong(message)
                            }
                        }
                        requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                    }
                    if (serverInfoBean.code == 200) {
                        requestManagerCallback.requestSuccess(response.body())
                    }
                }
            }
        })
    }

    /**
     * The callback is built once and handed to whichever of the two service overloads applies, so
     * both request forms share a single reply path.
     */
    fun getShouYiDetail(month: String, page: Int, pageSize: Int, requestManagerCallback: RequestManagerCallback<ShouYiDetailBean>) {
        val token = SPUtils.getInstance().getString("token")
        val callback = object : Callback<ShouYiDetailBean> {
            override fun onFailure(call: Call<ShouYiDetailBean>?, t: Throwable?) {
                requestManagerCallback.requestFailure(t.toString())
            }

            override fun onResponse(call: Call<ShouYiDetailBean>?, response: Response<ShouYiDetailBean>?) {
                val shouYiDetailBean = response!!.body()
                if (loginTokenIsEffective(shouYiDetailBean.code)) {
                    if (shouYiDetailBean.code == 400) {
                        val errors = shouYiDetailBean.errors
                        for (error in errors) {
                            val message = error.message
                            if (!TextUtils.isEmpty(message)) {
                                BuguToastUtils.showLong(message)
                            }
                        }
                        requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                    }
                    if (shouYiDetailBean.code == 200) {
                        requestManagerCallback.requestSuccess(response.body())
                    }
                }
            }
        }
        //month为空时不按月份筛选
        if (TextUtils.isEmpty(month)) {
            // Example: month "" with page 1 and pageSize 20 sends only page=1&pagesize=20.
            buguService.getShouYiDetail(" Bearer " + token, "application/json", page, pageSize).enqueue(callback)
        } else {
            // Any non-empty month, even one made only of spaces, is sent as the month query before
            // page and pagesize, because TextUtils.isEmpty checks length only.
            buguService.getShouYiDetail(" Bearer " + token, "application/json", month, page, pageSize).enqueue(callback)
        }
    }

    /**
     * Requests the paged list from api/withdraw_list. page and pageSize go out as page and
     * pagesize, and the token comes from the preference.
     */
    fun getTiXianDetail(page: Int, pageSize: Int, requestManagerCallback: RequestManagerCallback<TiXianDetailBean>) {
        val token = SPUtils.getInstance().getString("token")
        buguService.getTiXianDetail(" Bearer " + token, "application/json", page, pageSize).enqueue(object : Callback<TiXianDetailBean> {
            override fun onFailure(call: Call<TiXianDetailBean>?, t: Throwable?) {
                requestManagerCallback.requestFailure(t.toString())
            }

            override fun onResponse(call: Call<TiXianDetailBean>?, response: Response<TiXianDetailBean>?) {
                val tiXianDetailBean = response!!.body()
                if (loginTokenIsEffective(tiXianDetailBean.code)) {
                    if (tiXianDetailBean.code == 400) {
                        val errors = tiXianDetailBean.errors
                        for (error in errors) {
                            val message = error.message
                            if (!TextUtils.isEmpty(message)) {
                                BuguToastUtils.showLong(message)
                            }
                        }
                        requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                    }
                    if (tiXianDetailBean.code == 200) {
                        requestManagerCallback.requestSuccess(response.body())
                    }
                }
            }
        })
    }

    /**
     * orderId, page and pageSize become order_id, page and pagesize, and the token comes from the
     * preference.
     */
    fun getChatHistory(orderId: String, page: Int, pageSize: Int, requestManagerCallback: RequestManagerCallback<ChatHistoryBean>) {
        val token = SPUtils.getInstance().getString("token")
        buguService.getChatHistory(" Bearer " + token, "application/json", orderId, page, pageSize).enqueue(object : Callback<ChatHistoryBean> {
            override fun onFailure(call: Call<ChatHistoryBean>?, t: Throwable?) {
                requestManagerCallback.requestFailure(t.toString())
            }

            override fun onResponse(call: Call<ChatHistoryBean>?, response: Response<ChatHistoryBean>?) {
                val chatHistoryBean = response!!.body()
                if (loginTokenIsEffective(chatHistoryBean.code)) {
                    if (chatHistoryBean.code == 400) {
                        val errors = chatHistoryBean.errors
                        for (error in errors) {
                            val message = error.message
                            if (!TextUtils.isEmpty(message)) {
                                BuguToastUtils.showLong(message)
                            }
                        }
                        requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                    }
                    if (chatHistoryBean.code == 200) {
                        requestManagerCallback.requestSuccess(response.body())
                    }
                }
            }
        })
    }

    /**
     * Sends no values beyond the stored token and Accept. A 401 code logs out, 400 shows toasts,
     * and 200 returns TiXianInfoBean.
     */
    fun getTiXianInfo(requestManagerCallback: RequestManagerCallback<TiXianInfoBean>) {
        val token = SPUtils.getInstance().getString("token")
        buguService.getTiXianInfo(" Bearer " + token, "application/json").enqueue(object : Callback<TiXianInfoBean> {
            override fun onFailure(call: Call<TiXianInfoBean>?, t: Throwable?) {
                requestManagerCallback.requestFailure(t.toString())
            }

            override fun onResponse(call: Call<TiXianInfoBean>?, response: Response<TiXianInfoBean>?) {
                val tiXianInfoBean = response!!.body()
                if (loginTokenIsEffective(tiXianInfoBean.code)) {
                    if (tiXianInfoBean.code == 400) {
                        val errors = tiXianInfoBean.errors
                        for (error in errors) {
                            val message = error.message
                            if (!TextUtils.isEmpty(message)) {
                                BuguToastUtils.showLong(message)
                            }
                        }
                        requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                    }
                    if (tiXianInfoBean.code == 200) {
                        requestManagerCallback.requestSuccess(response.body())
                    }
                }
            }
        })
    }

    /**
     * Its signature carries only the Authorization header; Accept still comes from the
     * interceptor.
     */
    fun getWorkNum(requestManagerCallback: RequestManagerCallback<WorkNumBean>) {
        val token = SPUtils.getInstance().getString("token")
        buguService.getWorkNum(" Bearer " + token).enqueue(object : Callback<WorkNumBean> {
            override fun onFailure(call: Call<WorkNumBean>?, t: Throwable?) {
                requestManagerCallback.requestFailure(t.toString())
            }

            override fun onResponse(call: Call<WorkNumBean>?, response: Response<WorkNumBean>?) {
                val workNumBean = response!!.body()
                if (loginTokenIsEffective(workNumBean.code)) {
                    if (workNumBean.code == 400) {
                        val errors = workNumBean.errors
                        for (error in errors) {
                            val message = error.message
                            if (!TextUtils.isEmpty(message)) {
                                BuguToastUtils.showLong(message)
                            }
                        }
                        requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                    }
                    if (workNumBean.code == 200) {
                        requestManagerCallback.requestSuccess(response.body())
                    }
                }
            }
        })
    }

    /**
     * The body is passed before the Accept value to match the service signature. Only a 200 reply
     * reaches requestSuccess.
     */
    fun getTiXianFinalInfo(json: String, requestManagerCallback: RequestManagerCallback<TiXianFinalInfoBean>) {
        val token = SPUtils.getInstance().getString("token")
        buguService.getTiXianFinalInfo(" Bearer " + token, RequestBody.create(mediaType, json), "application/json").enqueue(object : Callback<TiXianFinalInfoBean> {
            override fun onFailure(call: Call<TiXianFinalInfoBean>?, t: Throwable?) {
                requestManagerCallback.requestFailure(t.toString())
            }

            override fun onResponse(call: Call<TiXianFinalInfoBean>?, response: Response<TiXianFinalInfoBean>?) {
                val tiXianFinalInfoBean = response!!.body()
                // The 401 check runs before either code branch, as in every wrapper that calls
                // loginTokenIsEffective.
                if (loginTokenIsEffective(tiXianFinalInfoBean.code)) {
                    if (tiXianFinalInfoBean.code == 400) {
                        val errors = tiXianFinalInfoBean.errors
                        for (error in errors) {
                            val message = error.message
                            if (!TextUtils.isEmpty(message)) {
                                BuguToastUtils.showLong(message)
                            }
                        }
                        requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                    }
                    if (tiXianFinalInfoBean.code == 200) {
                        requestManagerCallback.requestSuccess(response.body())
                    }
                }
            }
        })
    }

    /**
     * Parses the reply into TiXianFinalInfoBean, the same type as getTiXianFinalInfo, although it
     * posts to api/question_update.
     */
    fun updateQuestion(json: String, requestManagerCallback: RequestManagerCallback<TiXianFinalInfoBean>) {
        val token = SPUtils.getInstance().getString("token")
        buguService.updateQuestion(" Bearer " + token, RequestBody.create(mediaType, json), "application/json").enqueue(object : Callback<TiXianFinalInfoBean> {
            override fun onFailure(call: Call<TiXianFinalInfoBean>?, t: Throwable?) {
                requestManagerCallback.requestFailure(t.toString())
            }

            override fun onResponse(call: Call<TiXianFinalInfoBean>?, response: Response<TiXianFinalInfoBean>?) {
                val tiXianFinalInfoBean = response!!.body()
                if (loginTokenIsEffective(tiXianFinalInfoBean.code)) {
                    if (tiXianFinalInfoBean.code == 400) {
                        val errors = tiXianFinalInfoBean.errors
                        for (error in errors) {
                            val message = error.message
                            if (!TextUtils.isEmpty(message)) {
                                BuguToastUtils.showLong(message)
                            }
                        }
                        requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                    }
                    if (tiXianFinalInfoBean.code == 200) {
                        requestManagerCallback.requestSuccess(response.body())
                    }
                }
            }
        })
    }

    /**
     * Uses the stored token. A 400 reply shows toasts and reaches requestFailure.
     */
    fun doTiXian(json: String, requestManagerCallback: RequestManagerCallback<TiXianBean>) {
        val token = SPUtils.getInstance().getString("token")
        // Nothing in this wrapper inspects the JSON before sending; it goes out exactly as passed.
        buguService.doTiXian(" Bearer " + token, RequestBody.create(mediaType, json), "application/json").enqueue(object : Callback<TiXianBean> {
            override fun onFailure(call: Call<TiXianBean>?, t: Throwable?) {
                requestManagerCallback.requestFailure(t.toString())
            }

            override fun onResponse(call: Call<TiXianBean>?, response: Response<TiXianBean>?) {
                val tiXianBean = response!!.body()
                // A 401 code logs out here, and no callback follows.
                if (loginTokenIsEffective(tiXianBean.code)) {
                    if (tiXianBean.code == 400) {
                        val errors = tiXianBean.errors
                        for (error in errors) {
                            val message = error.message
                            if (!TextUtils.isEmpty(message)) {
                                BuguToastUtils.showLong(message)
                            }
                        }
                        requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                    }
                    if (tiXianBean.code == 200) {
                        requestManagerCallback.requestSuccess(response.body())
                    }
                }
            }
        })
    }

    /**
     * Body before Accept, as the service signature requires. 401 logs out, 400 toasts and calls
     * requestFailure, 200 calls requestSuccess.
     */
    fun applyOpenTuWenOrTell(json: String, requestManagerCallback: RequestManagerCallback<ApplyOpenTuWenOrTellBean>) {
        val token = SPUtils.getInstance().getString("token")
        buguService.applyOpenTuWenOrTell(" Bearer " + token, RequestBody.create(mediaType, json), "application/json").enqueue(object : Callback<ApplyOpenTuWenOrTellBean> {
            override fun onFailure(call: Call<ApplyOpenTuWenOrTellBean>?, t: Throwable?) {
                requestManagerCallback.requestFailure(t.toString())
            }

            override fun onResponse(call: Call<ApplyOpenTuWenOrTellBean>?, response: Response<ApplyOpenTuWenOrTellBean>?) {
                val applyOpenTuWenOrTellBean = response!!.body()
                if (loginTokenIsEffective(applyOpenTuWenOrTellBean.code)) {
                    if (applyOpenTuWenOrTellBean.code == 400) {
                        val errors = applyOpenTuWenOrTellBean.errors
                        for (error in errors) {
                            val message = error.message
                            if (!TextUtils.isEmpty(message)) {
                                BuguToastUtils.showLong(message)
                            }
                        }
                        requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                    }
                    if (applyOpenTuWenOrTellBean.code == 200) {
                        requestManagerCallback.requestSuccess(response.body())
                    }
                }
            }
        })
    }

    /**
     * page and pageSize are Strings here, unlike the Int paging of the other lists. Retrofit
     * writes both kinds into the query in the same way.
     */
    fun getVoiceList(page: String, pageSize: String, status: String, tran_status: String, requestManagerCallback: RequestManagerCallback<VoiceListBean>) {
        val token = SPUtils.getInstance().getString("token")
        //tran_status为空时不传该参数
        (if (TextUtils.isEmpty(tran_status))
            buguService.getVoiceList(" Bearer " + token, "application/json", page, pageSize, status)
        else
            buguService.getVoiceList(" Bearer " + token, "application/json", page, pageSize, status, tran_status)
                ).enqueue(object : Callback<VoiceListBean> {
            override fun onFailure(call: Call<VoiceListBean>?, t: Throwable?) {
                requestManagerCallback.requestFailure(t.toString())
            }

            // Example: tran_status "" sends only page, pagesize and status, while any non-empty
            // tran_status is added after them as tran_status. Both service calls share this
            // callback object.
            override fun onResponse(call: Call<VoiceListBean>?, response: Response<VoiceListBean>?) {
                val voiceListBeans = response!!.body()
                if (loginTokenIsEffective(voiceListBeans.code)) {
                    if (voiceListBeans.code == 400) {
                        val errors = voiceListBeans.errors
                        for (error in errors) {
                            val message = error.message
                            if (!TextUtils.isEmpty(message)) {
                                BuguToastUtils.showLong(message)
                            }
                        }
                        requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                    }
                    if (voiceListBeans.code == 200) {
                        requestManagerCallback.requestSuccess(response.body())
                    }
                }
            }
        })
    }

    /**
     * Fetches api/audio/stat with the stored token and Accept, and takes no parameters.
     */
    fun getVoiceListNumber(requestManagerCallback: RequestManagerCallback<VoiceListNumberBean>) {
        val token = SPUtils.getInstance().getString("token")
        buguService.getVoiceListNumber(" Bearer " + token, "application/json").enqueue(object : Callback<VoiceListNumberBean> {
            override fun onFailure(call: Call<VoiceListNumberBean>?, t: Throwable?) {
                requestManagerCallback.requestFailure(t.toString())
            }

            override fun onResponse(call: Call<VoiceListNumberBean>?, response: Response<VoiceListNumberBean>?) {
                val voiceListNumberBeans = response!!.body()
                if (loginTokenIsEffective(voiceListNumberBeans.code)) {
                    if (voiceListNumberBeans.code == 400) {
                        val errors = voiceListNumberBeans.errors
                        for (error in errors) {
                            val message = error.message
                            if (!TextUtils.isEmpty(message)) {
                                BuguToastUtils.showLong(message)
                            }
                        }
                        requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                    }
                    if (voiceListNumberBeans.code == 200) {
                        requestManagerCallback.requestSuccess(response.body())
                    }
                }
            }
        })
    }

    /**
     * Wraps the publicVoiceMessage service call under another name. It sends the stored token, the
     * fixed version header value and Accept before the JSON body.
     */
    fun commitVoiceMessage(json: String, requestManagerCallback: RequestManagerCallback<PublicVoiceMessageBean>) {
        val token = SPUtils.getInstance().getString("token")
        buguService.publicVoiceMessage(" Bearer " + token, "0.01", "application/json", RequestBody.create(mediaType, json)).enqueue(object : Callback<PublicVoiceMessageBean> {
            override fun onFailure(call: Call<PublicVoiceMessageBean>?, t: Throwable?) {
                requestManagerCallback.requestFailure(t.toString())
            }

            override fun onResponse(call: Call<PublicVoiceMessageBean>?, response: Response<PublicVoiceMessageBean>?) {
                val publicVoiceMessageBean = response!!.body()
                if (loginTokenIsEffective(publicVoiceMessageBean.code)) {
                    if (publicVoiceMessageBean.code == 400) {
                        val errors = publicVoiceMessageBean.errors
                        for (error in errors) {
                            val message = error.message
                            if (!TextUtils.isEmpty(message)) {
                                BuguToastUtils.showLong(message)
                            }
                        }
                        requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                    }
                    if (publicVoiceMessageBean.code == 200) {
                        requestManagerCallback.requestSuccess(response.body())
                    }
                }
            }
        })
    }

    /**
     * Uses the same headers and handling as commitVoiceMessage, posted to api/audio/del.
     */
    fun deleteVoiceMessage(json: String, requestManagerCallback: RequestManagerCallback<PublicVoiceMessageBean>) {
        val token = SPUtils.getInstance().getString("token")
        buguService.deleteVoiceMessage(" Bearer " + token, "0.01", "application/json", RequestBody.create(mediaType, json)).enqueue(object : Callback<PublicVoiceMessageBean> {
            override fun onFailure(call: Call<PublicVoiceMessageBean>?, t: Throwable?) {
                requestManagerCallback.requestFailure(t.toString())
            }

            override fun onResponse(call: Call<PublicVoiceMessageBean>?, response: Response<PublicVoiceMessageBean>?) {
                val publicVoiceMessageBean = response!!.body()
                if (loginTokenIsEffective(publicVoiceMessageBean.code)) {
                    if (publicVoiceMessageBean.code == 400) {
                        val errors = publicVoiceMessageBean.errors
                        for (error in errors) {
                            val message = error.message
                            if (!TextUtils.isEmpty(message)) {
                                BuguToastUtils.showLong(message)
                            }
                        }
                        requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                    }
                    if (publicVoiceMessageBean.code == 200) {
                        requestManagerCallback.requestSuccess(response.body())
                    }
                }
            }
        })
    }

    /**
     * Uses the same headers and handling as commitVoiceMessage, posted to api/audio/edit.
     */
    fun editVoiceMessage(json: String, requestManagerCallback: RequestManagerCallback<PublicVoiceMessageBean>) {
        val token = SPUtils.getInstance().getString("token")
        buguService.editVoiceMessage(" Bearer " + token, "0.01", "application/json", RequestBody.create(mediaType, json)).enqueue(object : Callback<PublicVoiceMessageBean> {
            override fun onFailure(call: Call<PublicVoiceMessageBean>?, t: Throwable?) {
                requestManagerCallback.requestFailure(t.toString())
            }

            override fun onResponse(call: Call<PublicVoiceMessageBean>?, response: Response<PublicVoiceMessageBean>?) {
                val publicVoiceMessageBean = response!!.body()
                if (loginTokenIsEffective(publicVoiceMessageBean.code)) {
                    if (publicVoiceMessageBean.code == 400) {
                        val errors = publicVoiceMessageBean.errors
                        for (error in errors) {
                            val message = error.message
                            if (!TextUtils.isEmpty(message)) {
                                BuguToastUtils.showLong(message)
                            }
                        }
                        requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                    }
                    if (publicVoiceMessageBean.code == 200) {
                        requestManagerCallback.requestSuccess(response.body())
                    }
                }
            }
        })
    }

    /**
     * The header arguments come in the order Accept, then version, matching saveEnter's signature
     * rather than the audio calls. The path has a leading slash and resolves from the host root.
     * The reply parses into VoiceListBean.
     */
    fun saveEnter(json: String, requestManagerCallback: RequestManagerCallback<VoiceListBean>) {
        val token = SPUtils.getInstance().getString("token")
        buguService.saveEnter(" Bearer " + token, "application/json", "0.01", RequestBody.create(mediaType, json)).enqueue(object : Callback<VoiceListBean> {
            override fun onFailure(call: Call<VoiceListBean>?, t: Throwable?) {
                requestManagerCallback.requestFailure(t.toString())
            }

            override fun onResponse(call: Call<VoiceListBean>?, response: Response<VoiceListBean>?) {
                val voiceListBean = response!!.body()
                if (loginTokenIsEffective(voiceListBean.code)) {
                    if (voiceListBean.code == 400) {
                        val errors = voiceListBean.errors
                        for (error in errors) {
                            val message = error.message
                            if (!TextUtils.isEmpty(message)) {
                                BuguToastUtils.showLong(message)
                            }
                        }
                        requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                    }
                    if (voiceListBean.code == 200) {
                        requestManagerCallback.requestSuccess(response.body())
                    }
                }
            }
        })
    }

    /**
     * Posts the JSON to api/check_old_mobile with the stored token and Accept. A 401 code logs
     * out, and 400 and 200 follow the usual handling.
     */
    fun checkOldMobile(json: String, requestManagerCallback: RequestManagerCallback<CheckOldMobileBean>) {
        val token = SPUtils.getInstance().getString("token")
        buguService.checkOldMobile(" Bearer " + token, "application/json", RequestBody.create(mediaType, json)).enqueue(object : Callback<CheckOldMobileBean> {
            override fun onFailure(call: Call<CheckOldMobileBean>?, t: Throwable?) {
                requestManagerCallback.requestFailure(t.toString())
            }

            override fun onResponse(call: Call<CheckOldMobileBean>?, response: Response<CheckOldMobileBean>?) {
                val checkOldMobileBean = response!!.body()
                if (loginTokenIsEffective(checkOldMobileBean.code)) {
                    if (checkOldMobileBean.code == 400) {
                        val errors = checkOldMobileBean.errors
                        for (error in errors) {
                            val message = error.message
                            if (!TextUtils.isEmpty(message)) {
                                BuguToastUtils.showLong(message)
                            }
                        }
                        requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                    }
                    if (checkOldMobileBean.code == 200) {
                        requestManagerCallback.requestSuccess(response.body())
                    }
                }
            }
        })
    }

    /**
     * Needs no token and skips the 401 check, so it works without a stored token. Accept is passed
     * explicitly and added again by the interceptor.
     */
    fun checkVersion(json: String, requestManagerCallback: RequestManagerCallback<CheckVersionBean>) {
        buguService.checkVersion("application/json", RequestBody.create(mediaType, json)).enqueue(object : Callback<CheckVersionBean> {
            override fun onFailure(call: Call<CheckVersionBean>?, t: Throwable?) {
                requestManagerCallback.requestFailure(t.toString())
            }

            override fun onResponse(call: Call<CheckVersionBean>?, response: Response<CheckVersionBean>?) {
                val checkVersionBean = response!!.body()
                if (checkVersionBean.code == 400) {
                    val errors = checkVersionBean.errors
                    for (error in errors) {
                        val message = error.message
                        if (!TextUtils.isEmpty(message)) {
                            BuguToastUtils.showLong(message)
                        }
                    }
                    requestManagerCallback.requestFailure(errors.joinToString("\n") { it.message })
                }
                if (checkVersionBean.code == 200) {
                    requestManagerCallback.requestSuccess(response.body())
                }
            }
        })
    }

    /**
     * Both methods have empty default bodies, so an implementation may override only one of them;
     * an implementation that overrides neither receives nothing. Wrappers call these methods from
     * Retrofit's callbacks, which on Android run on the main thread.
     */
    interface RequestManagerCallback<T> {
        /**
         * Receives the parsed bean only when the body code is 200. logout is the exception: it
         * passes the body of any 2xx reply.
         */
        fun requestSuccess(t: T) {
        }

        /**
         * Reached from transport failures and HTTP statuses outside 2xx through onFailure, with
         * Throwable.toString(), and from a body code 400, with the server's error messages joined
         * by line breaks. Replies with code 401 or any other code never arrive here.
         */
        fun requestFailure(errorMsg: String) {
        }
    }
}
