package com.lanneto.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.SPUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanneto.doctor.ui.act.EditVoiceScienceActivity;
import com.lanneto.doctor.ui.act.MainActivity;
import com.lanneto.doctor.ui.act.PublicVoiceScienceActivity;
import com.lanneto.doctor.ui.act.ScienceDetailActivity;
import com.lanneto.doctor.ui.act.TestActivity;
import com.lanneto.doctor.ui.act.VoiceScienceActivity;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Voice science from the work bench's voice cell, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class VoiceScienceTest {
    /**
     * Id Host.signIn returns for the signed-in doctor; audio() creates every seeded item under it.
     */
    private int me;

    @Before
    public void signIn() {
        Host.server();
        // Storage and microphone permissions are granted up front so the recorder and file access
        // need no runtime prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        me = Host.signIn(2);
        Host.server().setServiceState(me, "audio", 2, "");
    }

    @After
    public void limits() {
        // Recording tests lower the limits to 1 and 2 seconds; putting back 30 and 180 keeps those
        // values from reaching later tests.
        Host.server().setConfig("audio_min_time", "30");
        Host.server().setConfig("audio_max_time", "180");
    }

    /** Tabs with counts, rows per tab, inline play, delete after the confirm dialog. */
    @Test
    public void listShowsCountsPlaysAndDeletes() {
        // Four seeds give the counts asserted below: one with status "1", one with status "2" and
        // a remark, and two with no status (a bare topic and a recorded item), which both land
        // under 审核中.
        int pub = audio("高血压的预防", "1", "");
        audio("糖尿病饮食", null, null);
        Host.server().addAudioTopic(me, "儿童发烧怎么办");
        audio("失眠", "2", "内容不完整");
        // The list opens on 已发布, so row 0 is the one published item.
        VoiceScienceActivity list = openList().get();
        assertEquals("已发布(1)", tab(list, "已发布").getText().toString());
        assertEquals("审核中(2)", tab(list, "审核中").getText().toString());
        assertEquals("审核失败(1)", tab(list, "审核失败").getText().toString());
        View row = row(list, 0);
        assertEquals("高血压的预防", text(row, R.id.title));
        assertEquals("0人听过", text(row, R.id.listenerPersonCount));

        // Registers a 40 s clip with no preparation delay under the row's URL; without it the
        // shadow player has nothing to play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(pub)), new ShadowMediaPlayer.MediaInfo(40000, 0));
        row.findViewById(R.id.voiceStatus).performClick();
        Host.waitFor(() -> icon(row, R.id.voiceStatus) == R.mipmap.ic_pause);
        // Moves the looper clock 1.1 s, just past one second of playback, so the progress label
        // reads 00:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Host.waitFor(() -> "00:01".equals(text(row, R.id.voiceProcess)));

        tab(list, "审核中").performClick();
        Host.waitFor(() -> rows(list) == 2);
        // The topic was added after the recorded item, so it is newest and comes first, offering
        // 去录制 instead of an edit.
        assertEquals("儿童发烧怎么办", text(row(list, 0), R.id.title));
        assertEquals("去录制", text(row(list, 0), R.id.voiceTranStatusAfter));
        assertEquals("待编辑", text(row(list, 1), R.id.voiceTranStatus));
        assertEquals("立即编辑", text(row(list, 1), R.id.voiceTranStatusAfter));
        // Deletes the second row, 糖尿病饮食; the confirm dialog must be answered before the request is
        // sent.
        row(list, 1).findViewById(R.id.deleteImage).performClick();
        click(ShadowDialog.getLatestDialog(), "确定");
        // Both the tab count and the row count must drop, showing the list was reloaded and not
        // only the row removed.
        Host.waitFor(() -> "审核中(1)".equals(tab(list, "审核中").getText().toString()) && rows(list) == 1);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals("儿童发烧怎么办", text(row(list, 0), R.id.title));
    }

    /** The review tab's sub-filters, load-more paging and recycled rows of mixed states. */
    @Test
    public void reviewTabFiltersPagesAndKeepsEachRowsIcon() {
        // One item with text, ten without and a topic: twelve under review, of which the tab's
        // first page shows ten.
        audio("已编辑的", null, null, "已写好的文字");
        for (int i = 0; i < 10; i++) audio("待编辑" + i, null, null);
        Host.server().addAudioTopic(me, "待录制");
        VoiceScienceActivity list = openList().get();
        tab(list, "审核中").performClick();
        // Ten rows, matching the pagesize=10 that items() also sends; the eleventh entry waits for
        // load-more.
        Host.waitFor(() -> rows(list) == 10);
        assertEquals("待录制", text(row(list, 0), R.id.title));
        // Rows further down reuse the views of rows scrolled away; each keeps its own state.
        for (int i = 1; i < 10; i++) {
            View row = row(list, i);
            assertEquals("待编辑", text(row, R.id.voiceTranStatus));
            assertEquals(android.R.drawable.ic_menu_edit, icon(row, R.id.editImage));
        }
        SmartRefreshLayout refresh = list.findViewById(R.id.refreshLayout);
        // Load-more runs its animation on the looper clock, so playUntil advances time while
        // waiting for row 11 (the topic plus ten 待编辑 items).
        refresh.autoLoadMore();
        playUntil(() -> rows(list) == 11);
        Host.server().addAudioTopic(me, "新话题");
        // autoRefresh returns false until the layout can start a refresh, so it is retried while
        // the clock advances.
        playUntil(refresh::autoRefresh);
        // A refresh goes back to page one: ten rows again, the new topic now first.
        playUntil(() -> rows(list) == 10 && "新话题".equals(text(row(list, 0), R.id.title)));

        // The alreadyEdit chip narrows the tab to the one item that has text, whose action reads
        // 再次编辑.
        list.findViewById(R.id.alreadyEdit).performClick();
        Host.waitFor(() -> rows(list) == 1 && "已编辑的".equals(text(row(list, 0), R.id.title)));
        assertEquals("再次编辑", text(row(list, 0), R.id.voiceTranStatusAfter));
        View translating = list.findViewById(R.id.translating);
        translating.performClick();
        // Walks up from the chip to the ViewPager's direct child, so the empty marker is looked
        // for only inside this tab's page.
        View page = translating;
        while (!(page.getParent() instanceof androidx.viewpager.widget.ViewPager)) page = (View) page.getParent();
        View reviewPage = page;
        Host.waitFor(() -> !found(reviewPage, "暂无数据").isEmpty());
    }

    /** Hold to record up to the maximum the work bench stored, listen back, submit; under review, 转写中 until transcribed, then 待编辑 with its text. */
    @Test
    public void recordsAndPublishesANewItem() throws Exception {
        // A 1 s minimum and 2 s maximum let record() end at the maximum quickly.
        Host.server().setConfig("audio_min_time", "1");
        Host.server().setConfig("audio_max_time", "2");
        ActivityController<VoiceScienceActivity> list = openList();
        list.get().findViewById(R.id.publicButton).performClick();
        PublicVoiceScienceActivity rec = open(list.get(), PublicVoiceScienceActivity.class);
        // With the maximum at 2 s the hint's minute figure is 0.
        assertEquals("注：录音时长需大于1秒，小于0分钟", text(rec, R.id.luYinHint));
        ((TextView) rec.findViewById(R.id.scienceTitleEditText)).setText("秋季养生");
        // Holding without release lets the recording run to the 2 s maximum, hence 00:02.
        record(rec, false);
        assertEquals("00:02", text(rec, R.id.voiceDuration));

        // The shadow player knows the new take only once its file is registered, here at 2000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording().getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        rec.findViewById(R.id.voiceStatus).performClick();
        View decor = rec.getWindow().getDecorView();
        playUntil(() -> "00:01".equals(text(rec, R.id.voiceProcess)));
        assertEquals(R.mipmap.ic_pause, icon(decor, R.id.voiceStatus));
        // Playback runs out at 2 s, and the button goes back to the start icon with progress at
        // 00:02.
        playUntil(() -> icon(decor, R.id.voiceStatus) == R.mipmap.ic_start);
        assertEquals("00:02", text(rec, R.id.voiceProcess));

        rec.findViewById(R.id.dialogOk).performClick();
        closeSuccessDialog(rec);
        // Takes the list through leaving and coming back, the way it is shown again after the
        // recorder closes, so it reloads its counts.
        list.pause().stop().restart().start().resume();
        Host.waitFor(() -> "审核中(1)".equals(tab(list.get(), "审核中").getText().toString()));
        JsonObject item = items("0", "0").get(0).getAsJsonObject();
        assertEquals("秋季养生", item.get("title").getAsString());
        assertEquals("00:02", item.get("duration").getAsString());
        byte[] wav = get(item.get("url").getAsString());
        // A 44-byte header plus 32000 bytes for each of the 2 recorded seconds: 44 + 64000 = 64044
        // bytes.
        assertEquals(44 + 2 * 32000, wav.length);
        assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.US_ASCII));

        VoiceScienceActivity shown = list.get();
        tab(shown, "审核中").performClick();
        // The review tab's chips exist only once its page is built.
        Host.waitFor(() -> shown.findViewById(R.id.translating) != null);
        Host.settle(); // the tab's own load (待编辑) answers before the chip is tapped
        shown.findViewById(R.id.translating).performClick();
        Host.waitFor(() -> rows(shown) == 1);
        // Before transcription the translating chip lists the item as 转写中, and its detail shows
        // the placeholder text.
        assertEquals("转写中", text(row(shown, 0), R.id.voiceTranStatus));
        row(shown, 0).performClick();
        assertEquals("文字正在转译中", text(open(shown, ScienceDetailActivity.class), R.id.voiceContext));
        // Completing the transcription server-side moves the item into the waitEdit chip, where
        // tapping it opens the editor with the text.
        Host.server().finishTranscription(item.get("id").getAsInt(), "秋季宜润燥");
        shown.findViewById(R.id.waitEdit).performClick();
        Host.waitFor(() -> rows(shown) == 1 && "待编辑".equals(text(row(shown, 0), R.id.voiceTranStatus)));
        row(shown, 0).performClick();
        assertEquals("秋季宜润燥", text(open(shown, EditVoiceScienceActivity.class), R.id.scienceContentEditText));
    }

    /** A topic's record icon opens the recorder; too short a take is refused; re-recording goes to api/audio/edit. */
    @Test
    public void topicIsRecordedAfterATooShortTake() throws Exception {
        Host.server().setConfig("audio_min_time", "1");
        Host.server().setConfig("audio_max_time", "2");
        // The topic id is kept to check that the upload edited this topic and created no new item.
        int topic = Host.server().addAudioTopic(me, "儿童发烧怎么办");
        VoiceScienceActivity list = openList().get();
        tab(list, "审核中").performClick();
        Host.waitFor(() -> rows(list) == 1);
        row(list, 0).findViewById(R.id.editImage).performClick();
        PublicVoiceScienceActivity rec = open(list, PublicVoiceScienceActivity.class);
        assertEquals("儿童发烧怎么办", text(rec, R.id.scienceTitleEditText));
        // Releasing at once gives a take under the 1 s minimum, which submit refuses with a toast.
        record(rec, true);
        rec.findViewById(R.id.dialogOk).performClick();
        assertEquals("录音小于 1 秒,请重新录制音频", ShadowToast.getTextOfLatestToast());
        rec.findViewById(R.id.reRecording).performClick();
        // Re-recording switches back to the recording view from the finished-take view.
        assertEquals(View.VISIBLE, rec.findViewById(R.id.recodingUi).getVisibility());
        assertEquals(View.GONE, rec.findViewById(R.id.startUI).getVisibility());
        record(rec, false);
        // Re-recording drops the take: a submit before the next one is refused, not an upload of the deleted file.
        rec.findViewById(R.id.reRecording).performClick();
        // Clears the earlier identical toast so the next assertion proves a new refusal was shown.
        ShadowToast.reset();
        rec.findViewById(R.id.dialogOk).performClick();
        assertEquals("录音小于 1 秒,请重新录制音频", ShadowToast.getTextOfLatestToast());
        record(rec, false);
        rec.findViewById(R.id.dialogOk).performClick();
        closeSuccessDialog(rec);
        JsonObject item = items("0", "0").get(0).getAsJsonObject();
        // Same id as the topic: the take went to api/audio/edit on the topic.
        assertEquals(topic, item.get("id").getAsInt());
        assertEquals(0, item.get("tran_status_val").getAsInt());
        assertEquals("00:02", item.get("duration").getAsString());
    }

    /** A row waiting for its text opens the editor; title capped at 35, both fields required, saved by api/audio/edit. */
    @Test
    public void editorSavesTitleAndText() {
        audio("糖尿病饮食", null, null);
        VoiceScienceActivity list = openList().get();
        tab(list, "审核中").performClick();
        Host.waitFor(() -> rows(list) == 1);
        row(list, 0).performClick();
        EditVoiceScienceActivity edit = open(list, EditVoiceScienceActivity.class);
        TextView title = edit.findViewById(R.id.scienceTitleEditText), content = edit.findViewById(R.id.scienceContentEditText);
        assertEquals("糖尿病饮食", title.getText().toString());
        // audio() seeds every item with duration 00:40.
        assertEquals("00:40", text(edit, R.id.voiceDuration));
        // Content is empty, so submit is refused before the title is checked.
        edit.findViewById(R.id.dialogOk).performClick();
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        title.setText("");
        edit.findViewById(R.id.dialogOk).performClick();
        assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
        // Forty characters; the title field keeps the first 35 and its counter reads 35 / 35.
        String long40 = "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十";
        title.setText(long40);
        assertEquals(long40.substring(0, 35), title.getText().toString());
        assertEquals("35 / 35", text(edit, R.id.scienceTitleCount));
        content.setText("少吃糖，多运动");
        edit.findViewById(R.id.dialogOk).performClick();
        // The editor closes itself once the save succeeds.
        Host.waitFor(edit::isFinishing);
        assertEquals("编辑成功", ShadowToast.getTextOfLatestToast());
        // The saved item is found under a different filter pair from the one it was seeded in,
        // with the capped title and the new text.
        JsonObject item = items("0", "2").get(0).getAsJsonObject();
        assertEquals(long40.substring(0, 35), item.get("title").getAsString());
        assertEquals("少吃糖，多运动", item.get("content").getAsString());
    }

    /** A published row opens its detail, which shows the item and plays it. */
    @Test
    public void detailShowsAndPlays() {
        int pub = audio("高血压的预防", "1", "");
        VoiceScienceActivity list = openList().get();
        row(list, 0).performClick();
        ScienceDetailActivity detail = open(list, ScienceDetailActivity.class);
        assertEquals("高血压的预防", text(detail, R.id.titleText));
        // A new item has no listeners and, seeded with empty text, the placeholder content.
        assertEquals("收听：0", text(detail, R.id.listenerCountText));
        assertEquals("文字正在转译中", text(detail, R.id.voiceContext));
        assertEquals("00:40", text(detail, R.id.voiceDuration));
        // A 65 s source: once playing, the duration label changes from the seeded 00:40 to the
        // player's 01:05.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(pub)), new ShadowMediaPlayer.MediaInfo(65000, 0));
        detail.findViewById(R.id.voiceStatus).performClick();
        Host.waitFor(() -> icon(detail.getWindow().getDecorView(), R.id.voiceStatus) == R.mipmap.ic_pause);
        assertEquals("01:05", text(detail, R.id.voiceDuration));
        // 2.1 s of looper time, so progress reads 00:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        Host.waitFor(() -> "00:02".equals(text(detail, R.id.voiceProcess)));
        // A second tap pauses, which brings back the start icon.
        detail.findViewById(R.id.voiceStatus).performClick();
        assertEquals(R.mipmap.ic_start, icon(detail.getWindow().getDecorView(), R.id.voiceStatus));
    }

    /** A delete confirmed before the list reloads after another delete removes the row tapped, not the one below. */
    @Test
    public void secondDeleteBeforeTheReloadRemovesTheRowTapped() {
        // Seeded oldest first, so newest first the list reads 一, 二, 三, 四.
        for (String title : new String[] {"四", "三", "二", "一"}) audio(title, null, null);
        VoiceScienceActivity list = openList().get();
        tab(list, "审核中").performClick();
        Host.waitFor(() -> rows(list) == 4);
        // Holds the adapter on screen now, so the wait below reads its own count even if a reload
        // later swaps the adapter.
        RecyclerView.Adapter<?> shown = list.getMVoiceScienceAdapter();
        // After the first delete the reload fails, so the adapter only drops the row locally and
        // leaves three rows.
        Host.server().failNext("api/audio/list", 200, Host.BUSY); // the reload after the first delete fails
        row(list, 1).findViewById(R.id.deleteImage).performClick();
        click(ShadowDialog.getLatestDialog(), "确定");
        // Row 1 is now 三; confirming its delete must remove 三, not 四 below it.
        Host.waitFor(() -> shown.getItemCount() == 3);
        View next = row(list, 1);
        assertEquals("三", text(next, R.id.title));
        next.findViewById(R.id.deleteImage).performClick();
        click(ShadowDialog.getLatestDialog(), "确定");
        // Two left server-side, 一 and 四, with 四 second.
        Host.waitFor(() -> items("0", "1").size() == 2);
        assertEquals("四", items("0", "1").get(1).getAsJsonObject().get("title").getAsString());
    }

    /** Rows show where a comma is the decimal separator. */
    @Test
    public void rowsShowInACommaDecimalLocale() {
        audio("高血压的预防", "1", "");
        Locale locale = Locale.getDefault();
        // Germany's default locale writes decimals with a comma; the finally block restores the
        // old default so later tests are not affected.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("高血压的预防", text(row(openList().get(), 0), R.id.title));
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** A refresh while a row plays releases that row's player. */
    @Test
    public void refreshReleasesThePlayingRowsPlayer() {
        int pub = audio("高血压的预防", "1", "");
        VoiceScienceActivity list = openList().get();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(pub)), new ShadowMediaPlayer.MediaInfo(40000, 0));
        View row = row(list, 0);
        row.findViewById(R.id.voiceStatus).performClick();
        Host.waitFor(() -> icon(row, R.id.voiceStatus) == R.mipmap.ic_pause);
        // The adapter is replaced on refresh, and the player it held must end up released
        // (State.END).
        VoiceScienceActivity.VoiceScienceAdapter shown = list.getMVoiceScienceAdapter();
        MediaPlayer player = shown.getMediaPlayer();
        playUntil(((SmartRefreshLayout) list.findViewById(R.id.refreshLayout))::autoRefresh);
        playUntil(() -> list.getMVoiceScienceAdapter() != shown);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    /** A refresh that fails still ends. */
    @Test
    public void failedRefreshEnds() {
        audio("高血压的预防", "1", "");
        SmartRefreshLayout refresh = openList().get().findViewById(R.id.refreshLayout);
        // The refresh's list request fails; the layout must still return to RefreshState.None.
        Host.server().failNext("api/audio/list", 200, Host.BUSY);
        playUntil(refresh::autoRefresh);
        playUntil(() -> refresh.getState() == RefreshState.None);
    }

    /** Play tapped again while the clip prepares releases the first player. */
    @Test
    public void editorReleasesAReplacedPlayer() {
        // Both screens are checked with the same double tap, once on the editor and once on the
        // detail.
        tapPlayTwice(player(false));
    }

    @Test
    public void detailReleasesAReplacedPlayer() {
        tapPlayTwice(player(true));
    }

    /** Leaving while a clip plays ends its progress updates quietly. */
    @Test
    public void listLeftWhilePlaying() throws Exception {
        int pub = audio("高血压的预防", "1", "");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(pub)), new ShadowMediaPlayer.MediaInfo(40000, 0));
        ActivityController<VoiceScienceActivity> list = openList();
        // Building row 0 lays it out, so the play button that leaveWhilePlaying looks up exists.
        row(list.get(), 0);
        leaveWhilePlaying(list);
    }

    @Test
    public void editorLeftWhilePlaying() throws Exception {
        leaveWhilePlaying(player(false));
    }

    @Test
    public void detailLeftWhilePlaying() throws Exception {
        leaveWhilePlaying(player(true));
    }

    /** The test screen opens at the end of its hundred rows. */
    @Test
    public void testScreenShowsItsList() {
        // setup() runs the activity through create, start and resume.
        TestActivity screen = Robolectric.buildActivity(TestActivity.class).setup().get();
        RecyclerView rows = screen.findViewById(R.id.chatRecyclerView);
        // The layout pass binds rows; position 99 has a view holder only if the list opened at its
        // end.
        layout(screen);
        assertEquals(100, rows.getAdapter().getItemCount());
        assertEquals("position:99", text(rows.findViewHolderForAdapterPosition(99).itemView, R.id.sendText));
        // Sending has no assertion here; the tap must only complete without an exception.
        screen.findViewById(R.id.doSendButton).performClick();
    }

    /** The work bench, then its voice cell, as a certified doctor reaches the list. */
    private static ActivityController<VoiceScienceActivity> openList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArrayList<View> cell = new ArrayList<>();
        Host.waitFor(() -> {
            layout(main);
            cell.clear();
            cell.addAll(found(main.findViewById(R.id.workRecyclerView), "语音科普"));
            // Also waits for the stored maximum recording time, which the recorder later uses to
            // limit a take.
            return !cell.isEmpty() && SPUtils.getInstance().getInt("audioMaxTimeKey") > 0;
        });
        View item = cell.get(0);
        while (!(item.getParent() instanceof RecyclerView)) item = (View) item.getParent();
        item.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(VoiceScienceActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<VoiceScienceActivity> list = Robolectric.buildActivity(VoiceScienceActivity.class, next).setup();
        // Ready once an adapter exists, or the page shows 暂无数据 when the tab has no items.
        Host.waitFor(() -> list.get().getMVoiceScienceAdapter() != null || !found(list.get().findViewById(R.id.myDetailViewPager), "暂无数据").isEmpty());
        return list;
    }

    /** The detail of a published 40 s clip, or the editor of one waiting for its text, opened from the list. */
    private ActivityController<? extends Activity> player(boolean detail) {
        // Status "1" makes the item open its detail from the first tab; no status leaves it under
        // review, where a tap opens the editor.
        int id = audio("高血压的预防", detail ? "1" : null, detail ? "" : null);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(id)), new ShadowMediaPlayer.MediaInfo(40000, 0));
        VoiceScienceActivity list = openList().get();
        if (!detail) {
            tab(list, "审核中").performClick();
            Host.waitFor(() -> rows(list) == 1);
        }
        row(list, 0).performClick();
        // Returns the controller, not the activity, so callers can drive its lifecycle.
        return detail ? start(list, ScienceDetailActivity.class) : start(list, EditVoiceScienceActivity.class);
    }

    private static void tapPlayTwice(ActivityController<? extends Activity> screen) {
        ArrayList<MediaPlayer> players = new ArrayList<>();
        // Collects each MediaPlayer as it is created, so two taps must yield exactly two players.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        View play = screen.get().findViewById(R.id.voiceStatus);
        play.performClick();
        play.performClick();
        Host.waitFor(() -> icon(screen.get().getWindow().getDecorView(), R.id.voiceStatus) == R.mipmap.ic_pause);
        assertEquals(2, players.size());
        // The first player, replaced by the second tap, must have been released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    /** Plays, lets the progress timer post its updates, then stops the screen before they run. */
    private static void leaveWhilePlaying(ActivityController<? extends Activity> screen) throws InterruptedException {
        screen.get().findViewById(R.id.voiceStatus).performClick();
        Host.waitFor(() -> icon(screen.get().getWindow().getDecorView(), R.id.voiceStatus) == R.mipmap.ic_pause);
        // Real time passes here, not looper time, so anything timed by the wall clock gets to
        // post; stopping the screen and then idling runs what was posted, which must not throw.
        Thread.sleep(600);
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T open(Activity from, Class<T> type) {
        return start(from, type).get();
    }

    private static <T extends Activity> ActivityController<T> start(Activity from, Class<T> type) {
        // Takes the intent the last tap started and checks it targets the expected activity before
        // building it.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup();
    }

    /** Holds the record button until the recording ends: at once (release) or at the maximum length. */
    private static void record(PublicVoiceScienceActivity rec, boolean release) {
        View button = rec.findViewById(R.id.startVoiceImage);
        button.performLongClick();
        // An ACTION_UP ends the hold at once; without it recording runs to the maximum length.
        if (release) button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // The finished-take view appearing marks the recording as ended.
        Host.waitFor(() -> rec.findViewById(R.id.startUI).getVisibility() == View.VISIBLE);
    }

    /** Lets the main looper's clock advance (playback, refresh animations) until done holds. */
    private static void playUntil(java.util.function.BooleanSupplier done) {
        Host.waitFor(() -> {
            // Each poll moves the main looper 100 ms, so animations and playback progress advance
            // between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return done.getAsBoolean();
        });
    }

    /** The newest WAV file RecordUtils wrote. */
    private static File recording() {
        File dir = RuntimeEnvironment.getApplication().getExternalCacheDir();
        // Falls back to internal cache when no external cache dir is available.
        if (dir == null) dir = RuntimeEnvironment.getApplication().getCacheDir();
        File newest = null;
        // Keeps the latest-modified .wav; the >= means a tie goes to the file listed later.
        for (File f : dir.listFiles()) if (f.getName().endsWith(".wav") && (newest == null || f.lastModified() >= newest.lastModified())) newest = f;
        assertNotNull(newest);
        return newest;
    }

    private static void closeSuccessDialog(Activity rec) {
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !found(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "好的").isEmpty());
        click(ShadowDialog.getLatestDialog(), "好的");
        // Tapping 好的 must also close the recorder.
        assertTrue(rec.isFinishing());
    }

    /** The tab title starting with name (the count follows it). */
    private static TextView tab(VoiceScienceActivity list, String name) {
        ArrayList<View> out = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches case-insensitive substrings, so a name finds its tab
        // whatever count follows it.
        list.findViewById(R.id.magicIndicator).findViewsWithText(out, name, View.FIND_VIEWS_WITH_TEXT);
        return (TextView) out.get(0);
    }

    private static int rows(VoiceScienceActivity list) {
        RecyclerView.Adapter<?> a = list.getMVoiceScienceAdapter();
        // -1 before any adapter exists, so a wait for a row count never passes before the list
        // loads.
        return a == null ? -1 : a.getItemCount();
    }

    /** The row at position in the current tab's list, scrolled into view. */
    private static View row(VoiceScienceActivity list, int position) {
        // Each ViewPager page has its own RecyclerView; the one holding the current adapter is the
        // shown tab.
        RecyclerView rv = recycler(list.findViewById(R.id.myDetailViewPager), list.getMVoiceScienceAdapter());
        // Scroll then lay out so the holder for position is bound; an off-screen position would
        // otherwise have none.
        rv.scrollToPosition(position);
        layout(list);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static RecyclerView recycler(View view, RecyclerView.Adapter<?> adapter) {
        // Depth-first search; returns null when no RecyclerView under view holds adapter.
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() == adapter) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView r = recycler(((ViewGroup) view).getChildAt(i), adapter);
                if (r != null) return r;
            }
        }
        return null;
    }

    private static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Measures and lays out the window at the display size set by the qualifiers, so views get
        // positions and RecyclerViews bind rows.
        int w = decor.getResources().getDisplayMetrics().widthPixels, h = decor.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
    }

    /** Shown views whose text is exactly text. */
    private static ArrayList<View> found(View root, String text) {
        ArrayList<View> out = new ArrayList<>();
        root.findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches substrings; this keeps only views whose whole text equals
        // text.
        out.removeIf(v -> !text.equals(((TextView) v).getText().toString()));
        return out;
    }

    private static void click(Dialog dialog, String label) {
        // Taps the first view labelled exactly label; get(0) throws if the dialog shows no such
        // label.
        found(dialog.getWindow().getDecorView(), label).get(0).performClick();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View root, int id) {
        // Compares icons by the resource id each drawable was created from, e.g.
        // R.mipmap.ic_pause.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String url(int audioId) {
        // The same URL is posted as the item's url in audio() and registered with
        // ShadowMediaPlayer, so the two must match.
        return Host.server().baseUrl() + "files/v" + audioId + ".wav";
    }

    /** A recorded item of 40 s (api/audio/edit on a topic), transcribed with no text (待编辑, or 已编辑 with text), then reviewed to status. */
    private int audio(String title, String status, String remark, String... text) {
        // Starts as a topic; the edit below with url and duration turns it into a recorded item.
        int id = Host.server().addAudioTopic(me, title);
        JsonObject body = new JsonObject();
        body.addProperty("id", id);
        body.addProperty("url", url(id));
        body.addProperty("duration", "00:40");
        api("POST", "api/audio/edit", body);
        // Empty text completes transcription without content; a text argument is then saved by a
        // second edit.
        Host.server().finishTranscription(id, "");
        if (text.length > 0) {
            body = new JsonObject();
            body.addProperty("id", id);
            body.addProperty("content", text[0]);
            api("POST", "api/audio/edit", body);
        }
        // With no status the item stays under review.
        if (status != null) Host.server().setAudioStatus(id, status, remark);
        return id;
    }

    /** What the stand-in lists for this doctor (status, tran_status), newest first. */
    private static JsonArray items(String status, String tran) {
        return api("GET", "api/audio/list?page=1&pagesize=10&status=" + status + "&tran_status=" + tran, null)
                .getAsJsonObject().getAsJsonArray("list");
    }

    private static JsonElement api(String method, String path, JsonObject body) {
        try {
            JsonObject reply = Host.api(method, path, body == null ? null : body.toString());
            // Fails with the whole reply as the message when the code is not 200, and returns only
            // data.
            assertEquals(reply.toString(), 200, reply.get("code").getAsInt());
            return reply.get("data");
        } catch (Exception e) {
            // Wraps checked exceptions so callers and lambdas need not declare them.
            throw new RuntimeException(e);
        }
    }

    private static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
