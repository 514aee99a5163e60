/*
 * Exercises the earnings tab of MainActivity, the earnings and withdrawal detail lists, the
 * withdraw screen and the bank card binding flow against Host.server(). Tests seed incomes, cards
 * and withdrawals on the server, open screens either directly or by following the intent that a
 * tap starts (next), and poll with Host.waitFor until the replies have reached the views. Lists
 * are read row by row through row and texts, which scroll each position into view and lay the
 * window out again, and loadMore pulls the SmartRefreshLayout to fetch the next page of ten.
 * bindCard and api call the server's HTTP API directly and fail the test on any reply code other
 * than 200.
 */
package com.lanneto.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.SPUtils;
import com.google.gson.JsonObject;
import com.lanneto.doctor.utils.CommonUtilsKt;
import com.lanneto.stub.StubServer;
import com.lanneto.doctor.ui.act.MainActivity;
import com.lanneto.doctor.ui.act.MyShowYiActivity;
import com.lanneto.doctor.ui.act.RegisterResultActivity;
import com.lanneto.doctor.ui.act.ShouYiDetailActivity;
import com.lanneto.doctor.ui.act.TiXianActivity;
import com.lanneto.doctor.ui.act.TiXianDetailActivity;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Earnings, withdrawals and the payout bank card against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class MoneyTest {

    /**
     * One income this month (30.00) and one dated the first of last month (20.50): the month
     * figure counts only the first, the total and the amount awaiting withdrawal count both
     * (50.50), and nothing has been withdrawn yet (0.00).
     */
    @Test
    public void moneyTabAndMyEarningsShowIncomeStat() throws Exception {
        int id = Host.signIn(2);
        Host.server().addIncome(id, "30.00", "图文咨询", "11", null);
        Host.server().addIncome(id, "20.50", "免费咨询", "12", previousMonth() + "-01 12:00:00");
        View tab = moneyTab(openMain()).getWindow().getDecorView();
        Host.waitFor(() -> "50.50".equals(text(tab, R.id.daiTiXian)));
        assertEquals("30.00", text(tab, R.id.oneNumber));
        assertEquals("50.50", text(tab, R.id.twoNumber));
        assertEquals("0.00", text(tab, R.id.threeNumber));
        assertEquals("温馨提示：待提现收益满100元方可进行提现", text(tab, R.id.tipsText));

        // MyShowYiActivity loads the same three figures on its own, and its two number views lead
        // to the earnings and withdrawal detail screens.
        Activity mine = Robolectric.buildActivity(MyShowYiActivity.class).setup().get();
        View v = mine.getWindow().getDecorView();
        Host.waitFor(() -> "50.50".equals(text(v, R.id.daiTiXian)));
        assertEquals("30.00", text(v, R.id.moneyNumber));
        assertEquals("50.50", text(v, R.id.jingYanNumber));
        assertEquals("0.00", text(v, R.id.fansNumber));
        v.findViewById(R.id.jingYanNumber).performClick();
        assertEquals(ShouYiDetailActivity.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
        v.findViewById(R.id.fansNumberText).performClick();
        assertEquals(TiXianDetailActivity.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The second income has no date and is listed first, above the one dated 2024-03-02, while the
     * header sums both: 12.50 + 8.00 = 20.50.
     */
    @Test
    public void earningsDetailListsIncomeFromTheMoneyTab() throws Exception {
        int id = Host.signIn(2);
        Host.server().addIncome(id, "12.50", "图文咨询", "501", "2024-03-02 10:00:00");
        Host.server().addIncome(id, "8.00", "免费咨询", "502", null);
        Activity main = moneyTab(openMain());
        main.findViewById(R.id.shouYiDetail).performClick();
        Activity detail = next(main);
        Host.waitFor(() -> "20.50".equals(text(detail.getWindow().getDecorView(), R.id.topMoney)));
        RecyclerView list = detail.findViewById(R.id.shouYiDetailRecyclerView);
        assertEquals(Arrays.asList("免费咨询", "图文咨询"), texts(detail, list, R.id.titleText));
        assertEquals(Arrays.asList("+8.00", "+12.50"), texts(detail, list, R.id.moneyNumber));
        // Row 1 is the dated 图文咨询 income, so its order number 501 and its fixed time can be
        // checked exactly.
        assertEquals("咨询单号：501", text(row(detail, list, 1), R.id.orderNumber));
        assertEquals("2024-03-02 10:00:00", text(row(detail, list, 1), R.id.timeText));
    }

    /** The month list runs from the registration month to now; a picked month starts on page 1. */
    @Test
    public void earningsDetailMonthsRunFromRegistrationAndAMonthStartsOnItsFirstPage() throws Exception {
        StubServer s = Host.server();
        // The clock is moved back 400 days for signIn, so the doctor registers about 400 days
        // before now, and then forward again.
        s.advanceClock(-400L * 86400);
        int id = Host.signIn(2);
        s.advanceClock(400L * 86400);
        // The saved token is set again from s.tokenOf(id) after the clock has moved forward, so
        // the requests below go out with it.
        SPUtils.getInstance().put("token", s.tokenOf(id));
        for (int i = 0; i < 12; i++) s.addIncome(id, "1.00", "图文咨询", "q" + i, null);
        String prev = previousMonth();
        // Three incomes of 5.00 on the 1st to 3rd of last month, besides twelve of 1.00 now: the
        // total is 12 × 1.00 + 3 × 5.00 = 27.00, and fifteen rows need two pages of at most ten.
        for (int i = 0; i < 3; i++) s.addIncome(id, "5.00", "免费咨询", "p" + i, prev + "-0" + (i + 1) + " 09:00:00");

        Activity main = openMain();
        String name = "医生" + SPUtils.getInstance().getString("mobile").substring(7);
        // Waits until the base info cached by the main screen names this doctor before the detail
        // screen is opened from the earnings tab.
        Host.waitFor(() -> CommonUtilsKt.getBaseInfoBean() != null && name.equals(CommonUtilsKt.getBaseInfoBean().data.name));
        moneyTab(main).findViewById(R.id.shouYiDetail).performClick();
        Activity detail = next(main);
        View v = detail.getWindow().getDecorView();
        RecyclerView list = detail.findViewById(R.id.shouYiDetailRecyclerView);
        Host.waitFor(() -> "27.00".equals(text(v, R.id.topMoney)));
        assertEquals(10, list.getAdapter().getItemCount());
        loadMore(detail);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 15);

        v.findViewById(R.id.topTabRightTextView).performClick();
        RecyclerView months = detail.findViewById(R.id.selectDataRecyclerView);
        List<String> expected = new ArrayList<>(Arrays.asList("全部"));
        // The expected month list is 全部 followed by every month from the registration month up to
        // the current month, labelled without a leading zero.
        for (YearMonth m = YearMonth.from(LocalDate.now().minusDays(400)); !m.isAfter(YearMonth.now()); m = m.plusMonths(1))
            expected.add(m.getYear() + "年" + m.getMonthValue() + "月");
        assertEquals(expected, texts(detail, months, R.id.dateText));

        // The last entry is the current month, so size - 2 is last month, where exactly the three
        // 5.00 incomes lie: 15.00.
        int pick = expected.size() - 2;
        row(detail, months, pick).performClick();
        assertEquals(View.GONE, months.getVisibility());
        assertEquals(expected.get(pick), text(v, R.id.topTabRightTextView));
        Host.waitFor(() -> "15.00".equals(text(v, R.id.topMoney)));
        assertEquals(View.VISIBLE, v.findViewById(R.id.refreshLayout).getVisibility());
        assertEquals(Arrays.asList("+5.00", "+5.00", "+5.00"), texts(detail, list, R.id.moneyNumber));

        v.findViewById(R.id.topTabRightTextView).performClick();
        // Row 1 is the registration month, which has no incomes: the header reads 0.00 and the
        // no-data text names the month with two digits, for example 3 becomes 03.
        row(detail, months, 1).performClick();
        YearMonth reg = YearMonth.from(LocalDate.now().minusDays(400));
        Host.waitFor(() -> "0.00".equals(text(v, R.id.topMoney)));
        assertEquals(View.VISIBLE, v.findViewById(R.id.noDataLayout).getVisibility());
        assertEquals(String.format("%d年%02d月没有明细", reg.getYear(), reg.getMonthValue()), text(v, R.id.noDataText));
    }

    @Test
    public void withdrawalHistoryPagesToNoMoreData() throws Exception {
        int id = Host.signIn(2);
        // 1500.00 covers eleven withdrawals of 100 to 110, which add up to 11 × 105 = 1155.00, the
        // header checked below.
        Host.server().addIncome(id, "1500.00", "图文咨询", "1", null);
        bindCard(id, "6222020000001234");
        for (int i = 0; i < 11; i++) api("POST", "api/withdraw", "{\"amount\":\"" + (100 + i) + "\"}");
        Activity main = moneyTab(openMain());
        main.findViewById(R.id.tiXianDetail).performClick();
        Activity history = next(main);
        View v = history.getWindow().getDecorView();
        RecyclerView list = history.findViewById(R.id.shouYiDetailRecyclerView);
        Host.waitFor(() -> list.getAdapter() != null);
        assertEquals("1155.00", text(v, R.id.topMoney));
        assertEquals(10, list.getAdapter().getItemCount());
        // Row 0 is the last withdrawal made, 110.00: 0.6% gives a fee of 0.66, 5% a service charge
        // of 5.50, and 110 - 0.66 - 5.50 = 103.84 paid out.
        View first = row(history, list, 0);
        assertEquals("110.00", text(first, R.id.moneyNumber));
        assertEquals("审核中", text(first, R.id.statusText));
        assertEquals("6222020000001234", text(first, R.id.orderNumber));
        assertEquals("手续费：0.66", text(first, R.id.shouXuFeiText));
        assertEquals("服务费：5.50", text(first, R.id.fuwuFeiText));
        assertEquals("实际到账：103.84", text(first, R.id.actualMoneyText));

        loadMore(history);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 11);
        // Page two brings the eleventh and earliest withdrawal, 100.00, at position 10.
        assertEquals("100.00", text(row(history, list, 10), R.id.moneyNumber));
        // The toast is cleared first so that the wait below can only succeed on the toast from the
        // third pull, which finds no more data and adds no rows.
        ShadowToast.reset();
        loadMore(history);
        Host.waitFor(() -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(11, list.getAdapter().getItemCount());
    }

    @Test
    public void withdrawPreviewsFeesThenMovesTheBalance() throws Exception {
        int id = Host.signIn(2);
        Host.server().addIncome(id, "250.00", "图文咨询", "1", null);
        bindCard(id, "6222020000005678");
        Activity main = moneyTab(openMain());
        main.findViewById(R.id.tixianButton).performClick();
        Activity tixian = next(main);
        View v = tixian.getWindow().getDecorView();
        Host.waitFor(() -> "本次最多可申请 250.00 元".equals(text(v, R.id.balanceText)));
        String name = "医生" + SPUtils.getInstance().getString("mobile").substring(7);
        assertEquals("中国工商银行 (尾号5678) " + name, text(v, R.id.cardInfo));
        assertEquals("更改收款账户信息", text(v, R.id.bindCard));

        ((EditText) v.findViewById(R.id.moneyEd)).setText("200");
        v.findViewById(R.id.okButton).performClick();
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.finalNum) != null);
        Dialog preview = ShadowDialog.getLatestDialog();
        assertEquals("200", text(preview.getWindow().getDecorView(), R.id.tiXianMoney));
        assertEquals("平台手续费0.6", text(preview.getWindow().getDecorView(), R.id.shouXuFeiText));
        assertEquals("1.20", text(preview.getWindow().getDecorView(), R.id.shouXuFeiNum));
        assertEquals("10.00", text(preview.getWindow().getDecorView(), R.id.fuwuFeiNum));
        assertEquals("188.80", text(preview.getWindow().getDecorView(), R.id.finalNum));
        preview.findViewById(R.id.okButton).performClick();
        // Confirming the preview submits the withdrawal; the screen finishes once the server
        // accepts it.
        Host.waitFor(tixian::isFinishing);
        assertEquals("提现申请已提交", ShadowToast.getTextOfLatestToast());

        Activity mine = Robolectric.buildActivity(MyShowYiActivity.class).setup().get();
        // The balance drops from 250.00 to 50.00, and the withdrawn figure becomes 200.00.
        Host.waitFor(() -> "50.00".equals(text(mine.getWindow().getDecorView(), R.id.daiTiXian)));
        assertEquals("200.00", text(mine.getWindow().getDecorView(), R.id.fansNumber));
        Activity history = Robolectric.buildActivity(TiXianDetailActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.shouYiDetailRecyclerView);
        Host.waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("实际到账：188.80", text(row(history, list, 0), R.id.actualMoneyText));
    }

    /** The button waits for a card and the minimum; the stand-in refuses more than the balance. */
    @Test
    public void withdrawRefusesNoCardUnderTheMinimumAndOverTheBalance() throws Exception {
        int id = Host.signIn(2);
        Host.server().addIncome(id, "150.00", "图文咨询", "1", null);
        ActivityController<TiXianActivity> screen = Robolectric.buildActivity(TiXianActivity.class).setup();
        Activity tixian = screen.get();
        View v = tixian.getWindow().getDecorView();
        EditText amount = v.findViewById(R.id.moneyEd);
        Host.waitFor(() -> "本次最多可申请 150.00 元".equals(text(v, R.id.balanceText)));
        // Without a bound card the button stays disabled even for an amount over the minimum.
        assertEquals("暂无收款账户", text(v, R.id.cardInfo));
        assertEquals("立即绑定", text(v, R.id.bindCard));
        amount.setText("120");
        assertFalse(v.findViewById(R.id.okButton).isEnabled());

        bindCard(id, "6222020000009999");
        // pause then resume makes the screen load the card again, now the one bound through the
        // API just before.
        screen.pause().resume();
        Host.waitFor(() -> "更改收款账户信息".equals(text(v, R.id.bindCard)));
        assertTrue(v.findViewById(R.id.okButton).isEnabled());
        // 99.99 keeps the button off and 100 turns it on, so the 100 minimum is inclusive.
        amount.setText("99.99");
        assertFalse(v.findViewById(R.id.okButton).isEnabled());
        amount.setText("100");
        assertTrue(v.findViewById(R.id.okButton).isEnabled());
        // allMoney fills in the whole balance with two decimals.
        v.findViewById(R.id.allMoney).performClick();
        assertEquals("150.00", amount.getText().toString());

        // 150.01 passes the checks on the screen, so the refusal comes from the server's toast;
        // the latest dialog is not the fee preview and the screen stays open.
        amount.setText("150.01");
        v.findViewById(R.id.okButton).performClick();
        Host.waitFor(() -> "提现金额不能超过可提现余额".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.finalNum));
        assertFalse(tixian.isFinishing());
    }

    @Test
    public void bindCardThenTheWithdrawScreenShowsIt() throws Exception {
        // The storage permissions are granted up front so the card photo taps go straight to the
        // picker intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host.signIn(2);
        String mobile = SPUtils.getInstance().getString("mobile");
        String name = "医生" + mobile.substring(7);
        Activity main = openMain();
        Host.waitFor(() -> CommonUtilsKt.getBaseInfoBean() != null && name.equals(CommonUtilsKt.getBaseInfoBean().data.name));
        moneyTab(main).findViewById(R.id.tixianButton).performClick();
        Activity tixian = next(main);
        Host.waitFor(() -> "立即绑定".equals(text(tixian.getWindow().getDecorView(), R.id.bindCard)));
        tixian.findViewById(R.id.bindCard).performClick();
        Activity bind = next(tixian);
        View v = bind.getWindow().getDecorView();
        assertEquals(name, text(v, R.id.realNameEditText));

        v.findViewById(R.id.bankLL).performClick();
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.bankListRecyclerView) != null);
        Dialog banks = ShadowDialog.getLatestDialog();
        // Row 3 of the bank list dialog is picked; choosing closes the dialog and writes the
        // bank's name into openBankTextView.
        row(banks.getWindow().getDecorView(), banks.findViewById(R.id.bankListRecyclerView), 3).performClick();
        assertFalse(banks.isShowing());
        assertEquals("中国建设银行", text(v, R.id.openBankTextView));

        // A tiny temporary file serves as the picked image for both sides of the card.
        File photo = File.createTempFile("card", ".jpg");
        try (OutputStream o = new FileOutputStream(photo)) { o.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9}); }
        for (int side : new int[]{R.id.cardFrontView, R.id.cardBackView}) {
            v.findViewById(side).performClick();
            Intent pick = shadowOf(bind).getNextStartedActivity();
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            shadowOf(bind).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
            // Each pick is uploaded behind a loading dialog; waiting for it to close keeps the two
            // uploads from overlapping.
            Host.waitFor(() -> !isLoading());
        }

        ((EditText) v.findViewById(R.id.mobileEditText)).setText(mobile);
        v.findViewById(R.id.getSms).performClick();
        // The code is read from the server once it has been issued, and the button's countdown
        // text shows the request went through.
        Host.waitFor(() -> Host.server().lastSmsCode(mobile, "bank") != null);
        Host.waitFor(() -> text(v, R.id.getSms).endsWith("s 后重新获取"));
        ((EditText) v.findViewById(R.id.cardCodeEditEditText)).setText("6217000000004321");
        ((EditText) v.findViewById(R.id.kaiHuHangEditText)).setText("北京分行");
        String code = Host.server().lastSmsCode(mobile, "bank");
        ((EditText) v.findViewById(R.id.mobileSmsCodeEditText)).setText(code.equals("000000") ? "111111" : "000000");
        v.findViewById(R.id.dialogOk).performClick();
        Host.waitFor(() -> "验证码错误或已过期".equals(ShadowToast.getTextOfLatestToast()));
        // A rejected code starts no activity.
        assertNull(shadowOf(bind).getNextStartedActivity());

        ((EditText) v.findViewById(R.id.mobileSmsCodeEditText)).setText(code);
        v.findViewById(R.id.dialogOk).performClick();
        Intent[] done = new Intent[1];
        Host.waitFor(() -> (done[0] = shadowOf(bind).getNextStartedActivity()) != null);
        assertEquals("银行卡绑定成功", ShadowToast.getTextOfLatestToast());
        assertEquals(RegisterResultActivity.class.getName(), done[0].getComponent().getClassName());
        // The started RegisterResultActivity is built with that same intent, so its extras pick
        // the success text; its button leads back to the withdraw screen.
        Activity result = Robolectric.buildActivity(RegisterResultActivity.class, done[0]).setup().get();
        assertEquals("添加成功", text(result.getWindow().getDecorView(), R.id.centerText));
        result.findViewById(R.id.loginButton).performClick();
        Activity again = next(result);
        // The withdraw screen shows the new card with the last four digits of 6217000000004321.
        Host.waitFor(() -> ("中国建设银行 (尾号4321) " + name).equals(text(again.getWindow().getDecorView(), R.id.cardInfo)));
        assertEquals("更改收款账户信息", text(again.getWindow().getDecorView(), R.id.bindCard));
    }

    /** Leaving the main screen while the earnings tab's figures are on their way. */
    @Test
    public void leavingBeforeTheEarningsArriveDoesNotCrash() throws Exception {
        Host.signIn(2);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // The first settle lets the main screen finish loading before the earnings tab is opened,
        // so only the tab's own request is pending when the screen is destroyed; the test passes
        // if nothing throws.
        Host.settle();
        c.get().findViewById(R.id.kepuLinear).performClick();
        c.pause().stop().destroy();
        Host.settle();
    }

    /** An amount of only "." is no number: the button stays off. */
    @Test
    public void withdrawAmountOfOnlyAPointKeepsTheButtonOff() throws Exception {
        int id = Host.signIn(2);
        Host.server().addIncome(id, "150.00", "图文咨询", "1", null);
        bindCard(id, "6222020000001111");
        Activity tixian = Robolectric.buildActivity(TiXianActivity.class).setup().get();
        Host.waitFor(() -> "更改收款账户信息".equals(text(tixian.getWindow().getDecorView(), R.id.bindCard)));
        ((EditText) tixian.findViewById(R.id.moneyEd)).setText(".");
        assertFalse(tixian.findViewById(R.id.okButton).isEnabled());
    }

    /** A first load that fails or brings no data shows nothing; a pull up then loads page 1. */
    @Test
    public void aPullAfterAFailedOrEmptyFirstLoadShowsTheFirstPage() throws Exception {
        int id = Host.signIn(2);
        StubServer s = Host.server();
        s.addIncome(id, "1500.00", "图文咨询", "1", null);
        // Twelve incomes and eleven withdrawals of 100 give each list more than ten entries, so
        // page 1 is a full page of ten.
        for (int i = 0; i < 11; i++) s.addIncome(id, "1.00", "图文咨询", "q" + i, null);
        bindCard(id, "6222020000001234");
        for (int i = 0; i < 11; i++) api("POST", "api/withdraw", "{\"amount\":\"100\"}");
        for (Class<? extends Activity> type : Arrays.asList(ShouYiDetailActivity.class, TiXianDetailActivity.class)) {
            String path = type == ShouYiDetailActivity.class ? "api/incomeDetail" : "api/withdraw_list";
            // A first load whose reply brings no data leaves the list without an adapter.
            s.failNext(path, 200, Host.NO_DATA);
            Activity a = Robolectric.buildActivity(type).setup().get();
            RecyclerView list = a.findViewById(R.id.shouYiDetailRecyclerView);
            Host.settle();
            assertNull(list.getAdapter());
            // A first load that fails with the busy reply also leaves no adapter; the pull that
            // follows loads page 1, ten rows, not page 2.
            s.failNext(path, 200, Host.BUSY);
            a = Robolectric.buildActivity(type).setup().get();
            RecyclerView failed = a.findViewById(R.id.shouYiDetailRecyclerView);
            Host.settle();
            assertNull(failed.getAdapter());
            loadMore(a);
            Host.waitFor(() -> failed.getAdapter() != null && failed.getAdapter().getItemCount() == 10);
            // A later pull whose reply has no data keeps the ten rows already shown.
            s.failNext(path, 200, Host.NO_DATA);
            loadMore(a);
            Host.settle();
            assertEquals(10, failed.getAdapter().getItemCount());
        }
    }

    // ------------------------------------------------------------------ helpers

    private static Activity openMain() {
        // Host.server() is called before the screen is built; the tests that add data call it
        // earlier themselves.
        Host.server();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps the earnings tab and waits for its figures. */
    private static Activity moneyTab(Activity main) {
        main.findViewById(R.id.kepuLinear).performClick();
        // Waits until the tips text is filled and no loading dialog is showing, so the figures
        // have been written.
        Host.waitFor(() -> !"".equals(text(main.getWindow().getDecorView(), R.id.tipsText)) && !isLoading());
        return main;
    }

    private static boolean isLoading() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only a showing dialog counts, and only when it is neither the fee preview (finalNum) nor
        // the bank list, which also use dialogs.
        return d != null && d.isShowing() && d.findViewById(R.id.finalNum) == null && d.findViewById(R.id.bankListRecyclerView) == null;
    }

    private static Activity next(Activity from) {
        Intent[] next = new Intent[1];
        // The started intent is kept in a one-element array because the lambda cannot assign a
        // local variable.
        Host.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        try {
            // The target class is resolved from the intent's component, and the activity is built
            // with that same intent, so its extras arrive as in the app.
            Class<? extends Activity> type = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, next[0]).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static String text(View root, int id) {
        TextView t = root.findViewById(id);
        // Returns null when the view is absent, so a waitFor comparing a literal with equals stays
        // false instead of throwing.
        return t == null ? null : t.getText().toString();
    }

    private static String previousMonth() {
        // YearMonth.toString gives yyyy-MM, to which callers append -dd and a time.
        return YearMonth.now().minusMonths(1).toString();
    }

    /** Runs pending frames and lays the window out again. */
    private static void settle(View d) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The window is measured and laid out again at its current size, so rows brought in by
        // scrollToPosition get view holders.
        d.measure(View.MeasureSpec.makeMeasureSpec(d.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(d.getHeight(), View.MeasureSpec.EXACTLY));
        d.layout(d.getLeft(), d.getTop(), d.getRight(), d.getBottom());
    }

    /** The row view the list shows at a position, scrolled into view. */
    private static View row(Activity a, RecyclerView list, int position) {
        return row(a.getWindow().getDecorView(), list, position);
    }

    private static View row(View root, RecyclerView list, int position) {
        // Scrolls first because findViewHolderForAdapterPosition finds only rows that are laid
        // out; a position that still has none fails the test.
        list.scrollToPosition(position);
        settle(root);
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(position);
        if (h == null) throw new AssertionError("row " + position + " not shown");
        return h.itemView;
    }

    private static List<String> texts(Activity a, RecyclerView list, int id) {
        List<String> out = new ArrayList<>();
        // Each position is scrolled to in turn, so lists longer than the screen are read in full.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) out.add(text(row(a, list, i), id));
        return out;
    }

    /** Pulls up the list's SmartRefreshLayout as a user does to load the next page. */
    private static void loadMore(Activity a) {
        SmartRefreshLayout refresh = a.findViewById(R.id.refreshLayout);
        // Waits up to ten frames for the layout to return to RefreshState.None, since a load or
        // refresh still running would make autoLoadMore fail.
        for (int i = 0; i < 10 && refresh.getState() != RefreshState.None; i++) settle(a.getWindow().getDecorView());
        settle(a.getWindow().getDecorView());
        // autoLoadMore returns false when the layout cannot start a load, which fails here at
        // once.
        assertTrue(refresh.autoLoadMore());
        // Two seconds of main looper time cover the pull animation and the page request it starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Binds a payout card for the signed-in doctor straight through the stand-in's API (ICBC). */
    private static void bindCard(int doctorId, String cardno) throws Exception {
        String mobile = SPUtils.getInstance().getString("mobile");
        // The SMS is requested first because edit_bank checks the code the server has just issued
        // for this number and the bank type.
        api("POST", "api/sendsms", "{\"mobile\":\"" + mobile + "\",\"type\":\"bank\"}");
        String code = Host.server().lastSmsCode(mobile, "bank");
        // The real name follows the same 医生 plus last digits of the mobile pattern that the
        // doctor's name has in these tests.
        api("POST", "api/edit_bank", "{\"realname\":\"医生" + mobile.substring(7) + "\",\"mobile\":\"" + mobile + "\",\"openbank\":\"支行\",\"cardno\":\""
                + cardno + "\",\"banktype\":1,\"code\":\"" + code + "\",\"front_img\":\"f\",\"back_img\":\"b\"}");
    }

    private static void api(String method, String path, String body) throws Exception {
        JsonObject reply = Host.api(method, path, body);
        // Any reply code other than 200 fails the test with the path and the whole reply.
        if (reply.get("code").getAsInt() != 200) throw new AssertionError(path + ": " + reply);
    }
}
