package com.lanneto.doctor;

import static com.lanneto.doctor.Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;

import com.blankj.utilcode.util.SPUtils;
import com.lanneto.doctor.receiver.JPushReceiver;
import com.lanneto.doctor.ui.act.ChatActivity;
import com.lanneto.doctor.ui.act.FreeZiXunActivity;
import com.lanneto.doctor.ui.act.MainActivity;
import com.lanneto.doctor.ui.act.MineTuWenAnQA;
import com.lanneto.doctor.ui.act.OnlineZiXunActivity;
import com.lanneto.doctor.ui.act.PersonInfoActivity;
import com.lanneto.doctor.ui.act.RegisterResultActivity;
import com.lanneto.doctor.ui.act.SettingActivity;
import com.lanneto.doctor.ui.act.ForgetPasswordActivity;
import com.lanneto.doctor.ui.act.WebViewActivity;
import com.lanneto.doctor.view.CheckLinearLayout;

import java.time.Duration;

import cn.jpush.android.api.NotificationMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The main shell and its tabs, the Mine tab, a tapped push notification. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class MainTabsTest {

    /** A test's main screen still loads when its steps end: its replies arrive here, before the looper is reset for the next test. */
    @After
    public void letRepliesArrive() throws InterruptedException {
        Host.settle();
    }

    /** The bottom bar switches the tabs, and forward(context, 2) brings the Mine tab up. */
    @Test
    public void tabsSwitchAndForwardOpensTheMineTab() {
        Host.server();
        Host.signIn(2);
        String mobile = SPUtils.getInstance().getString("mobile");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        MainActivity main = controller.get();
        ViewPager pager = main.findViewById(R.id.mainViewPager);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(0, checked(main));

        main.findViewById(R.id.mineLinear).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(2, checked(main));
        until(() -> ("医生" + mobile.substring(7)).equals(text(main, R.id.doctorNameText)));
        main.findViewById(R.id.homeLinear).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(0, checked(main));

        MainActivity.Companion.forward(main, 2);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        controller.newIntent(intent);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(2, checked(main));
    }

    /** Swiping the pages moves the bottom bar's highlight along with them. */
    @Test
    public void swipingThePagesMovesTheHighlight() {
        Host.server();
        Host.signIn(2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        ViewPager pager = main.findViewById(R.id.mainViewPager);
        until(() -> pager.getWidth() > 0);
        // A finger dragging the page two thirds of the way to the left, through ViewPager's own drag handling.
        assertTrue(pager.beginFakeDrag());
        for (int i = 0; i < 10; i++) pager.fakeDragBy(-pager.getWidth() / 15f);
        pager.endFakeDrag();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, checked(main));
    }

    /** A main screen recreated (rotation, restore) refreshes the pages it shows on resume. */
    @Test
    public void aRecreatedMainScreenRefreshesItsPages() {
        Host.server();
        int id = Host.signIn(2);
        String name = "医生" + SPUtils.getInstance().getString("mobile").substring(7);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        controller.recreate();
        until(() -> shows(controller.get(), name));
        Host.server().addIncome(id, "12.50", "图文咨询", "", null);
        controller.pause().resume();
        until(() -> shows(controller.get(), "12.5"));
    }

    /** With notifications off the prompt shows and leads to the app's notification settings; with them on it stays away. */
    @Test
    public void notificationPromptShowsOnlyWhenNotificationsAreOff() {
        Host.server();
        Host.signIn(2);
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationsEnabled(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        Dialog prompt = prompt();
        assertTrue(prompt.isShowing());
        assertFalse(shadowOf(prompt).isCancelable());
        prompt.findViewById(R.id.rightTV).performClick();
        assertFalse(prompt.isShowing());
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        shadowOf(nm).setNotificationsEnabled(true);
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        assertSame(prompt, prompt());
    }

    /** The Mine tab shows the profile card, and each menu row opens its screen. */
    @Test
    public void mineTabShowsTheProfileAndItsRowsOpenTheirScreens() {
        Host.server();
        Host.signIn(2);
        String mobile = SPUtils.getInstance().getString("mobile");
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        main.findViewById(R.id.mineLinear).performClick();
        until(() -> ("医生" + mobile.substring(7)).equals(text(main, R.id.doctorNameText)));
        assertEquals("示例医院·内科", text(main, R.id.hospitalText));
        assertEquals(mobile.substring(0, 3) + "****" + mobile.substring(7), text(main, R.id.phoneText));
        assertFalse(text(main, R.id.zhiChengText).isEmpty());

        assertEquals(PersonInfoActivity.class.getName(), tap(main, R.id.mineBack).getComponent().getClassName());
        Intent answers = tap(main, R.id.freeZiXunText);
        assertEquals(MineTuWenAnQA.class.getName(), answers.getComponent().getClassName());
        assertEquals("0", answers.getStringExtra("total"));
        Intent phone = tap(main, R.id.bindPhoneGroup);
        assertEquals(RegisterResultActivity.class.getName(), phone.getComponent().getClassName());
        assertEquals(5, phone.getIntExtra("registerResultStatus", 0));
        assertTrue(phone.getBooleanExtra("notStartLogin", false));
        Intent password = tap(main, R.id.updatePassword);
        assertEquals(ForgetPasswordActivity.class.getName(), password.getComponent().getClassName());
        assertEquals(2, password.getIntExtra("forgetPasswordType", 0));
        assertEquals(SettingActivity.class.getName(), tap(main, R.id.setting).getComponent().getClassName());
    }

    /** A tapped notification opens the page for its go_type, from the push service's context. */
    @Test
    public void tappedPushOpensThePageForItsGoType() {
        int id = Host.signIn(2);
        int order = Host.server().addOrder(id, "13800000002", 2, 41, "咳嗽", null, "20.00", 2);
        Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();

        assertEquals(OnlineZiXunActivity.class.getName(), push("{\"go_type\":1}").getComponent().getClassName());
        Intent chat = push("{\"go_type\":2,\"order_id\":\"" + order + "\"}");
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(String.valueOf(order), chat.getStringExtra("order_id"));
        // The chat screen would take the pushed order id from here; none opens in this test.
        ChatActivity.Companion.setPushOrderId("");

        Intent free = push("{\"go_type\":3}");
        assertEquals(FreeZiXunActivity.class.getName(), free.getComponent().getClassName());
        FreeZiXunActivity list = Robolectric.buildActivity(FreeZiXunActivity.class, free).setup().get();
        assertEquals(1, ((ViewPager) list.findViewById(R.id.freeZiXunViewPager)).getCurrentItem());
        // That page is now on top: another push of the same kind does not stack it again.
        assertNull(push("{\"go_type\":3}"));

        Intent web = push("{\"go_type\":21,\"h5_url\":\"" + Host.server().baseUrl() + "h5/notice\"}");
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(Host.server().baseUrl() + "h5/notice", web.getStringExtra("url"));
    }

    /** A tapped notification with null or empty extras opens nothing, and the tap handling goes on working. */
    @Test
    public void tappedPushWithoutExtrasOpensNothing() {
        Host.signIn(2);
        Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        assertNull(push(null));
        assertNull(push(""));
        assertEquals(OnlineZiXunActivity.class.getName(), push("{\"go_type\":1}").getComponent().getClassName());
    }

    // ---------------------------------------------------------------------------------------------

    /** Delivers a tapped notification's extras to JPushReceiver as the push SDK does; returns what it starts. */
    private static Intent push(String extras) {
        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedActivity() != null) { }
        Intent intent = new Intent(app, JPushReceiver.class).putExtra(NotificationMessage.EXTRA, extras);
        Robolectric.buildService(JPushReceiver.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return shadowOf(app).getNextStartedActivity();
    }

    /** The last notification prompt shown (a MaterialDialog; the tabs' loading dialogs are plain ones). */
    private static Dialog prompt() {
        Dialog last = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof MaterialDialog) last = d;
        return last;
    }

    /** Index of the one checked tab of the bottom bar (-1 if not exactly one). */
    private static int checked(Activity main) {
        int[] ids = {R.id.homeLinear, R.id.kepuLinear, R.id.mineLinear};
        int found = -1;
        for (int i = 0; i < ids.length; i++) {
            if (((CheckLinearLayout) main.findViewById(ids[i])).isChecked()) found = found == -1 ? i : -2;
        }
        return found < 0 ? -1 : found;
    }

    private static boolean shows(Activity activity, String text) {
        return Host.find(activity.getWindow().getDecorView(), v -> v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) != null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Intent tap(Activity main, int id) {
        main.findViewById(id).performClick();
        return shadowOf(main).getNextStartedActivity();
    }
}
