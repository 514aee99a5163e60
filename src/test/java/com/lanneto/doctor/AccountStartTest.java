/*
 * Drives the app's launcher entry under Robolectric against the test server and checks where each
 * start leads: the version check and its update dialog, routing by account status, the privacy
 * consent that gates push and crash reporting, and sessions ended by a newer login or an unknown
 * token. Every test begins with cleared SPUtils preferences and then stores only the values its
 * case needs, such as lastVersionCODE, agreeYinSi or token, before launching. Server replies are
 * shaped through StubServer calls, while the statically imported Host helpers open activities,
 * return the next started intent, tap views and wait for dialogs.
 */
package com.lanneto.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.lanneto.doctor.Host.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import cn.jpush.android.api.JPushInterface;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;
import com.lanneto.doctor.ui.act.LoginActivity;
import com.lanneto.doctor.ui.act.MainActivity;
import com.lanneto.doctor.ui.act.RegisterResultActivity;
import com.lanneto.doctor.ui.act.ZiZhiRenZhengActivity;
import com.lanneto.stub.StubServer;
import com.tencent.bugly.crashreport.CrashReport;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start from the launcher, the privacy consent, and a session ended by a newer login. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class AccountStartTest {
    /**
     * Each test instance fetches the server here; setVersion, setDoctorStatus, loginElsewhere and
     * failNext all go through this reference to shape what the app receives.
     */
    private final StubServer server = Host.server();

    @Before
    public void freshInstall() {
        // Clearing the default SPUtils store makes every test a fresh install: no stored version
        // code, no consent flag and whatever token the test's own signIn stores.
        SPUtils.getInstance().clear();
    }

    @Test
    public void startChecksTheVersionThenOpensTheWorkbenchOfACertifiedDoctor() throws Exception {
        // Storing the current version code marks this version as already started, which skips the
        // first-start login screen that the routing test sees without it.
        Host.signIn(2);
        SPUtils.getInstance().put("lastVersionCODE", AppUtils.getAppVersionCode());
        Activity splash = launch();
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Once the looper has settled, nothing further has been started, so the version check led
        // to no update flow for a certified doctor.
        settle();
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    /**
     * The xxhdpi qualifier makes one dp three pixels, which the margin bound below relies on.
     */
    @Test
    @Config(qualifiers = "w360dp-h720dp-xxhdpi")
    public void aNewerVersionShowsTheUpdateDialogForcedOrNot() throws Exception {
        // blankj's utils keep the first test's application (and its screen) for the whole JVM.
        Utils.init(app());
        String apk = server.baseUrl() + "files/doctor.apk";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // Registering a browser for ACTION_VIEW on the apk URL lets that view intent resolve to an
        // activity when the update button builds its chooser.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(apk)), browser);
        // From the two cases, the third argument decides whether the update is forced; the finally
        // block resets the version to empty so no later test sees an update.
        server.setVersion("v9.0.0", apk, false);
        try {
            launch();
            Dialog dialog = dialog();
            // Idling 100 ms lets the dialog lay out before the positions of its views are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            View update = dialog.findViewById(R.id.dialogUpdate), image = dialog.findViewById(R.id.backgroundImage);
            int[] u = new int[2], im = new int[2];
            update.getLocationInWindow(u);
            image.getLocationInWindow(im);
            // The text and the button sit on the picture: the button spans it less its side margins (3 px a dp here).
            assertTrue(u[0] >= im[0] && u[0] + update.getWidth() <= im[0] + image.getWidth());
            // The button is allowed to lose 80 dp in total; at 3 px per dp that is 240 px, so an
            // image 900 px wide needs a button of at least 660 px.
            assertTrue(update.getWidth() >= image.getWidth() - 80 * 3);
            tap(update);
            Intent chooser = next();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The chooser wraps the view intent, and its data must be exactly the apk URL the
            // server advertised.
            assertEquals(apk, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
            // Starting the download leaves the optional dialog showing until the doctor chooses
            // later.
            assertTrue(dialog.isShowing());
            tap(dialog.findViewById(R.id.dialogLater));
            assertFalse(dialog.isShowing());
            // No lastVersionCODE was stored in this test, so after the dialog is dismissed the
            // start continues to the first-start login screen.
            assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());

            // A forced version with an empty URL: the later and close buttons are hidden, and
            // tapping update only shows a toast, leaving the dialog up and nothing started.
            server.setVersion("v9.0.0", "", true);
            launch();
            Dialog forced = dialog();
            assertEquals(View.GONE, forced.findViewById(R.id.dialogLater).getVisibility());
            assertEquals(View.GONE, forced.findViewById(R.id.dialogClose).getVisibility());
            tap(forced.findViewById(R.id.dialogUpdate));
            assertEquals("下载地址有误,请到应用市场更新", ShadowToast.getTextOfLatestToast());
            assertTrue(forced.isShowing());
            assertNull(shadowOf(app()).getNextStartedActivity());
        } finally {
            server.setVersion("", "", false);
        }
    }

    @Test
    public void startRoutesEachAccountStatusToItsScreenAndOnFromThere() throws Exception {
        // The first start of an installed version asks for a login, token or not.
        Host.signIn(2);
        launch();
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());

        // Every case from here stores the version code through startedFromSplash, so routing
        // depends on the account status alone; status 0 leads to the registered notice whose
        // button opens certification.
        Host.signIn(0);
        RegisterResultActivity result = (RegisterResultActivity) open(startedFromSplash());
        assertEquals("温馨提示", text(result, R.id.centerText));
        assertEquals("您已注册医生帐号", text(result, R.id.topTextView));
        tap(result.findViewById(R.id.loginButton));
        assertEquals(ZiZhiRenZhengActivity.class.getName(), next().getComponent().getClassName());

        // While the account is under review, the result screen hides its button, so there is
        // nothing to go on to.
        Host.signIn(1);
        result = (RegisterResultActivity) open(startedFromSplash());
        assertEquals("审核中", text(result, R.id.centerText));
        assertEquals(View.GONE, result.findViewById(R.id.loginButton).getVisibility());

        // signIn returns the doctor's id, which setDoctorStatus uses to set status 3 with a
        // refusal reason; the reason appears in the second text with the support line, and the
        // button leads back to the certification form.
        int refused = Host.signIn(1);
        server.setDoctorStatus(refused, 3, "执业证书照片不清晰");
        result = (RegisterResultActivity) open(startedFromSplash());
        assertEquals("抱歉！您的帐号申请未通过审核。", text(result, R.id.topTextView));
        assertEquals("原因：执业证书照片不清晰\n如需帮助，请联系客服：400-000-0000", text(result, R.id.secondTextView));
        tap(result.findViewById(R.id.loginButton));
        assertEquals(ZiZhiRenZhengActivity.class.getName(), next().getComponent().getClassName());

        // Status 2 with no reason shows the approval, and its button enters the workbench.
        int approved = Host.signIn(1);
        server.setDoctorStatus(approved, 2, null);
        result = (RegisterResultActivity) open(startedFromSplash());
        assertEquals("审核成功", text(result, R.id.centerText));
        tap(result.findViewById(R.id.loginButton));
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        // Entered once, the next start goes straight to the workbench.
        assertEquals(MainActivity.class.getName(), startedFromSplash().getComponent().getClassName());
    }

    @Test
    public void firstStartAsksForPrivacyConsentThenStartsPushAndCrashReporting() throws Exception {
        // Not yet registered for push: this JVM's earlier consent reached BuguApplication through SPUtils' cache.
        app().getSharedPreferences("jpush_stub", 0).edit().clear().commit();
        launch();
        // A fresh install routes to login, and opening that screen raises the consent dialog
        // before push has registered.
        open(next());
        Dialog consent = dialog();
        assertEquals("", JPushInterface.getRegistrationID(app()));
        // Declining does not leave the flow: it shows an explanation, and confirming that brings
        // up a new consent dialog rather than the first one again.
        tap(consent.findViewById(R.id.dialogCancelText));
        Dialog explain = dialog();
        assertEquals("使用布谷医生服务，需要您同意相关协议，我们将尽全力保障这些信息的安全", text(explain, R.id.dialogContent));
        tap(explain.findViewById(R.id.dialogConfirmText));
        Dialog again = dialog();
        assertNotEquals(explain, again);
        // Only agreeing stores agreeYinSi, and only after that do push registration and crash
        // reporting start.
        tap(again.findViewById(R.id.dialogConfirmText));
        assertFalse(again.isShowing());
        assertTrue(SPUtils.getInstance().getBoolean("agreeYinSi"));
        assertNotEquals("", JPushInterface.getRegistrationID(app()));
        assertEquals("YOUR_BUGLY_APP_ID", CrashReport.getAppID());
        // Agreed once, the next login screen does not ask again.
        open(new Intent(app(), LoginActivity.class));
        // The latest dialog is still the accepted one, so the second login screen raised no new
        // consent dialog.
        assertEquals(again, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aNewerLoginElsewhereEndsThisSessionWithTheServersMessage() throws Exception {
        int id = Host.signIn(2);
        // The version code and the consent flag are both stored, so the only thing left to decide
        // on this start is the session that loginElsewhere has replaced.
        SPUtils.getInstance().put("lastVersionCODE", AppUtils.getAppVersionCode());
        SPUtils.getInstance().put("agreeYinSi", true);
        server.loginElsewhere(id);
        Activity splash = launch();
        Intent login = next();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The token is emptied and autoLogin turned off, so the next start does not try the
        // replaced session again.
        assertEquals("", SPUtils.getInstance().getString("token"));
        assertFalse(SPUtils.getInstance().getBoolean("autoLogin"));
        // Opening the login screen shows the server's message in a dialog that the confirm button
        // dismisses.
        open(login);
        Dialog notice = dialog();
        assertEquals("您的账号已在其他设备登录，如非本人操作请及时修改密码", text(notice, R.id.dialogContent));
        tap(notice.findViewById(R.id.dialogConfirmText));
        assertFalse(notice.isShowing());
    }

    @Test
    public void anUnknownTokenShowsTheExpiredToastAndClosesTheScreens() throws Exception {
        Host.signIn(2);
        // Overwrites the token that signIn stored with one the server does not know.
        SPUtils.getInstance().put("token", "no-such-token");
        SPUtils.getInstance().put("lastVersionCODE", AppUtils.getAppVersionCode());
        Activity splash = launch();
        // waitFor polls until the expired-login toast is the latest one, since the reply arrives
        // asynchronously.
        Host.waitFor(() -> "登录信息失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(splash.isFinishing());
        settle();
        // The splash finishes without starting a login screen; only the toast tells the doctor.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void aProfileWithoutMobileOrWithAnUnknownStatusLeadsToTheLoginScreen() throws Exception {
        Host.signIn(2);
        // Two profiles: an empty masked mobile with status 2 and enter_flag 1, and a masked mobile
        // with status 9, which no other case uses.
        for (String data : new String[]{"\"mobile_star\":\"\",\"status\":2,\"enter_flag\":1", "\"mobile_star\":\"139****0001\",\"status\":9"}) {
            // failNext replaces only the next api/baseinfo reply with this 200 body, so each pass
            // sees exactly one crafted profile and both end on the login screen.
            server.failNext("api/baseinfo", 200, "{\"code\":200,\"msg\":\"success\",\"data\":{" + data + "}}");
            assertEquals(LoginActivity.class.getName(), startedFromSplash().getComponent().getClassName());
        }
    }

    // ------------------------------------------------------------------ helpers

    private static Activity launch() throws Exception {
        // Uses the package manager's launch intent, so whatever activity the manifest marks for
        // the launcher is started, as a home-screen tap would.
        return open(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    /**
     * Stores the current version code to pass the first-start gate, launches, and returns the
     * intent the splash started, so callers test routing alone.
     */
    private static Intent startedFromSplash() throws Exception {
        SPUtils.getInstance().put("lastVersionCODE", AppUtils.getAppVersionCode());
        launch();
        return next();
    }
}
