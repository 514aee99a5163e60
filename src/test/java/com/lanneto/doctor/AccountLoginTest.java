/*
 * Drives the login and registration screens under Robolectric against a stub server, checking the
 * intents that get started, the stored preferences and the toasts shown. Each test creates its own
 * doctor with a fresh 137 number from a static counter, so no two tests in this class reuse an
 * account. Screens are reached through the launcher intent via loginScreen. Every login goes
 * through logIn, which ticks the agreement only while it is unticked. Tests that change
 * process-wide state, such as the default uncaught-exception handler, the dev server property or
 * the request URL, put it back in a finally block.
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
import android.os.Looper;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.lanneto.doctor.network.RequestManager;
import com.lanneto.doctor.ui.act.MainActivity;
import com.lanneto.doctor.ui.act.RegisterActivity;
import com.lanneto.doctor.ui.act.RegisterResultActivity;
import com.lanneto.doctor.ui.act.ShowLawActivity;
import com.lanneto.doctor.ui.act.ZiZhiRenZhengActivity;
import com.lanneto.stub.StubServer;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Logging in by password or SMS code, the hidden server switch, and registering. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class AccountLoginTest {
    /**
     * Static so the count keeps climbing across tests, since JUnit builds a new instance for each
     * test method.
     */
    private static int mobiles;
    private final StubServer server = Host.server();

    @Before
    public void consentGiven() {
        // Clearing drops any token, autoLogin or debugEnv left by an earlier test, so each test
        // starts with only agreeYinSi stored.
        SPUtils.getInstance().clear();
        SPUtils.getInstance().put("agreeYinSi", true);
    }

    @Test
    public void passwordLoginStoresTheTokenAndOpensTheWorkbenchOnce() throws Exception {
        String mobile = mobile();
        int id = server.createDoctor(mobile, "pw123456", 2);
        Activity login = loginScreen();
        logIn(login, mobile, "pw123456");
        // next() yields the next started intent; the workbench must be the first one.
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertEquals(server.tokenOf(id), SPUtils.getInstance().getString("token"));
        assertEquals(mobile, SPUtils.getInstance().getString("mobile"));
        assertTrue(SPUtils.getInstance().getBoolean("autoLogin"));
        assertTrue(login.isFinishing());
        // Once queued work has run out, no second activity may have been started, so the login
        // result was acted on only once.
        settle();
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void smsLoginCountsDownAndOpensOneResultScreenWithItsTexts() throws Exception {
        String mobile = mobile();
        server.createDoctor(mobile, "pw123456", 0);
        Activity login = loginScreen();
        type(login, R.id.usernameEditText, mobile);
        tap(login.findViewById(R.id.smsLogin));
        // In SMS mode the forget-password link is hidden.
        assertEquals(View.GONE, login.findViewById(R.id.forgetPasswordText).getVisibility());
        TextView getSms = login.findViewById(R.id.getSms);
        tap(getSms);
        // contentEquals is used because getText returns a CharSequence, not a String.
        Host.waitFor(() -> "60 s 后重新获取".contentEquals(getSms.getText()));
        assertFalse(getSms.isEnabled());
        // Advancing the paused main looper by 61 s, one second past the countdown, lets every tick
        // run, so the button must be back to its first text and enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("获取验证码", getSms.getText().toString());
        assertTrue(getSms.isEnabled());
        // In SMS mode the password field takes the code; the one the stub server recorded for
        // purpose "login" is typed there.
        logIn(login, mobile, server.lastSmsCode(mobile, "login"));
        Intent result = next();
        assertEquals(RegisterResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("您已注册医生帐号", result.getStringExtra("content"));
        settle();
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void loginRefusesBadInputAndShowsTheServersError() throws Exception {
        String mobile = mobile();
        server.createDoctor(mobile, "right123", 2);
        Activity login = loginScreen();
        type(login, R.id.usernameEditText, mobile);
        type(login, R.id.passwordEditText, "wrong123");
        // The agreement is still unticked because only logIn ticks it, so this first refusal is
        // about consent even though the number is valid.
        tap(login.findViewById(R.id.loginButton));
        assertEquals("请阅读并同意用户协议和隐私政策", ShadowToast.getTextOfLatestToast());
        // logIn ticks the agreement first, so this refusal comes from the 10-digit number.
        logIn(login, "1380013800", "wrong123");
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        type(login, R.id.usernameEditText, mobile);
        tap(login.findViewById(R.id.loginButton));
        // A wrong password does reach the server, whose error follows the failure prefix, and no
        // dialog may be left showing.
        Host.waitFor(() -> "登录失败账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        tap(login.findViewById(R.id.smsLogin));
        // A made-up code, typed into the same field now that SMS mode is on.
        type(login, R.id.passwordEditText, "000000");
        tap(login.findViewById(R.id.loginButton));
        Host.waitFor(() -> "登录失败验证码错误或已过期".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // After the failed attempts nothing has been started and no token has been stored.
        settle();
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals("", SPUtils.getInstance().getString("token"));
        // Back in account mode, the right password still logs in, so the failures left the screen
        // usable.
        tap(login.findViewById(R.id.accountLogin));
        logIn(login, mobile, "right123");
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
    }

    /** Replies that are no JSON or outside HTTP 2xx end as a failure on screen; one past the first megabyte is read whole. */
    @Test
    public void brokenRepliesFailOnScreenAndLongOnesAreRead() throws Exception {
        // An array so that the handler lambda can store the throwable it catches.
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // On Android an exception left on any thread ends the app.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        try {
            String mobile = mobile();
            server.createDoctor(mobile, "pw123456", 2);
            Activity login = loginScreen();
            // Each entry is a three-digit HTTP status followed by its body: an HTML error page, a
            // 200 with an empty body, and JSON with an error status.
            String[] replies = {"502<html><body>Bad Gateway</body></html>", "200", "500{\"code\":500,\"msg\":\"服务器错误\"}"};
            for (String reply : replies) {
                server.failNext("api/token", Integer.parseInt(reply.substring(0, 3)), reply.substring(3));
                // Resetting stops the wait below from being satisfied by the previous round's
                // toast.
                ShadowToast.reset();
                logIn(login, mobile, "pw123456");
                // String.valueOf turns a missing toast into the text "null" rather than a
                // NullPointerException.
                Host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("登录失败"));
                assertFalse(ShadowDialog.getLatestDialog().isShowing());
            }
            tap(login.findViewById(R.id.smsLogin));
            // A JSON body of more than 1 << 20 = 1,048,576 dashes plus its wrapping must still be
            // parsed as a success, and the countdown starting shows that it was.
            server.failNext("api/sendsms", 200, "{\"code\":200,\"msg\":\"" + "-".repeat(1 << 20) + "\"}");
            tap(login.findViewById(R.id.getSms));
            Host.waitFor(() -> "60 s 后重新获取".equals(text(login, R.id.getSms)));
            // No exception reached any thread while the test ran.
            assertNull(crash[0]);
        } finally {
            // Restores the handler so that later tests keep the default behaviour.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void theHiddenSwitchSendsRequestsToTheOtherServerAndKeepsTheChoice() throws Exception {
        StubServer dev = StubServer.start(0);
        try {
            // Points the dev property at the second server, which alone holds this doctor, so a
            // successful login shows which server got the request.
            System.setProperty("lanneto.server.dev", dev.baseUrl());
            String mobile = mobile();
            int id = dev.createDoctor(mobile, "pw123456", 2);
            Activity login = loginScreen();
            Dialog before = ShadowDialog.getLatestDialog();
            // Seven taps on the logo must open no dialog; the eighth opens the server choice.
            for (int i = 0; i < 7; i++) tap(login.findViewById(R.id.logo));
            assertEquals(before, ShadowDialog.getLatestDialog());
            tap(login.findViewById(R.id.logo));
            tap(dialog().findViewById(R.id.debugText));
            // Choosing the debug entry is stored as debugEnv.
            assertTrue(SPUtils.getInstance().getBoolean("debugEnv"));
            logIn(login, mobile, "pw123456");
            assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
            assertEquals(dev.tokenOf(id), SPUtils.getInstance().getString("token"));

            // On a new login screen the switch is set back to release; the doctor exists only on
            // the dev server, so the same login now fails as a wrong account.
            login = loginScreen();
            for (int i = 0; i < 8; i++) tap(login.findViewById(R.id.logo));
            tap(dialog().findViewById(R.id.releaseText));
            assertFalse(SPUtils.getInstance().getBoolean("debugEnv"));
            logIn(login, mobile, "pw123456");
            Host.waitFor(() -> "登录失败账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // The property is pointed back at the shared server and the request manager at
            // release, so later tests are not sent to a stopped server.
            System.setProperty("lanneto.server.dev", Host.server().baseUrl());
            RequestManager.INSTANCE.switchUrl(false);
            dev.stop();
        }
    }

    @Test
    public void registerPicksATitleVerifiesThePhoneAndOpensTheResultScreen() throws Exception {
        Activity login = loginScreen();
        tap(login.findViewById(R.id.registerText));
        Activity register = open(next());
        type(register, R.id.nameEditText, "张医生");
        type(register, R.id.chuZhenDoctorEditText, "第一医院");
        type(register, R.id.chuZhenKeShiEditText, "儿科");
        tap(register.findViewById(R.id.zhiChengEditText));
        // The picker opens once the titles have arrived.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof NumberPicker) != null);
        Dialog picker = ShadowDialog.getLatestDialog();
        NumberPicker column = (NumberPicker) find(picker.getWindow().getDecorView(), v -> v instanceof NumberPicker);
        // The entry at picker value 2 must be the title asserted below.
        column.setValue(2);
        // The confirm button is found by its text.
        tap(find(picker.getWindow().getDecorView(), v -> v instanceof TextView && "确定".contentEquals(((TextView) v).getText())));
        assertEquals("主治医师", text(register, R.id.zhiChengEditText));
        String mobile = mobile();
        type(register, R.id.phoneNumberEditText, mobile);
        tap(register.findViewById(R.id.getSms));
        // Waiting for the success toast ensures the server has recorded the code before it is
        // read.
        Host.waitFor(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
        type(register, R.id.smsEditText, server.lastSmsCode(mobile, "reg"));
        type(register, R.id.passwordEditText, "pw123456");
        // Tapping the agreement text opens the agreement page.
        tap(register.findViewById(R.id.agreeTextView));
        assertEquals("agreement", next().getStringExtra(ShowLawActivity.type));
        tap(register.findViewById(R.id.loginNoAgreeImageView));
        tap(register.findViewById(R.id.okButton));

        // A completed registration also signs in: the stored token belongs to the new doctor.
        Intent result = next();
        assertEquals(RegisterResultActivity.class.getName(), result.getComponent().getClassName());
        assertTrue(register.isFinishing());
        int id = server.doctorIdByMobile(mobile);
        assertNotEquals(-1, id);
        assertEquals(server.tokenOf(id), SPUtils.getInstance().getString("token"));
        Activity screen = open(result);
        assertEquals("注册成功", text(screen, R.id.centerText));
        assertEquals("恭喜您，注册成功！", text(screen, R.id.topTextView));
        // The result screen's button leads on to the qualification screen.
        tap(screen.findViewById(R.id.loginButton));
        assertEquals(ZiZhiRenZhengActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void registerChecksTheFormInOrderAndWantsTheAgreementOpenedBeforeTicking() throws Exception {
        Activity register = open(new Intent(app(), RegisterActivity.class));
        // With the form empty, the name is checked first.
        tap(register.findViewById(R.id.okButton));
        assertEquals("请输入正确的姓名", ShadowToast.getTextOfLatestToast());
        type(register, R.id.nameEditText, "张医生");
        type(register, R.id.chuZhenDoctorEditText, "第一医院");
        type(register, R.id.chuZhenKeShiEditText, "儿科");
        tap(register.findViewById(R.id.okButton));
        assertEquals("请输入职称", ShadowToast.getTextOfLatestToast());
        ((TextView) register.findViewById(R.id.zhiChengEditText)).setText("主治医师");
        // This number is refused before any code is requested.
        type(register, R.id.phoneNumberEditText, "2381234567");
        tap(register.findViewById(R.id.getSms));
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        type(register, R.id.phoneNumberEditText, mobile());
        type(register, R.id.smsEditText, "123456");
        // Five characters are too short; the six given next pass, so consent becomes the next
        // refusal.
        type(register, R.id.passwordEditText, "12345");
        tap(register.findViewById(R.id.okButton));
        assertEquals("您输入的密码太短了", ShadowToast.getTextOfLatestToast());
        type(register, R.id.passwordEditText, "123456");
        tap(register.findViewById(R.id.okButton));
        assertEquals("请阅读并同意用户协议和隐私政策", ShadowToast.getTextOfLatestToast());

        // Ticking before the agreement has been opened leaves the check invisible and opens a
        // dialog asking to read it.
        tap(register.findViewById(R.id.loginNoAgreeImageView));
        assertEquals(View.INVISIBLE, register.findViewById(R.id.loginAgreeCheck).getVisibility());
        Dialog read = dialog();
        assertEquals("使用布谷医生服务，需要您同意相关协议，我们将尽全力保障这些信息的安全", text(read, R.id.dialogContent));
        // Confirming opens the agreement page, after which ticking makes the check visible.
        tap(read.findViewById(R.id.dialogConfirmText));
        assertEquals("agreement", next().getStringExtra(ShowLawActivity.type));
        tap(register.findViewById(R.id.loginNoAgreeImageView));
        assertEquals(View.VISIBLE, register.findViewById(R.id.loginAgreeCheck).getVisibility());
    }

    // ------------------------------------------------------------------ helpers
    private static String mobile() {
        // Prefix 137 plus the counter padded to eight digits gives eleven digits, for example
        // 13700000001 on the first call.
        return String.format("137%08d", ++mobiles);
    }

    /** The login screen as a start without a stored session reaches it. */
    private static Activity loginScreen() throws Exception {
        // With autoLogin false, the launcher screen's first started intent is the login screen,
        // which open(next()) then opens.
        SPUtils.getInstance().put("autoLogin", false);
        open(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        return open(next());
    }

    private static void logIn(Activity login, String mobile, String secret) {
        type(login, R.id.usernameEditText, mobile);
        type(login, R.id.passwordEditText, secret);
        // Ticks only while loginNoAgreeImageView is visible, so a screen that is already ticked is
        // left as it is.
        if (login.findViewById(R.id.loginNoAgreeImageView).getVisibility() == View.VISIBLE) tap(login.findViewById(R.id.loginNoAgreeImageView));
        tap(login.findViewById(R.id.loginButton));
    }
}
