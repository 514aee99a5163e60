/*
 * Lists voice items from the server in a three-tab pager, with one tab per status code, and plays
 * an item's audio inside its row. Each resume first fetches per-tab counts into the tab titles and
 * then loads the current page of items. A refresh, tab switch or sub-status change resets to page
 * 1, while a load-more appends. Every replacing load rebuilds the selected tab with a fresh
 * VoiceScienceAdapter, which keeps the list and status it was built with and owns one MediaPlayer
 * and one progress Timer for whichever row is playing. The activity pauses that player on pause
 * and releases it on stop, on tab change and before each rebuild.
 */
package com.lanneto.doctor.ui.act

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ScreenUtils
import com.lanneto.doctor.BaseActivity
import com.lanneto.doctor.R
import com.lanneto.doctor.adapter.ViewPagerAdapter
import com.lanneto.doctor.bean.PublicVoiceMessageBean
import com.lanneto.doctor.bean.VoiceListBean
import com.lanneto.doctor.bean.VoiceListNumberBean
import com.lanneto.doctor.custome_interface.BuguOnSeekBarChangeListener
import com.lanneto.doctor.network.RequestManager
import com.lanneto.doctor.utils.BuguToastUtils
import com.lanneto.doctor.utils.StatusBarUtils
import com.lanneto.doctor.view.DialogWithButtonLayout
import com.lanneto.doctor.view.DividerItemDecorationPadding
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.activity_voice_science.*

import net.lucode.hackware.magicindicator.ViewPagerHelper
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView

import org.json.JSONObject

class VoiceScienceActivity : BaseActivity() {
    /**
     * Status codes are sent to the server as the status parameter and mapped to pages: page 0 is
     * ALREADY_PUBLIC (1), page 1 is WAIT_SHENHE (0) and page 2 is SHENHE_FAILURE (2).
     */
    private var WAIT_SHENHE = 0
    /**
     * Set by the load-more listener and cleared when that request ends. It makes loadPageData
     * append instead of replace, and it tells the failure path to undo the page increment.
     */
    private var isLoadMore = false
    /**
     * Rows of the current load. A replacing load assigns this before showData builds an adapter
     * around the same object, so a later load-more's addAll shows up in that adapter.
     */
    lateinit var list: MutableList<VoiceListBean.DataBean.ListBean>
    private lateinit var mCommonNavigator: CommonNavigator
    private lateinit var mViewList: ArrayList<LinearLayout>
    var mVoiceScienceAdapter: VoiceScienceAdapter? = null
    /**
     * Right padding in pixels of a row's voice bar for the shortest clip. It is set to half the
     * app screen width in onCreate and scaled down for longer clips by getRightPadding.
     */
    private var voiceRlRightMaxDistance = 0
    /**
     * shenHeSecondStatus is the sub-status sent with page 1 loads ("0", "1" or "2", picked by the
     * chips). On other tabs loadPageData moves it here and blanks it, and onPageSelected restores
     * it.
     */
    private var lastShenHeSecondStatus = ""
    private var shenHeSecondStatus = "1"
    private val ALREADY_PUBLIC = 1
    private val SHENHE_FAILURE = 2

    private var currentStatus = ALREADY_PUBLIC

    /**
     * Initial tab titles in pager order; loadNumber overwrites them with the server's names and
     * counts.
     */
    private val titles = arrayOf("已发布", "审核中", "审核失败")
    // A point as the decimal separator in every locale, since getRightPadding parses the result.
    private val decimalFormat: DecimalFormat = DecimalFormat("######0.0", DecimalFormatSymbols(Locale.US))
    /**
     * Formats millisecond positions and durations as minutes and seconds for every row's progress
     * and duration text.
     */
    val simpleDateFormat = SimpleDateFormat("mm:ss")

