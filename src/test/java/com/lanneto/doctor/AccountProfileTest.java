/*
 * Drives the password, bound-phone, settings and information screens under Robolectric against the
 * shared stub server. Tests either create a doctor with a 135 number from this class's own counter
 * or sign in through Host.signIn. They then walk screens by opening each started intent and check
 * toasts, stored preferences and what the server has recorded. mineTab waits until the workbench
 * list has an adapter before switching tabs, and logIn assumes the screen's agreement is still
 * unticked.
 */
package com.lanneto.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static com.lanneto.doctor.Host.*;

import android.app.Activity;
import android.content.Intent;

import com.blankj.utilcode.util.CacheDiskStaticUtils;
import com.blankj.utilcode.util.SPUtils;
import com.lanneto.doctor.ui.act.ForgetPasswordActivity;
import com.lanneto.doctor.ui.act.LoginActivity;
import com.lanneto.doctor.ui.act.MainActivity;
import com.lanneto.doctor.ui.act.ShowLawActivity;
import com.lanneto.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Forgotten and changed password, the bound phone, settings and the information pages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class AccountProfileTest {
    /**
     * Static so the count survives JUnit's new instance per test; the 135 prefix keeps these
     * numbers apart from the 137 ones used by the login tests.
     */
    private static int mobiles;
    private final StubServer server = Host.server();

    @Before
    public void consentGiven() {
        // Each test starts with only agreeYinSi stored.
        SPUtils.getInstance().clear();
        SPUtils.getInstance().put("agreeYinSi", true);
    }

    @Test
    public void aForgottenPasswordIsResetByAnSmsCode() throws Exception {
        String mobile = String.format("135%08d", ++mobiles);
        server.createDoctor(mobile, "old12345", 2);
        Activity login = open(new Intent(app(), LoginActivity.class));
        type(login, R.id.usernameEditText, mobile);
        // The number typed on the login screen is carried over to the reset screen, as the assert
        // below checks.
        tap(login.findViewById(R.id.forgetPasswordText));
        Activity reset = open(next());
        assertEquals("忘记密码", text(reset, R.id.centerText));
        assertEquals(mobile, text(reset, R.id.phoneNumberEditText));
        tap(reset.findViewById(R.id.getSms));
        Host.waitFor(() -> "60 s 后重新获取".equals(text(reset, R.id.getSms)));
        // A made-up code is refused with the server's message, and no dialog may be left showing.
        type(reset, R.id.smsEditText, "000000");
        type(reset, R.id.passwordEditText, "new12345");
        tap(reset.findViewById(R.id.okButton));
        Host.waitFor(() -> "验证码错误或已过期".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The code the server recorded for purpose "reset_password" succeeds and closes the
        // screen.
        type(reset, R.id.smsEditText, server.lastSmsCode(mobile, "reset_password"));
        tap(reset.findViewById(R.id.okButton));
        Host.waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(reset.isFinishing());
        // The earlier login screen is reused; its number field still holds the mobile, so only the
        // new password is typed.
        logIn(login, "new12345");
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void theLoggedInDoctorChangesThePasswordByACodeSentToTheBoundPhone() throws Exception {
        Host.signIn(2);
        String mobile = SPUtils.getInstance().getString("mobile");
        Activity main = mineTab();
        tap(main.findViewById(R.id.updatePassword));
        Activity change = open(next());
        // The bound number is masked: its first three digits, four stars and its last four digits.
        assertEquals(mobile.substring(0, 3) + "****" + mobile.substring(7), text(change, R.id.phoneNumberEditText));
        tap(change.findViewById(R.id.getSms));
        // Waits until the code is recorded and the button has left its first text.
        Host.waitFor(() -> server.lastSmsCode(mobile, "edit_pass") != null && !text(change, R.id.getSms).equals("获取验证码"));
        type(change, R.id.smsEditText, server.lastSmsCode(mobile, "edit_pass"));
        type(change, R.id.passwordEditText, "new12345");
        // A mismatched confirmation is refused locally, before any request.
        type(change, R.id.passwordEditText2, "new12346");
        tap(change.findViewById(R.id.okButton));
        assertEquals("两次密码不一致，请重新输入", ShadowToast.getTextOfLatestToast());
        type(change, R.id.passwordEditText2, "new12345");
        tap(change.findViewById(R.id.okButton));
        Host.waitFor(() -> "密码修改成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(change.isFinishing());
        // logIn types only the password, so this login relies on the screen filling in the number
        // itself.
        logIn(open(new Intent(app(), LoginActivity.class)), "new12345");
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void theBoundPhoneChangesAfterTheOldNumberIsVerified() throws Exception {
        int id = Host.signIn(2);
        String old = SPUtils.getInstance().getString("mobile"), mobile = String.format("135%08d", ++mobiles);
        Activity main = mineTab();
        tap(main.findViewById(R.id.bindPhoneGroup));
        Activity bound = open(next());
        assertEquals("您绑定的手机号：" + old.substring(0, 3) + "****" + old.substring(7), text(bound, R.id.topTextView));
        tap(bound.findViewById(R.id.loginButton));
        Activity verify = open(next());
        tap(verify.findViewById(R.id.getSms));
        Host.waitFor(() -> server.lastSmsCode(old, "edit_old_mobile") != null);
        type(verify, R.id.smsEditText, server.lastSmsCode(old, "edit_old_mobile"));
        // The verified old number leads to the second step, which is started with type 3.
        tap(verify.findViewById(R.id.okButton2));
        Intent step2 = next();
        assertEquals(3, step2.getIntExtra(ForgetPasswordActivity.FORGET_PASSWORD_TYPE, 0));
        Activity change = open(step2);
        type(change, R.id.phoneNumberEditText, mobile);
        tap(change.findViewById(R.id.getSms));
        Host.waitFor(() -> server.lastSmsCode(mobile, "edit_mobile") != null);
        type(change, R.id.smsEditText, server.lastSmsCode(mobile, "edit_mobile"));
        tap(change.findViewById(R.id.okButton2));
        // Success returns to the main screen; the stored mobile changes, and on the server the
        // same id now sits under the new number while the old one finds no doctor.
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertEquals("修改手机号成功", ShadowToast.getTextOfLatestToast());
        assertEquals(mobile, SPUtils.getInstance().getString("mobile"));
        assertEquals(id, server.doctorIdByMobile(mobile));
        assertEquals(-1, server.doctorIdByMobile(old));
    }

    @Test
    public void settingsShowAndClearTheCacheAndLogOut() throws Exception {
        int id = Host.signIn(2);
        String token = SPUtils.getInstance().getString("token");
        // A 2 MB cache entry, so the settings screen has a known size to show.
        CacheDiskStaticUtils.put("answers", new byte[2 * 1024 * 1024]);
        Activity main = mineTab();
        tap(main.findViewById(R.id.setting));
        Activity settings = open(next());
        assertEquals("2 MB", text(settings, R.id.caCheText));
        tap(settings.findViewById(R.id.cleanCache));
        assertEquals("0 MB", text(settings, R.id.caCheText));
        // A logout the server answers with an HTTP error is shown as failed and logs nothing out.
        server.failNext("api/logout", 500, "{\"code\":500,\"msg\":\"服务器错误\"}");
        tap(settings.findViewById(R.id.logout));
        // The toast carries the HTTP status, and the token and screen stay as they were.
        Host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("code is : 500"));
        assertEquals(token, SPUtils.getInstance().getString("token"));
        assertFalse(settings.isFinishing());
        // The second logout succeeds: it opens login, clears the token and autoLogin, finishes
        // both screens and replaces the token on the server.
        tap(settings.findViewById(R.id.logout));
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
        assertEquals("", SPUtils.getInstance().getString("token"));
        assertFalse(SPUtils.getInstance().getBoolean("autoLogin"));
        assertTrue(settings.isFinishing());
        assertTrue(main.isFinishing());
        assertNotEquals(token, server.tokenOf(id));
    }

    @Test
    public void informationPagesShowTheServersTitleAndText() throws Exception {
        Host.signIn(2);
        Activity main = mineTab();
        tap(main.findViewById(R.id.setting));
        Activity settings = open(next());
        assertEquals("隐私政策", page(settings, R.id.yinSiBaoHu, "我们仅在提供服务所必需的范围内收集和使用您的信息。"));
        assertEquals("关于我们", page(settings, R.id.aboutUs, "医生端：为医生提供在线咨询、义诊答疑与健康科普服务。"));
        assertEquals("用户协议", page(settings, R.id.fuWuTiaoKuan, "本协议是您与平台之间关于使用医生端服务的约定。"));
        assertEquals("注销账号", page(settings, R.id.cancelAccount, "如需注销账号，请联系客服处理。"));

        // The law page has no settings row, so it is opened directly with its type extra.
        Activity law = open(new Intent(app(), ShowLawActivity.class).putExtra(ShowLawActivity.type, ShowLawActivity.law));
        Host.waitFor(() -> text(law, R.id.textView).contains("法律声明：平台内容仅供参考，不能替代线下诊疗。"));
        // An unknown page type ends in a toast.
        open(new Intent(app(), ShowLawActivity.class).putExtra(ShowLawActivity.type, "no_such_page"));
        Host.waitFor(() -> "页面不存在".equals(ShadowToast.getTextOfLatestToast()));
    }

    // ------------------------------------------------------------------ helpers

    /** The main screen on its Mine tab. */
    private static Activity mineTab() throws Exception {
        // The main screen opens on its workbench and starts loading.
        Activity main = open(new Intent(app(), MainActivity.class));
        // The work bench opens first and loads; then the Mine tab.
        Host.waitFor(() -> ((androidx.recyclerview.widget.RecyclerView) main.findViewById(R.id.workRecyclerView)).getAdapter() != null);
        tap(main.findViewById(R.id.mineLinear));
        return main;
    }

    /** Opens the page a row leads to; returns its title once its text has arrived. */
    private static String page(Activity from, int row, String content) throws Exception {
        // Opens the page behind the row and waits until the page's text contains the expected
        // content before reading its title.
        tap(from.findViewById(row));
        Activity page = open(next());
        Host.waitFor(() -> text(page, R.id.textView).contains(content));
        return text(page, R.id.centerText);
    }

    private static void logIn(Activity login, String password) {
        type(login, R.id.passwordEditText, password);
        // Taps the agreement without checking it, so the screen must still be unticked.
        tap(login.findViewById(R.id.loginNoAgreeImageView));
        tap(login.findViewById(R.id.loginButton));
    }
}
