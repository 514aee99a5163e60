/*
 * Shows a countdown to an end time as rich text, refreshed once a second. A caller sets the end
 * time and optional prefix and suffix, then calls startUpdate. A java.util.Timer fires on its own
 * thread and posts each tick to the UI thread, where updateTime rebuilds the text. When time runs
 * out after at least one positive tick, a registered callback runs once and the timer is
 * cancelled. Detaching also cancels it, and the timer is never recreated.
 */
package com.lanneto.doctor.view;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.blankj.utilcode.util.TimeUtils;
import com.lanneto.doctor.R;

import java.util.Timer;
import java.util.TimerTask;

public class AutoUpdateTimeTextView extends AppCompatTextView {

    /**
     * Set to null by endUpdate, after which startUpdate returns early, since a cancelled Timer
     * accepts no new tasks.
     */
    private Timer timer = new Timer();

    private long endTime; // 定义一个时间点
    private String preText;
    private String afterText;

    public AutoUpdateTimeTextView(Context context) {
        this(context, null);
    }

    public AutoUpdateTimeTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoUpdateTimeTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Also resets prefix and suffix to the defaults, replacing any custom texts.
     */
    public void setEndTime(long endTime) {
        this.endTime = endTime;
        preText = "剩余 ";
        afterText = " 可接诊";
    }

    /**
     * A null or empty text keeps the previous prefix or suffix.
     */
    public void setEndTimeAndText(long endTime, String preText, String afterText) {
        this.endTime = endTime;
        if (!TextUtils.isEmpty(preText)) {
            this.preText = preText;
        }
        if (!TextUtils.isEmpty(afterText)) {
            this.afterText = afterText;
        }
    }

    /**
     * Each call schedules one more repeating task on the same timer: no delay, then every 1000 ms.
     */
    public void startUpdate() {
        // 判断是否已经到达endTime
        if (endTime < System.currentTimeMillis()) {
            return;
        }

        if (timer == null) {
            return;
        }

        // 启动定时器，每秒更新一次时间
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
               // TimerTask runs on the timer's thread, so the text update is posted to the view's
               // UI thread.
               post(() ->{
                   updateTime();
               });
            }
        }, 0, 1000);
    }

    /**
     * Set on the first tick that still has time left and never reset, so the callback fires only
     * after a positive countdown was shown.
     */
    private boolean isStartUpdate;

    private void updateTime() {
        // 判断是否已经设置了endTime
        if (endTime == 0) {
            return;
        }
        // 计算当前时间与endTime之间的差值（单位为毫秒）
        long timeDiff = endTime - System.currentTimeMillis();
        // 判断是否已经到达endTime
        if (timeDiff <= 0) {
            if (isStartUpdate) {
                if (countdownCallback != null) {
                    countdownCallback.countdownComplete();
                    // Cleared before endUpdate, so a tick that was already posted cannot call it
                    // again.
                    countdownCallback = null;
                    endUpdate();
                }
            }
            return;
        }

        isStartUpdate = true;
        // 将时间差转换为天、小时、分钟和秒
        String day = TimeUtils.getFitTimeSpanByNow(endTime, 4);

        String content = preText + day + afterText;

        SpannableStringBuilder ssb = new SpannableStringBuilder(content);

        // The colour runs from the end of the trimmed prefix to the start of the suffix. With "剩余
        // " (3 chars, 2 when trimmed), a 5-char span and " 可接诊", the range is 2 to 8. It covers
        // the prefix's trailing space and the span.
        ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.c_E78626)), content.indexOf(preText) + preText.trim().length(), content.indexOf(afterText), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        setText(ssb);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        endUpdate();
    }

    public void endUpdate() {
        // 关闭Timer对象
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public interface CountdownCallback {
        void countdownComplete();
    }

    private CountdownCallback countdownCallback;

    public void setCountdownCallback(CountdownCallback callback) {
        this.countdownCallback = callback;
    }
}