    /**
     * The page to request, starting at 1. Each load-more increments it; refreshes, tab switches,
     * chip clicks and onStop reset it.
     */
    private var page = 1
    private var pageSize = 10

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_voice_science)
        // The widest right padding, half the screen; for example, 1080 px gives 540 px.
        voiceRlRightMaxDistance = ScreenUtils.getAppScreenWidth() / 2
        initGson()
        dealStatus()
        publicButton.setOnClickListener {
            PublicVoiceScienceActivity.forward(this)
        }
        // Pull-to-refresh reloads the first page, and because isLoadMore stays false the result
        // replaces the list.
        refreshLayout.setOnRefreshListener {
            page = 1
            loadPageData()
        }
        // The page is bumped before loading, and a failed load-more steps it back.
        refreshLayout.setOnLoadMoreListener(OnLoadMoreListener {
            isLoadMore = true
            page++
            loadPageData()
        })
        // Creates mCommonNavigator, which loadNumber needs. It runs here in onCreate, before the
        // first onResume calls loadNumber.
        initViewPager()
    }

    /**
     * Fetches per-tab counts and writes each entry's name and count into the tab title at the same
     * index, then loads the list whether the count request succeeded or failed. The loading
     * indicator shown here is dismissed by loadPageData's callbacks.
     */
    internal fun loadNumber() {
        showLoading()
        RequestManager.getVoiceListNumber(object : RequestManager.RequestManagerCallback<VoiceListNumberBean> {
            override fun requestFailure(errorMsg: String) {
                super.requestFailure(errorMsg)
                loadPageData()
            }

            override fun requestSuccess(t: VoiceListNumberBean) {
                super.requestSuccess(t)
                val size = t.data.size
                // With no entries the current titles are kept.
                if (size > 0) {
                    var i = 0
                    while (i < size) {
                        (mCommonNavigator.titleContainer.getChildAt(i) as ColorTransitionPagerTitleView).text = t.data[i].name + "(" + t.data[i].count + ")"
                        ++i
                    }
                }
                loadPageData()
            }

        })
    }

    /**
     * Runs on every return to the activity, so counts and the list are fetched again each time,
     * including after the screens opened from here close.
     */
    override fun onResume() {
        super.onResume()
        loadNumber()
    }

    override fun onPause() {
        super.onPause()
        pauseAudio()
    }

    /**
     * Pauses only when a player exists and is playing, and shows the start icon on the playing
     * row. The player keeps its position, so tapping that row again resumes it.
     */
    private fun pauseAudio() {
        if (mVoiceScienceAdapter != null && mVoiceScienceAdapter!!.mediaPlayer != null && mVoiceScienceAdapter?.mediaPlayer?.isPlaying == true) {
            mVoiceScienceAdapter?.mediaPlayer?.pause()
            mVoiceScienceAdapter?.currentVoiceStatus?.setImageResource(R.mipmap.ic_start)
        }
    }

    /**
     * Resets paging so the next onResume loads page 1, and frees the player.
     */
    override fun onStop() {
        super.onStop()
        page = 1
        stopAudio()
    }

    /**
     * Releases the adapter's player and nulls it, so the next play creates a new MediaPlayer, and
     * resets the playing row's progress views. The timer is also cancelled and nulled, because a
     * cancelled java.util.Timer cannot take new tasks and updateVoiceProgress only creates a timer
     * when the field is null.
     */
    private fun stopAudio() {
        if (mVoiceScienceAdapter != null && mVoiceScienceAdapter!!.mediaPlayer != null) {
            mVoiceScienceAdapter?.mediaPlayer?.stop()
            mVoiceScienceAdapter?.mediaPlayer?.release()
            mVoiceScienceAdapter?.mediaPlayer = null
            mVoiceScienceAdapter?.currentProgressText?.text = "00:00"
            mVoiceScienceAdapter?.currentSeekBar?.progress = 0
        }
        if (mVoiceScienceAdapter != null && mVoiceScienceAdapter!!.timer != null) {
            mVoiceScienceAdapter!!.timer!!.cancel()
            mVoiceScienceAdapter!!.timer = null
        }
    }

    /**
     * Grows the top bar by the status bar height and pads its content down by the same amount, so
     * the title and back image sit below the status bar. It also sets dark status bar text and
     * shows the back image, which finishes the activity.
     */
    private fun dealStatus() {
        /**头部的占位 */
        topBar.layoutParams.height = topBar.layoutParams.height + StatusBarUtils.getHeight(this)
        topBar.setPadding(0, StatusBarUtils.getHeight(this), 0, 0)
        StatusBarUtils.setTextDark(this, true)
        centerText.text = "语音科普"
        leftImage.visibility = View.VISIBLE
        centerText.visibility = View.VISIBLE
        leftImage.setOnClickListener { finish() }
    }

    /**
     * Requests the current page for currentStatus. On every tab except page 1, the sub-status is
     * saved to lastShenHeSecondStatus and sent empty. A second such call saves the already empty
     * value, and onPageSelected then falls back to "1".
     */
    private fun loadPageData() {
        if (currentStatus != WAIT_SHENHE) {
            lastShenHeSecondStatus = shenHeSecondStatus
            shenHeSecondStatus = ""
        }
        RequestManager.getVoiceList(page.toString(),
                pageSize.toString(),
                currentStatus.toString(),
                shenHeSecondStatus,
                object : RequestManager.RequestManagerCallback<VoiceListBean> {
                    override fun requestFailure(errorMsg: String) {
                        super.requestFailure(errorMsg)
                        BuguToastUtils.showShort(errorMsg)
                        dismissLoading()
                        refreshLayout.finishRefresh()
                        refreshLayout.finishLoadMore()
                        // Step the page back so the next load-more asks for the same page again.
                        if (isLoadMore) {
                            isLoadMore = false
                            page--
                        }
                    }

                    override fun requestSuccess(t: VoiceListBean) {
                        super.requestSuccess(t)
                        dismissLoading()
                        // The indicators are finished before the null check, so an empty payload
                        // still stops the spinner. An empty payload also ends a load-more, so the
                        // next refresh replaces the list.
                        refreshLayout.finishRefresh()
                        refreshLayout.finishLoadMore()
                        if (t.data == null) {
                            isLoadMore = false
                            return
                        }
                        // A load-more appends and keeps the existing adapter and scroll position;
                        // any other load replaces the list and rebuilds the tab.
                        if (isLoadMore) {
                            isLoadMore = false
                            list.addAll(t.data.list)
                            mVoiceScienceAdapter?.notifyDataSetChanged()
                        } else {
                            list = t.data.list
                            showData()
                        }
                    }
                })
    }

    /**
     * Highlights the chip whose value matches shenHeSecondStatus ("0", "1" and "2" in argument
     * order) and greys the others. When the status is empty, no chip is highlighted.
     */
    private fun updateSubTitleStatus(translateText: TextView, waitEditText: TextView, alreadyEditText: TextView) {
        translateText.setBackgroundDrawable(if (shenHeSecondStatus == "0") resources.getDrawable(R.drawable.corners_circle_199ae4) else resources.getDrawable(R.drawable.circle_broder_cfd3d9))
        waitEditText.setBackgroundDrawable(if (shenHeSecondStatus == "1") resources.getDrawable(R.drawable.corners_circle_199ae4) else resources.getDrawable(R.drawable.circle_broder_cfd3d9))
        alreadyEditText.setBackgroundDrawable(if (shenHeSecondStatus == "2") resources.getDrawable(R.drawable.corners_circle_199ae4) else resources.getDrawable(R.drawable.circle_broder_cfd3d9))
        // Opaque white is used for the selected chip's text.
        translateText.setTextColor(if (shenHeSecondStatus == "0") Color.WHITE else resources.getColor(R.color.c_51565A))
        waitEditText.setTextColor(if (shenHeSecondStatus == "1") Color.WHITE else resources.getColor(R.color.c_51565A))
        alreadyEditText.setTextColor(if (shenHeSecondStatus == "2") Color.WHITE else resources.getColor(R.color.c_51565A))
    }


    private fun showData() {
        // Maps status to page: WAIT_SHENHE to 1, SHENHE_FAILURE to 2 and anything else to 0, the
        // inverse of the mapping in onPageSelected.
        val position = if (currentStatus == WAIT_SHENHE) {
            1
        } else if (currentStatus == SHENHE_FAILURE) {
            2
        } else {
            0
        }
        // Page content is rebuilt from scratch each time, and the player of the rows it drops is
        // released. The sub-status chips are added only on page 1, above the list or the empty
        // view.
        mViewList[position].removeAllViews()
        stopAudio()
        if (position == 1) {
            val inner = LayoutInflater.from(this).inflate(R.layout.layout_shenhe_sub_title, mViewList[position], false)
            val translating = inner.findViewById<TextView>(R.id.translating)
            val waitEdit = inner.findViewById<TextView>(R.id.waitEdit)
            val alreadyEdit = inner.findViewById<TextView>(R.id.alreadyEdit)
            updateSubTitleStatus(translating, waitEdit, alreadyEdit)
            // Each chip selects its sub-status and reloads from page 1. The reload's showData then
            // rebuilds these chips with the new selection.
            translating.setOnClickListener {
                shenHeSecondStatus = "0"
                updateSubTitleStatus(translating, waitEdit, alreadyEdit)
                page = 1
                loadPageData()
            }
            waitEdit.setOnClickListener {
                shenHeSecondStatus = "1"
                updateSubTitleStatus(translating, waitEdit, alreadyEdit)
                page = 1
                loadPageData()
            }
            alreadyEdit.setOnClickListener {
                shenHeSecondStatus = "2"
                updateSubTitleStatus(translating, waitEdit, alreadyEdit)
                page = 1
                loadPageData()
            }
            mViewList[position].addView(inner)
        }
        // An empty result shows the no-data layout instead of a list. mVoiceScienceAdapter is left
        // on the previous adapter, whose player stopAudio has already released.
        if (list.isEmpty()) {
            val inner = LayoutInflater.from(this).inflate(R.layout.layout_no_data, mViewList[position], false)
            mViewList[position].addView(inner)
        } else {
            // A new RecyclerView and adapter are built each time. The adapter captures list and
            // currentStatus as they are now, and mVoiceScienceAdapter points at it so that
            // pauseAudio and stopAudio can reach its player.
            val voiceScienceRecyclerView = RecyclerView(this)
            val layoutManager = LinearLayoutManager(this)
            voiceScienceRecyclerView.layoutManager = layoutManager
            voiceScienceRecyclerView.addItemDecoration(DividerItemDecorationPadding(this, DividerItemDecoration.VERTICAL))
            mVoiceScienceAdapter = VoiceScienceAdapter()
            voiceScienceRecyclerView.adapter = mVoiceScienceAdapter
            mViewList[position].addView(voiceScienceRecyclerView)
        }
    }

    /**
     * Builds the page containers, the page-change handling and the tab strip once; because of the
     * adapter check, a second call does nothing.
     */
    private fun initViewPager() {
        if (myDetailViewPager.adapter != null) return
        mViewList = arrayListOf()
        // The loop body runs three times (i becomes 1, 2 and 3, and the loop stops once i is 3),
        // giving one vertical container per title.
        var i = 0
        do {
            i++
            val linearLayout = LinearLayout(this)
            linearLayout.orientation = LinearLayout.VERTICAL
            linearLayout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            mViewList.add(linearLayout)
        } while (i <= 2)
        myDetailViewPager.adapter = ViewPagerAdapter(mViewList)
        myDetailViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Resets paging, stops the old tab's playback, sets the status for the new page, and
            // reloads the counts and then the list.
            override fun onPageSelected(position: Int) {
                page = 1
                pauseAudio()
                stopAudio()
                currentStatus = when (position) {
                    1 -> {
                        WAIT_SHENHE
                    }
                    2 -> {
                        SHENHE_FAILURE
                    }
                    else -> ALREADY_PUBLIC
                }
                // Restores the sub-status that loadPageData blanked on another tab, or uses "1" if
                // nothing was saved, before the load decides whether to blank it again.
                if (TextUtils.isEmpty(shenHeSecondStatus)) {
                    shenHeSecondStatus = if (TextUtils.isEmpty(lastShenHeSecondStatus)) {
                        "1"
                    } else {
                        lastShenHeSecondStatus
                    }
                }
                loadNumber()
            }

        })
        // Each title view comes from titles and moves the pager when clicked, and ViewPagerHelper
        // keeps the strip in step with swipes.
        mCommonNavigator = CommonNavigator(this)
        mCommonNavigator.adapter = object : CommonNavigatorAdapter() {
            override fun getCount(): Int {
                return titles.size
            }

            override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                val simplePagerTitleView = ColorTransitionPagerTitleView(context)
                simplePagerTitleView.selectedColor = ContextCompat.getColor(this@VoiceScienceActivity, R.color.c_199AE4)
                simplePagerTitleView.normalColor = ContextCompat.getColor(this@VoiceScienceActivity, R.color.c_51565A)
                simplePagerTitleView.text = titles[index]
                simplePagerTitleView.textSize = 15f
                simplePagerTitleView.setOnClickListener { if (myDetailViewPager != null) myDetailViewPager.currentItem = index }
                return simplePagerTitleView
            }

            override fun getIndicator(context: Context): IPagerIndicator {
                val indicator = LinePagerIndicator(context)
                indicator.mode = LinePagerIndicator.MODE_WRAP_CONTENT
                indicator.xOffset = ConvertUtils.dp2px(13f).toFloat()
                indicator.roundRadius = ConvertUtils.dp2px(2f).toFloat()
                indicator.setColors(ContextCompat.getColor(this@VoiceScienceActivity, R.color.c_199AE4))
                return indicator
            }
        }
        magicIndicator.navigator = mCommonNavigator
        ViewPagerHelper.bind(magicIndicator, myDetailViewPager)
    }

    /**
     * Holds a row's views, looked up once per inflated item. The title is capped at the app screen
     * width less 144 dp; for example, 1080 px at density 3 gives 1080 - 432 = 648 px.
     */
    class VoiceScienceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var title: TextView
        var voiceDuration: TextView
        var failureReason: TextView
        var listenerPersonCount: TextView
        var editImage: ImageView
        var voiceStatus: ImageView
        var deleteImage: ImageView
        var listenerLL: LinearLayout
        var voiceRl: RelativeLayout
        var progressSeekBar: SeekBar
        var progressTextView: TextView
        var voiceTranStatus: TextView
        var shenHeingLl: LinearLayout
        var voiceTranStatusAfter: TextView

        init {
            title = itemView.findViewById(R.id.title)
            voiceDuration = itemView.findViewById(R.id.voiceDuration)
            failureReason = itemView.findViewById(R.id.failureReason)
            listenerPersonCount = itemView.findViewById(R.id.listenerPersonCount)
            editImage = itemView.findViewById(R.id.editImage)
            voiceStatus = itemView.findViewById(R.id.voiceStatus)
            deleteImage = itemView.findViewById(R.id.deleteImage)
            listenerLL = itemView.findViewById(R.id.listenerLL)
            voiceRl = itemView.findViewById(R.id.voiceRl)
            progressSeekBar = itemView.findViewById(R.id.progressSeekBar)
            progressTextView = itemView.findViewById(R.id.voiceProcess)
            voiceTranStatus = itemView.findViewById(R.id.voiceTranStatus)
            shenHeingLl = itemView.findViewById(R.id.shenHeingLl)
            voiceTranStatusAfter = itemView.findViewById(R.id.voiceTranStatusAfter)
            val maxWidth = ScreenUtils.getAppScreenWidth() - ConvertUtils.dp2px(144f)
            title.maxWidth = maxWidth
        }
    }

    /**
     * Binds one tab's rows and drives inline playback, with one row playing at a time. The
     * current* fields point at the views of the row last tapped. mediaPlayer and timer serve every
     * row and are also reached from the activity's pauseAudio and stopAudio.
     */
    inner class VoiceScienceAdapter : RecyclerView.Adapter<VoiceScienceViewHolder>() {
        // The rows and tab this adapter was built for. A replaced page can still rebind as the
        // pager's neighbour, after the activity's list and status have moved to another tab.
        private val list = this@VoiceScienceActivity.list
        private val currentStatus = this@VoiceScienceActivity.currentStatus
        var mediaPlayer: MediaPlayer? = null
        var timer: Timer? = null
        /**
         * The row whose clip is loaded. It is set only once preparation finishes, and it is kept
         * after completion so that a tap on the same row restarts the clip.
         */
        private var currentPlayPosition = -1
        /**
         * Set by the row's play click just before startPlay reads it.
         */
        private var currentPlayVoiceUrl = ""
        var currentVoiceStatus: ImageView? = null
        var currentSeekBar: SeekBar? = null
        var currentProgressText: TextView? = null
        private var currentDurationText: TextView? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VoiceScienceViewHolder {
            val view = LayoutInflater.from(this@VoiceScienceActivity).inflate(R.layout.item_voice_science, parent, false)
            return VoiceScienceViewHolder(view)
        }

        /**
         * When the tapped row already holds the loaded player, this toggles pause and resume.
         * Otherwise the player is reset (or created), given currentPlayVoiceUrl and prepared
         * asynchronously. Playback, the duration text, the seek bar range and the progress timer
         * all start in the prepared callback.
         */
        private fun startPlay(clickPosition: Int) {
            if (clickPosition == currentPlayPosition && mediaPlayer != null) {
                if (mediaPlayer!!.isPlaying) {
                    currentVoiceStatus?.setImageResource(R.mipmap.ic_start)
                    mediaPlayer!!.pause()
                    LogUtils.e("pause position : $clickPosition")
                } else {
                    currentVoiceStatus?.setImageResource(R.mipmap.ic_pause)
                    mediaPlayer!!.start()
                    LogUtils.e("resume position : $clickPosition")
                }
                return
            }
            if (mediaPlayer != null) {
                if (mediaPlayer!!.isPlaying) {
                    mediaPlayer!!.stop()
                }
                // reset returns the player to its idle state, the only state in which
                // setDataSource is allowed.
                mediaPlayer!!.reset()
            }else {
                mediaPlayer = MediaPlayer()
            }
            mediaPlayer!!.setDataSource(currentPlayVoiceUrl)
            mediaPlayer!!.setOnPreparedListener { player ->
                LogUtils.e("start play position : $clickPosition")
                currentPlayPosition = clickPosition
                currentVoiceStatus?.setImageResource(R.mipmap.ic_pause)
                mediaPlayer?.start()
                currentDurationText?.text = simpleDateFormat.format(mediaPlayer?.duration)
                // Seek bar units are milliseconds, matching both duration and seekTo.
                currentSeekBar?.max = mediaPlayer?.duration!!
                currentSeekBar?.setOnSeekBarChangeListener(object : BuguOnSeekBarChangeListener() {
                    // Seeks only when the drag ends; progress set by the timer is not sent back to
                    // the player.
                    override fun onStopTrackingTouch(seekBar: SeekBar?) {
                        mediaPlayer?.seekTo(seekBar?.progress!!)
                    }
                })
                updateVoiceProgress()
            }
            mediaPlayer!!.prepareAsync()
            // On completion the row shows the start icon and zero progress. currentPlayPosition is
            // kept, so the next tap on this row takes the resume branch, and start() after
            // completion plays from the beginning.
            mediaPlayer!!.setOnCompletionListener { player ->
                LogUtils.e("play complete : $clickPosition")
                currentVoiceStatus?.setImageResource(R.mipmap.ic_start)
                currentSeekBar?.progress = 0
                currentProgressText?.text = "00:00"
            }
        }

        /**
         * Creates the timer on demand, either the first time or after stopAudio has cleared it.
         */
        private fun updateVoiceProgress() {
            if (timer == null) {
                timer = Timer()
            }
            // The first tick runs at once, then every 500 ms on the timer thread. The player is read
            // and the views updated on the UI thread, where stopAudio releases and clears the player.
            timer!!.schedule(object : TimerTask() {
                override fun run() {
                    currentProgressText?.post {
                        // Ticks are skipped while paused, so the row keeps showing its last
                        // position.
                        if (mediaPlayer?.isPlaying == true) {
                            currentProgressText?.text = simpleDateFormat.format(mediaPlayer?.currentPosition)
                            currentSeekBar?.progress = mediaPlayer?.currentPosition!!
                        }
                    }
                }
            }, 0, 500)
        }

        /**
         * Sets the click handlers and the layout for the adapter's tab. The handlers read
         * holder.adapterPosition at click time rather than the position passed to this bind.
         */
        override fun onBindViewHolder(holder: VoiceScienceViewHolder, position: Int) {
            holder.itemView.setOnClickListener {
                // The row's place now: rows below a deleted one move up without a rebind. A row
                // on its way out has none.
                val position = holder.adapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                // Value 4 rows open the publish screen with their title and id, instead of the
                // editor or the detail screen.
                if (list[position].tran_status_val == 4) {
                    PublicVoiceScienceActivity.forward(this@VoiceScienceActivity, list[position].title, list[position].id.toString())
                    return@setOnClickListener
                }
                // The edit icon's visibility picks the destination. The icon is visible on the
                // failure tab and on page 1 except for values 0 and 3, so published rows and rows
                // with those values open the detail screen.
                if (holder.editImage.visibility == View.VISIBLE) {
                    EditVoiceScienceActivity.forward(this@VoiceScienceActivity, gson.toJson(list[position]))
                } else {
                    ScienceDetailActivity.forward(this@VoiceScienceActivity, gson.toJson(list[position]))
                }
            }
            holder.voiceStatus.setOnClickListener {
                val position = holder.adapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                // When the user switches rows, the previous row's icon and progress are reset
                // before the current* fields move to this row.
                if (position != currentPlayPosition) {
                    LogUtils.e("switch position : $position")
                    currentVoiceStatus?.setImageResource(R.mipmap.ic_start)
                    currentSeekBar?.progress = 0
                    currentProgressText?.text = "00:00"
                }
                currentPlayVoiceUrl = list[position].url
                currentVoiceStatus = holder.voiceStatus
                currentSeekBar = holder.progressSeekBar
                currentProgressText = holder.progressTextView
                currentDurationText = holder.voiceDuration
                startPlay(position)
            }
            holder.title.text = list[position].title
            holder.voiceDuration.text = list[position].duration
            // Clamps to 30..180 seconds before sizing the bar; for example, 10 becomes 30 and 200
            // becomes 180.
            var itemDuration = list[position].duration_second
            if(itemDuration < 30) itemDuration = 30
            else if(itemDuration > 180) itemDuration = 180
            holder.voiceRl.setPadding(0, ConvertUtils.dp2px(15f), getRightPadding(itemDuration), ConvertUtils.dp2px(15f))
            // The status captured by the adapter, not the activity's current one, picks the row
            // layout.
            if (currentStatus == ALREADY_PUBLIC) {
                holder.editImage.visibility = View.GONE
                holder.deleteImage.visibility = View.GONE
                holder.listenerLL.visibility = View.VISIBLE
                holder.failureReason.visibility = View.GONE
                holder.voiceTranStatus.visibility = View.GONE
                holder.shenHeingLl.visibility = View.GONE
                holder.listenerPersonCount.text = list[position].play_count.toString() + "人听过"
            } else if (currentStatus == WAIT_SHENHE) {
                // Page 1 defaults are set first, because a recycled holder keeps whatever a row
                // with another tran_status_val left, and the when below then overrides them. A
                // value outside 0..4 keeps the defaults.
                holder.deleteImage.visibility = View.VISIBLE
                holder.listenerLL.visibility = View.GONE
                holder.failureReason.visibility = View.GONE
                holder.voiceTranStatus.visibility = View.VISIBLE
                holder.shenHeingLl.visibility = View.VISIBLE
                holder.voiceRl.visibility = View.VISIBLE
                holder.editImage.visibility = View.VISIBLE
                holder.editImage.setImageResource(android.R.drawable.ic_menu_edit)
                holder.voiceTranStatusAfter.visibility = View.GONE
                holder.shenHeingLl.setPadding(0, 0, 0, 0)
                // Values 0 and 3 hide the edit icon but keep its space. Values 1 and 2 add a
                // coloured tag after the status text. Value 4 swaps in the mic icon, hides the
                // voice bar and adds top padding in its place.
                when (list[position].tran_status_val) {
                    0 -> {
                        holder.editImage.visibility = View.INVISIBLE
                    }
                    1 -> {
                        holder.voiceTranStatusAfter.visibility = View.VISIBLE
                        setStatusTag(holder.voiceTranStatusAfter, R.color.c_E78626, "立即编辑")
                    }
                    2 -> {
                        setStatusTag(holder.voiceTranStatusAfter, R.color.c_66B243, "再次编辑")
                    }
                    3 -> {
                        holder.editImage.visibility = View.INVISIBLE
                        holder.voiceTranStatus.setTextColor(resources.getColor(R.color.c_E78626))
                    }
                    4 -> {
                        holder.editImage.setImageResource(R.mipmap.ic_luyin2)
                        holder.voiceRl.visibility = View.GONE
                        holder.shenHeingLl.setPadding(0, ConvertUtils.dp2px(20f), 0, 0)
                        setStatusTag(holder.voiceTranStatusAfter, R.color.c_66B243, "去录制")
                    }
                }
                // The status text itself comes from the server for every value.
                holder.voiceTranStatus.text = list[position].tran_status
            } else if (currentStatus == SHENHE_FAILURE) {
                holder.editImage.visibility = View.VISIBLE
                holder.deleteImage.visibility = View.VISIBLE
                holder.listenerLL.visibility = View.GONE
                holder.voiceTranStatus.visibility = View.GONE
                holder.failureReason.visibility = View.VISIBLE
                holder.shenHeingLl.visibility = View.GONE
                holder.failureReason.text = "失败原因: " + list[position].remark
            }
            // The icon leads where the row does: the recorder for a topic to record (value 4, mic
            // icon), else the editor.
            holder.editImage.setOnClickListener { holder.itemView.performClick() }
            // The dialog closes only through its close, cancel or confirm button. Confirm reads
            // the row's position after the dialog is dismissed, so a row that moved in the
            // meantime is still deleted by its own id.
            holder.deleteImage.setOnClickListener {
                val dialogLayout = DialogWithButtonLayout(this@VoiceScienceActivity)
                dialog = AlertDialog.Builder(this@VoiceScienceActivity).setView(dialogLayout).create()
                dialog.show()
                dialog.setCancelable(false)
                val close = dialogLayout.close
                close.setOnClickListener { dialog.dismiss() }
                val cancel = dialogLayout.buttonLeft
                cancel.setOnClickListener { dialog.dismiss() }
                val confirm = dialogLayout.buttonRight
                confirm.setOnClickListener {
                    dialog.dismiss()
                    val position = holder.adapterPosition
                    if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                    deleteVoice(list[position].id, position)
                }
            }
        }

        /**
         * Shows the tag with the given text and colour resource.
         */
        private fun setStatusTag(textView: TextView, colorId: Int, textStr: String) {
            textView.visibility = View.VISIBLE
            textView.setTextColor(resources.getColor(colorId))
            textView.text = textStr
        }

        /**
         * Size of the captured list, which load-more and deleteVoice change in place.
         */
        override fun getItemCount(): Int {
            return list.size
        }

        /**
         * Maps a clamped duration of 30..180 s linearly to a right padding that runs from the full
         * maximum down to about zero, so longer clips draw a wider bar. The step per second is the
         * maximum / 150, rounded to one decimal. With a maximum of 540 px the step is 3.6: 30 s
         * gives 540, 90 s gives 540 - 60 * 3.6 = 324, and 180 s gives 0.
         */
        private fun getRightPadding(duration: Int): Int {
            return (voiceRlRightMaxDistance.toFloat() - (duration - 30) * decimalFormat.format(voiceRlRightMaxDistance.toFloat() / 150).toFloat()).toInt()
        }

        /**
         * Sends the item id in a JSON body whose only key is "id". On success the row is removed
         * from the captured list and the adapter is told the position is gone.
         */
        private fun deleteVoice(id: Int, position: Int) {
            val jsonObject = JSONObject()
            jsonObject.put("id", id)
            RequestManager.deleteVoiceMessage(jsonObject.toString(), object : RequestManager.RequestManagerCallback<PublicVoiceMessageBean> {
                override fun requestFailure(errorMsg: String) {
                    super.requestFailure(errorMsg)
                    BuguToastUtils.showShort(errorMsg)
                    this@VoiceScienceActivity.dismissLoading()
                }

                override fun requestSuccess(t: PublicVoiceMessageBean) {
                    super.requestSuccess(t)
                    this@VoiceScienceActivity.dismissLoading()
                    notifyItemRemoved(position)
                    (list as ArrayList).removeAt(position)
                    // Refreshes the tab counts, which then reloads and rebuilds the list. A tab
                    // that has become empty shows the no-data view.
                    this@VoiceScienceActivity.loadNumber()
                    BuguToastUtils.showShort("删除成功")
                }
            })
        }
    }

    companion object {
        const val isNeedResumeLoad = "isNeedResumeLoad"
        /**
         * Starts this activity with isNeedResumeLoad set to false in the intent.
         */
        fun forward(context: Context) {
            val intent = Intent(context, VoiceScienceActivity::class.java)
            intent.putExtra(isNeedResumeLoad, false)
            context.startActivity(intent)
        }
    }
}
