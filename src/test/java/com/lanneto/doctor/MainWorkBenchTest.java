/*
 * Drives the work bench tab of MainActivity, and WorkBenchFragment hosted on its own, against the
 * server from Host.server(), checking the header, statistics, counters and grid cells, and the
 * dialogs and screens each cell leads to. Most tests seed data on the server, sign a doctor in,
 * open a screen through open(), and poll with Host.until until the asynchronous replies have
 * filled the views. Views are located by their visible label text through find, cell, sub, badge
 * and stat, not by position in the grid. Server state after a tap is read back with Host.api.
 */
package com.lanneto.doctor;

import static com.lanneto.doctor.Host.api;
import static com.lanneto.doctor.Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.blankj.utilcode.util.SPUtils;
import com.google.gson.JsonObject;
import com.lanneto.doctor.network.RequestManager;
import com.lanneto.doctor.ui.act.FreeZiXunActivity;
import com.lanneto.doctor.ui.act.MainActivity;
import com.lanneto.doctor.ui.act.OnlineZiXunActivity;
import com.lanneto.doctor.ui.act.RegisterResultActivity;
import com.lanneto.doctor.ui.act.VoiceScienceActivity;
import com.lanneto.doctor.ui.act.WebViewActivity;
import com.lanneto.doctor.ui.fragment.WorkBenchFragment;
import com.lanneto.stub.StubServer;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The work bench tab of MainActivity against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class MainWorkBenchTest {

    /** Header, statistics and counters as the stand-in holds them; applying for a closed service. */
    @Test
    public void workBenchShowsDoctorAndAppliesForAService() throws Exception {
        // The server is fetched before signIn so the income, order and bookings below can be added
        // for the doctor id that signIn returns.
        StubServer s = Host.server();
        int id = Host.signIn(2);
        String mobile = SPUtils.getInstance().getString("mobile");
        s.addIncome(id, "12.50", "图文咨询", "", null);
        // This single consult order is what makes the 图文咨询 badge read "1" below.
        s.addOrder(id, "13800000001", 1, 30, "头痛", null, "20.00", 2);
        // Two bookings make the 加班门诊 badge read "2".
        s.addBooking(id);
        s.addBooking(id);
        Activity main = open(MainActivity.class, null);
        // Waits for both the grid and the statistics row, because they can arrive in separate
        // replies.
        until(() -> cell(main, "图文咨询") != null && find(main, "本月收益") != null);

        assertNotNull(find(main, "医生" + mobile.substring(7)));
        assertNotNull(find(main, "示例医院"));
        // A single 12.50 income is counted in both this month's and the total earnings, and the
        // trailing zero is dropped, so both show "12.5".
        assertEquals("12.5", stat(main, "本月收益"));
        assertEquals("12.5", stat(main, "累计收益"));
        assertEquals("0", stat(main, "累计回答"));
        JsonObject num = api("GET", "api/get_work_num", null).getAsJsonObject("data");
        assertEquals("1", badge(main, "图文咨询"));
        assertEquals("2", badge(main, "加班门诊"));
        // The 免费咨询 badge has no seeded data, so it is compared with the server's own communt_num:
        // a hidden badge (null) when that is 0, its text otherwise.
        assertEquals(num.get("communt_num").getAsInt() == 0 ? null : num.get("communt_num").getAsString(), badge(main, "免费咨询"));
        // The audio length limits and the base info JSON are written to SPUtils by the work bench
        // load; the values are the server's defaults.
        assertEquals(30, SPUtils.getInstance().getInt("audioMinTimeKey"));
        assertEquals(180, SPUtils.getInstance().getInt("audioMaxTimeKey"));
        assertTrue(SPUtils.getInstance().getString("baseInfoJson").contains("医生" + mobile.substring(7)));

        // 图文咨询 is not open yet: apply, and the cell turns to 审核中.
        assertEquals("申请开通", sub(main, "图文咨询"));
        cell(main, "图文咨询").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("开通图文咨询功能，需提交后等待人工审核！确定提交开通申请吗？", text(dialog, R.id.dialogContent));
        // Confirming closes the dialog and sends the application; the cell's subtitle changes only
        // after the server replies, hence the until on the next step.
        dialog.findViewById(R.id.dialogSureButton).performClick();
        assertFalse(dialog.isShowing());
        until(() -> "审核中".equals(sub(main, "图文咨询")));
        assertEquals("申请已提交，请等待审核", ShadowToast.getTextOfLatestToast());
        // After the application the server reports image_text_open as 1, the same value that shows
        // 审核中 in reviewStatesShowTheirDialogs.
        assertEquals(1, api("GET", "api/baseinfo", null).getAsJsonObject("data").get("image_text_open").getAsInt());
    }

    /** Each open cell leads to its screen. */
    @Test
    public void openCellsLeadToTheirScreens() throws Exception {
        StubServer s = Host.server();
        int id = Host.signIn(2);
        // State 3 for image_text and 2 for audio and book all count as open here: tapping the cell
        // starts its screen instead of showing a dialog.
        s.setServiceState(id, "image_text", 3, null);
        s.setServiceState(id, "audio", 2, null);
        s.setServiceState(id, "book", 2, null);
        Activity main = open(MainActivity.class, null);
        // 科普文章 is used as the readiness check because it is present whatever the service states
        // are.
        until(() -> cell(main, "科普文章") != null);

        assertEquals(FreeZiXunActivity.class.getName(), tap(main, "免费咨询").getComponent().getClassName());
        assertEquals(OnlineZiXunActivity.class.getName(), tap(main, "图文咨询").getComponent().getClassName());
        assertEquals(VoiceScienceActivity.class.getName(), tap(main, "语音科普").getComponent().getClassName());
        Intent book = tap(main, "加班门诊");
        assertEquals(WebViewActivity.class.getName(), book.getComponent().getClassName());
        // The booking and article cells open WebViewActivity with a URL built from the server's
        // base URL, so the whole address is compared.
        assertEquals(Host.server().baseUrl() + "h5/book", book.getStringExtra("url"));
        Intent kepu = tap(main, "科普文章");
        assertEquals(Host.server().baseUrl() + "h5/kepu", kepu.getStringExtra("url"));
        assertEquals("科普文章", kepu.getStringExtra("title"));
    }

    /** A service under review, disabled or rejected shows its state and its dialog, and sends nothing. */
    @Test
    public void reviewStatesShowTheirDialogs() throws Exception {
        StubServer s = Host.server();
        int id = Host.signIn(2);
        // States as this test shows them: 1 is 审核中, 4 is 禁用, and 5 is 申请未通过 together with the
        // reason passed as the last argument.
        s.setServiceState(id, "image_text", 1, null);
        s.setServiceState(id, "audio", 4, null);
        s.setServiceState(id, "book", 5, "资料不全");
        Activity main = open(MainActivity.class, null);
        until(() -> cell(main, "科普文章") != null);

        assertEquals("审核中", sub(main, "图文咨询"));
        cell(main, "图文咨询").performClick();
        // The under-review dialog shows its state in shenHeText, not in dialogContent.
        assertEquals("审核中…", text(ShadowDialog.getLatestDialog(), R.id.shenHeText));

        assertEquals("禁用", sub(main, "语音科普"));
        cell(main, "语音科普").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("请联系平台客服!", text(dialog, R.id.dialogContent));
        // The disabled dialog has only the confirm button; the cancel button is GONE.
        assertEquals(View.GONE, dialog.findViewById(R.id.dialogCancelButton).getVisibility());
        dialog.findViewById(R.id.dialogSureButton).performClick();
        assertFalse(dialog.isShowing());

        assertEquals("申请未通过", sub(main, "加班门诊"));
        cell(main, "加班门诊").performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("申请未通过", text(dialog, R.id.shenHeText));
        // The rejection reason from setServiceState is placed into the dialog text, followed by
        // the help line.
        assertEquals("原因：资料不全 \n 如需帮助，请联系客服：400-000-0000", text(dialog, R.id.dialogContent));
        // audio_open is still 4 after the taps, which shows that opening these dialogs sent no
        // application to the server.
        assertEquals(4, api("GET", "api/baseinfo", null).getAsJsonObject("data").get("audio_open").getAsInt());
    }

    /** Without the network the work bench shows the cached doctor; with no cache it says so. */
    @Test
    public void offlineWorkBenchShowsTheCache() throws Exception {
        Host.server();
        Host.signIn(2);
        String mobile = SPUtils.getInstance().getString("mobile");
        // The first, online open stores the doctor's base info in SPUtils under baseInfoJson,
        // which the offline opens below fall back to.
        Activity online = open(MainActivity.class, null);
        until(() -> find(online, "医生" + mobile.substring(7)) != null);
        String down = System.getProperty("lanneto.server.dev");
        System.setProperty("lanneto.server.dev", "http://127.0.0.1:9/");
        RequestManager.INSTANCE.switchUrl(true);
        try {
            Activity offline = open(MainActivity.class, null);
            until(() -> find(offline, "医生" + mobile.substring(7)) != null);
            // With the cached base info emptied there is nothing to fall back to: the screen shows
            // a toast ending in 数据获取失败 and builds no grid.
            SPUtils.getInstance().put("baseInfoJson", "");
            Activity empty = open(MainActivity.class, null);
            until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(" 数据获取失败"));
            assertNull(cell(empty, "科普文章"));
        } finally {
            System.setProperty("lanneto.server.dev", down);
            RequestManager.INSTANCE.switchUrl(false);
        }
    }

    /** With 图文咨询 hidden the grid has three cells, the third one the articles. */
    @Test
    public void withoutPictureTextTheThirdCellIsTheArticles() throws Exception {
        Host.server();
        Host.signIn(2);
        // WorkBenchFragment is hosted in a plain AppCompatActivity so setDimissTuWen can be called
        // before the fragment's views are created.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        WorkBenchFragment bench = new WorkBenchFragment();
        bench.setDimissTuWen(true);
        // commitNow adds the fragment synchronously, so its load has started before until begins
        // polling.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, bench).commitNow();
        until(() -> cell(host, "免费咨询") != null);
        // With the flag set the grid also has no 加班门诊 cell, and the article cell still opens the
        // h5/kepu page.
        assertNull(cell(host, "加班门诊"));
        assertEquals(Host.server().baseUrl() + "h5/kepu", tap(host, "科普文章").getStringExtra("url"));
    }

    /** Leaving the work bench before its data, or its failure, arrives ends quietly. */
    @Test
    public void leavingBeforeTheReplyArrives() throws Exception {
        StubServer s = Host.server();
        Host.signIn(2);
        // Round 0 leaves with the normal reply pending; round 1 clears the cached base info and
        // makes the next api/baseinfo call fail with a 500 HTML body, so the late reply is a
        // failure with no cache to fall back to.
        for (int round = 0; round < 2; round++) {
            if (round == 1) {
                SPUtils.getInstance().put("baseInfoJson", "");
                s.failNext("api/baseinfo", 500, "<html>Internal Server Error</html>");
            }
            ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
            // The stand-in answers only once the screen is gone.
            synchronized (s) {
                // The fragment is added and the activity destroyed while the server's monitor is
                // held, so its request can only be answered afterwards.
                host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new WorkBenchFragment()).commitNow();
                host.pause().stop().destroy();
            }
            // Host.settle lets the late reply reach the destroyed screen; the test passes as long
            // as nothing throws.
            Host.settle();
        }
    }

    /** A newly certified doctor enters through 立即进入, which records the entry (/api/save_enter). */
    @Test
    public void firstEntryIsSavedThenMainOpens() throws Exception {
        StubServer s = Host.server();
        // Doctor status 2 set after signIn(1) is what RegisterResultActivity with
        // registerResultStatus 3 is opened for below; enter_flag starts at 0.
        int id = Host.signIn(1);
        s.setDoctorStatus(id, 2, null);
        assertEquals(0, api("GET", "api/baseinfo", null).getAsJsonObject("data").get("enter_flag").getAsInt());
        Activity result = open(RegisterResultActivity.class, new Intent().putExtra("registerResultStatus", 3));
        result.findViewById(R.id.loginButton).performClick();
        // The screen finishes only after the save_enter reply, which is why the flag is already 1
        // on the server at the last check.
        until(() -> result.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, api("GET", "api/baseinfo", null).getAsJsonObject("data").get("enter_flag").getAsInt());
    }

    // ---------------------------------------------------------------------------------------------

    private static <T extends Activity> T open(Class<T> type, Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        // putExtras copies the given intent's extras onto an explicit intent for the type; a null
        // extras argument starts the screen with none.
        if (extras != null) intent.putExtras(extras);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static TextView find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search for a shown TextView whose whole text equals text; the first match in
     * child order wins, and hidden views never match.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The grid cell labelled label. */
    private static View cell(Activity main, String label) {
        TextView t = find(main, label);
        // The label must be the grid's own grid2Text view, so a statistic or header with the same
        // words yields null instead of a wrong cell.
        if (t == null || t.getId() != R.id.grid2Text) return null;
        View v = t;
        while (v.findViewById(R.id.grid2SubText) == null) v = (View) v.getParent();
        while (!(v.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) v = (View) v.getParent();
        return v;
    }

    private static String sub(Activity main, String label) {
        TextView t = cell(main, label).findViewById(R.id.grid2SubText);
        // A subtitle that is not VISIBLE counts as absent and yields null, so callers can compare
        // with null.
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
    }

    private static String badge(Activity main, String label) {
        // Same rule for the badge: a hidden indicatorNumber means no count and yields null.
        TextView t = cell(main, label).findViewById(R.id.indicatorNumber);
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
    }

    private static String stat(Activity main, String label) {
        // Each statistic's number sits in textNumber under the same parent as its label.
        return ((TextView) ((View) find(main, label).getParent()).findViewById(R.id.textNumber)).getText().toString();
    }

    private static Intent tap(Activity main, String label) {
        cell(main, label).performClick();
        // Returns null when the tap started no activity, for example when it showed a dialog
        // instead.
        return shadowOf(main).getNextStartedActivity();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
