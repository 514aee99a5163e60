/*
 * Covers picture-text consultations end to end: the workbench cell and the three-tab order list in
 * OnlineZiXunActivity, accepting or refusing an order, and ChatActivity's history, sending and
 * receiving through the IM SDK. Each test sets up orders, messages and config on the test server,
 * then drives real activities under Robolectric, polling until the screen reflects that state.
 * openChat records each chat's controller so closeChats can destroy those still alive. rows
 * flattens the chat adapter into short strings so whole conversations compare as lists, while
 * detail and patientSide read back the server's order and the patient's IM view.
 */
package com.lanneto.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cc.shinichi.library.ImagePreview;
import cc.shinichi.library.view.ImagePreviewActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanneto.doctor.ui.act.ChatActivity;
import com.lanneto.doctor.ui.act.MainActivity;
import com.lanneto.doctor.ui.act.OnlineZiXunActivity;
import com.lanneto.stub.StubServer;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMValueCallback;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Picture-text consultations: the order list, accepting or refusing and the chat. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class ChatConsultationTest {
    /**
     * Stands for a time row in rows' output; its text is never read from the screen.
     */
    private static final String T = "[时间]";
    /**
     * Controllers of the chats openChat created, kept so closeChats can end them.
     */
    private final List<ActivityController<ChatActivity>> chats = new ArrayList<>();

    @After
    public void closeChats() {
        // onDestroy takes the IM listeners off and logs out, so no chat outlives its test.
        for (ActivityController<ChatActivity> c : chats) if (!c.get().isDestroyed()) c.pause().stop().destroy();
    }

    /** The work bench's consultation cell lists orders in the three tabs with badges; an order opens the chat. */
    @Test
    public void workBenchCellListsOrdersInThreeTabsAndOpensTheChat() throws Exception {
        StubServer s = Host.server();
        int doctor = Host.signIn(2);
        s.setServiceState(doctor, "image_text", 2, null);
        // Judging by the later tests, the last addOrder argument is 1 for orders whose history
        // comes from IM and 2 for those read through the api.
        s.addOrder(doctor, "13811110001", 1, 30, "头痛三天", null, "20.00", 2);
        int chatting = s.addOrder(doctor, "13811110002", 2, 41, "咳嗽一周", null, "20.00", 2);
        accept(chatting);
        s.patientMessage(chatting, "医生在吗");
        // Two patient messages on the ended order give it two unread, which its row shows below.
        int ended = endedOrder(s, doctor, "13811110003", "胃痛");
        s.patientMessage(ended, "谢谢医生");
        s.patientMessage(ended, "再问一下");

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View[] cell = new View[1];
        // The workbench fills its cells after loading, so the wait ends once a clickable view
        // showing the consultation label exists.
        waitFor(() -> (cell[0] = clickableWithText(main.getWindow().getDecorView(), "图文咨询")) != null);
        cell[0].performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(OnlineZiXunActivity.class.getName(), next.getComponent().getClassName());
        Activity list = Robolectric.buildActivity(OnlineZiXunActivity.class, next).setup().get();
        View root = list.getWindow().getDecorView();

        waitFor(() -> texts(root).contains("头痛三天"));
        assertEquals("1", text(list, R.id.title1TextNum));
        assertEquals("1", text(list, R.id.title2TextNum));
        assertEquals("2", text(list, R.id.title3TextNum));
        // A waiting order shows the time left to accept it.
        assertTrue(texts(root).stream().anyMatch(t -> t.matches("剩余 .+ 可接诊")));

        // The third tab holds ended orders, each with its unread count and an end-time line.
        list.findViewById(R.id.titl3Area).performClick();
        waitFor(() -> texts(root).contains("胃痛"));
        assertTrue(texts(root).contains("2条未读"));
        assertTrue(texts(root).stream().anyMatch(t -> t.startsWith("结束时间：")));

        list.findViewById(R.id.titl2Area).performClick();
        View[] row = new View[1];
        waitFor(() -> (row[0] = clickableWithText(root, "咳嗽一周")) != null);
        assertTrue(texts(root).contains("1条未读"));
        row[0].performClick();
        Intent[] chat = new Intent[1];
        waitFor(() -> (chat[0] = shadowOf(list).getNextStartedActivity()) != null);
        assertEquals(ChatActivity.class.getName(), chat[0].getComponent().getClassName());
        // The chat is told which order to open through orderIdKey, as a string.
        assertEquals(String.valueOf(chatting), chat[0].getStringExtra(ChatActivity.orderIdKey));
    }

    /** A pull after a failed first load loads the list, a failed load-more keeps the rows, a reply without data shows the empty page. */
    @Test
    public void orderListCopesWithFailedAndEmptyLoads() throws Exception {
        StubServer s = Host.server();
        int doctor = Host.signIn(2);
        // Eleven orders fill one page of ten and leave one for the next load-more; the suffixes 10
        // to 20 keep the mobiles distinct.
        for (int i = 0; i < 11; i++) s.addOrder(doctor, "138111120" + (10 + i), 1, 30, "排队" + i, null, "20.00", 2);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The busy reply fails only the first list load, which shows the retry text instead of
        // rows.
        s.failNext("api/chat/orderList", 200, Host.BUSY);
        Activity list = Robolectric.buildActivity(OnlineZiXunActivity.class).setup().get();
        View root = list.getWindow().getDecorView();
        SmartRefreshLayout refresh = list.findViewById(R.id.refreshLayout);
        waitFor(() -> texts(root).contains("获取数据失败，点击重试！") && refresh.getState() == RefreshState.None);
        // A load-more after a failed first load fetches the first page of ten.
        refresh.autoLoadMore();
        waitFor(() -> orderRows(root) == 10 && refresh.getState() == RefreshState.None);

        s.failNext("api/chat/orderList", 200, Host.BUSY);
        // Resetting the toasts first means the wait below ends only on a toast from this failed
        // load-more.
        ShadowToast.reset();
        refresh.autoLoadMore();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && refresh.getState() == RefreshState.None);
        // The failed page leaves the ten rows already shown in place, and the next load-more
        // brings the eleventh.
        assertEquals(10, orderRows(root));
        refresh.autoLoadMore();
        waitFor(() -> orderRows(root) == 11 && refresh.getState() == RefreshState.None);

        // A reply without data on refresh replaces the list with the empty-page text.
        s.failNext("api/chat/orderList", 200, Host.NO_DATA);
        refresh.autoRefresh();
        waitFor(() -> texts(root).contains("暂无待接诊患者") && refresh.getState() == RefreshState.None);
    }

    /** Accepting: the waiting order's request shows, accepting starts the consultation on that question, and the first reply shows. */
    @Test
    public void acceptingAWaitingOrderStartsTheConsultation() throws Exception {
        StubServer s = Host.server();
        int doctor = Host.signIn(2);
        String pic = s.baseUrl() + "files/none.jpg";
        int order = s.addOrder(doctor, "13822220001", 2, 35, "发烧两天", Arrays.asList(pic, pic), "20.00", 1);
        ChatActivity chat = openChat(order);
        // Four rows: a time row, the question text and one row per picture.
        waitFor(() -> rows(chat).size() == 4);
        assertEquals(Arrays.asList(T, "患者:发烧两天", "患者:[图]", "患者:[图]"), rows(chat));
        assertEquals("待接诊", text(chat, R.id.currentStatus));
        assertTrue(text(chat, R.id.timeTextChat).startsWith("剩余 "));
        // The input bar stays hidden until the order is accepted.
        assertEquals(View.GONE, chat.findViewById(R.id.doctoringBottoLL).getVisibility());

        chat.findViewById(R.id.startChat).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View d = dialog.getWindow().getDecorView();
        assertEquals("是否确认接诊？", ((TextView) d.findViewById(R.id.dialogContent)).getText().toString());
        d.findViewById(R.id.dialogConfirmText).performClick();
        waitFor(() -> text(chat, R.id.currentStatus).startsWith("接诊中，"));
        assertFalse(dialog.isShowing());
        // The server marks an accepted order with status 310.
        assertEquals(310, detail(order).getAsJsonObject("order").get("order_status").getAsInt());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.doctoringBottoLL).getVisibility());
        waitFor(() -> !chat.findViewById(R.id.startChat).isShown());
        // The reload after accepting keeps one copy of the request, not two.
        waitFor(() -> rows(chat).equals(Arrays.asList(T, "患者:发烧两天", "患者:[图]", "患者:[图]")));

        // Sending waits until the IM login has answered.
        imSettled();
        EditText input = chat.findViewById(R.id.inputSendTextEdit);
        input.setText("您好，请描述症状");
        chat.findViewById(R.id.doSendButton).performClick();
        waitFor(() -> rows(chat).equals(Arrays.asList(T, "患者:发烧两天", "患者:[图]", "患者:[图]", T, "医生:您好，请描述症状")));
        assertEquals("", input.getText().toString());
        // patientSide reads the patient's IM view, so this checks that the text left the device
        // and not only the list.
        assertTrue(patientSide(order).toString().contains("您好，请描述症状"));
    }

    /** With no messages yet in IM (an order with no question text): the consultation opens on an empty history and the first message sent shows. */
    @Test
    public void firstMessageOfAnEmptyImConsultationShows() throws Exception {
        StubServer s = Host.server();
        int doctor = Host.signIn(2);
        // No question text and an IM history, so the chat opens with no rows at all.
        int order = s.addOrder(doctor, "13822220009", 1, 30, null, null, "20.00", 1);
        accept(order);
        ChatActivity chat = openChat(order);
        waitFor(() -> text(chat, R.id.currentStatus).startsWith("接诊中，"));
        imSettled();
        ((EditText) chat.findViewById(R.id.inputSendTextEdit)).setText("您好");
        chat.findViewById(R.id.doSendButton).performClick();
        // Even the first message on an empty list gets its own time row.
        waitFor(() -> rows(chat).equals(Arrays.asList(T, "医生:您好")));
    }

    /** Refusing: a reason is required; the chosen server reason and the typed text end the order and close the screen. */
    @Test
    public void refusingNeedsAReasonThenEndsTheOrderAndClosesTheScreen() throws Exception {
        StubServer s = Host.server();
        int doctor = Host.signIn(2);
        int order = s.addOrder(doctor, "13822220002", 1, 60, "腰痛", null, "20.00", 2);
        ChatActivity chat = openChat(order);
        waitFor(() -> "待接诊".equals(text(chat, R.id.currentStatus)));

        chat.findViewById(R.id.refuseChat).performClick();
        View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("问题超出本人执业范围", ((TextView) d.findViewById(R.id.reason1)).getText().toString());
        assertEquals("病情需要线下面诊", ((TextView) d.findViewById(R.id.reason2)).getText().toString());
        // Agreeing with nothing chosen or typed only shows a toast and keeps the dialog.
        d.findViewById(R.id.agree).performClick();
        assertEquals("请选择或者填写原因", ShadowToast.getTextOfLatestToast());

        d.findViewById(R.id.reason2).performClick();
        // The proxy tap comes before the typing, as it is what the screen offers for reaching the
        // free-text field.
        d.findViewById(R.id.reason3Proxy).performClick();
        ((EditText) d.findViewById(R.id.reason3)).setText("建议到医院拍片");
        d.findViewById(R.id.agree).performClick();
        waitFor(chat::isFinishing);
        JsonObject o = detail(order).getAsJsonObject("order");
        // A refusal ends the order with status 500 and stores the chosen reason and the typed text
        // separately.
        assertEquals(500, o.get("order_status").getAsInt());
        assertEquals("病情需要线下面诊", o.get("refuse_reason").getAsString());
        assertEquals("建议到医院拍片", o.get("refuse_other").getAsString());
    }

    /** Order states: a waiting order past its time can no longer be accepted; an ended one shows its chat without the input bar. */
    @Test
    public void ordersPastTheirTimeAllowNoAcceptingOrReplying() throws Exception {
        StubServer s = Host.server();
        int doctor = Host.signIn(2);
        // With zero accept hours the order is past its acceptance window as soon as it is added;
        // the value is set back to 24 so later orders are unaffected.
        s.setConfig("accept_hours", "0");
        int late = s.addOrder(doctor, "13844440001", 1, 33, "失眠", null, "20.00", 2);
        s.setConfig("accept_hours", "24");
        int ended = endedOrder(s, doctor, "13844440002", "咽痛");
        s.patientMessage(ended, "还有问题");

        ChatActivity waiting = openChat(late);
        waitFor(() -> text(waiting, R.id.currentStatus).startsWith("超时时间："));
        assertEquals(View.VISIBLE, waiting.findViewById(R.id.endHintText).getVisibility());
        // A late order hides its accept and refuse buttons and shows the end hint instead.
        assertEquals(View.GONE, waiting.findViewById(R.id.buttonLL).getVisibility());

        ChatActivity over = openChat(ended);
        waitFor(() -> rows(over).equals(Arrays.asList(T, "患者:咽痛", "患者:还有问题")));
        assertTrue(text(over, R.id.currentStatus).startsWith("已结束，结束时间："));
        // An ended order still shows its chat but hides the input bar.
        assertEquals(View.GONE, over.findViewById(R.id.doctoringBottoLL).getVisibility());
    }

    /** The history shows; text and a picture sent reach the patient; the patient's text and picture show; read; preview. */
    @Test
    public void consultationShowsHistorySendsAndReceivesTextAndPictures() throws Exception {
        StubServer s = Host.server();
        int doctor = Host.signIn(2);
        int order = s.addOrder(doctor, "13833330001", 2, 28, "皮疹", null, "20.00", 2);
        accept(order);
        s.patientMessage(order, "手臂起了红疹");
        ChatActivity chat = openChat(order);
        waitFor(() -> rows(chat).equals(Arrays.asList(T, "患者:皮疹", "患者:手臂起了红疹")));
        imSettled();

        ((EditText) chat.findViewById(R.id.inputSendTextEdit)).setText("可能是过敏");
        chat.findViewById(R.id.doSendButton).performClick();
        // The sent text adds a time row and its own row, taking the list from 3 to 5.
        waitFor(() -> rows(chat).size() == 5);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File photo = new File(chat.getCacheDir(), "rash.png");
        Files.write(photo.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chat.findViewById(R.id.sendPicImage).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The picture adds a time row and a picture row, taking the list to 7.
        waitFor(() -> rows(chat).size() == 7);
        String url = null;
        // Only one image has been sent, so the loop ends with that image's URL, which the
        // patient's picture below reuses.
        for (JsonElement m : patientSide(order)) if ("image".equals(m.getAsJsonObject().get("type").getAsString())) url = m.getAsJsonObject().get("url").getAsString();
        assertTrue(patientSide(order).toString().contains("可能是过敏"));

        s.patientMessage(order, "需要吃药吗");
        // Each live message arrives with its own time row, even from the same sender, so the count
        // goes from 7 to 9 and then to 11.
        waitFor(() -> rows(chat).size() == 9);
        s.patientImage(order, url);
        waitFor(() -> rows(chat).size() == 11);
        assertEquals(Arrays.asList(T, "患者:皮疹", "患者:手臂起了红疹", T, "医生:可能是过敏", T, "医生:[图]", T, "患者:需要吃药吗", T, "患者:[图]"), rows(chat));
        // The server's unread count drops to zero once the open chat has read the patient's
        // messages.
        waitFor(() -> detail(order).getAsJsonObject("order").get("unread_num").getAsInt() == 0);

        RecyclerView list = chat.findViewById(R.id.chatRecyclerView);
        RecyclerView.ViewHolder[] last = new RecyclerView.ViewHolder[1];
        // Position 10 is the last row, the patient's picture.
        waitFor(() -> (last[0] = list.findViewHolderForAdapterPosition(10)) != null);
        last[0].itemView.findViewById(R.id.sendPic).performClick();
        Intent preview = shadowOf(chat).getNextStartedActivity();
        assertEquals(ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
        // Tapping the picture opens the preview with just that one image, and its path names a
        // file that exists.
        assertEquals(1, ImagePreview.getInstance().getImageList().size());
        assertTrue(new File(ImagePreview.getInstance().getImageList().get(0)).isFile());
    }

    /** An IM order's history comes from IM newest first and shows oldest first, with a time row where the sender changes. */
    @Test
    public void imOrderHistoryShowsOldestFirstWithATimeRowWhereTheSenderChanges() throws Exception {
        StubServer s = Host.server();
        int doctor = Host.signIn(2);
        int order = s.addOrder(doctor, "13855550001", 2, 45, "胸闷", null, "20.00", 1);
        accept(order);
        // ten_order carries the doctor's and the patient's IM user ids.
        JsonObject ten = detail(order).getAsJsonObject("ten_order");
        s.patientMessage(order, "一");
        s.patientMessage(order, "二");
        // Posting from the doctor's IM user straight to im/send puts a doctor message into the
        // history without going through the screen.
        call("POST", "im/send", "{\"from\":\"" + ten.get("im_user").getAsString() + "\",\"to\":\""
                + ten.get("to_user").getAsString() + "\",\"type\":\"text\",\"text\":\"三\"}");
        s.patientMessage(order, "四");
        ChatActivity chat = openChat(order);
        waitFor(() -> rows(chat).size() == 8);
        // Consecutive patient messages share one time row, and a new one appears only where the
        // sender changes: 8 rows for five messages.
        assertEquals(Arrays.asList(T, "患者:胸闷", "患者:一", "患者:二", T, "医生:三", T, "患者:四"), rows(chat));
    }

    /** When the consultation time runs out with the chat open, the reload keeps one copy of the history and of new messages. */
    @Test
    public void consultationEndingWhileTheChatIsOpenKeepsOneCopyOfIt() throws Exception {
        StubServer s = Host.server();
        int doctor = Host.signIn(2);
        int order = s.addOrder(doctor, "13866660001", 1, 50, "头晕", null, "20.00", 2);
        // 0.008 hours is 28.8 seconds, so the consultation ends while the chat is open; the
        // 60-second wait below leaves room for it.
        s.setConfig("chat_duration_hours", "0.008");
        accept(order);
        s.setConfig("chat_duration_hours", "24");
        s.patientMessage(order, "站起来就晕");
        ChatActivity chat = openChat(order);
        waitFor(() -> rows(chat).equals(Arrays.asList(T, "患者:头晕", "患者:站起来就晕")));
        assertTrue(text(chat, R.id.currentStatus).startsWith("接诊中，"));

        waitFor(60, () -> text(chat, R.id.currentStatus).startsWith("已结束，"));
        s.patientMessage(order, "还在吗");
        waitFor(() -> rows(chat).contains("患者:还在吗"));
        // After the reload at the end, the history and the new message each appear once.
        assertEquals(Arrays.asList(T, "患者:头晕", "患者:站起来就晕", "患者:还在吗"), rows(chat));
    }

    /** A pull after a first history load that failed (api history) or was empty (IM) loads the history. */
    @Test
    public void aPullAfterAFailedOrEmptyFirstHistoryLoadLoadsIt() throws Exception {
        StubServer s = Host.server();
        int doctor = Host.signIn(2);
        int api = s.addOrder(doctor, "13877770001", 1, 30, "耳鸣", null, "20.00", 2);
        int im = s.addOrder(doctor, "13877770002", 1, 30, null, null, "20.00", 1);
        accept(api);
        accept(im);
        // The busy reply fails only the first api history load, so the chat opens empty with a
        // toast, and a pull then loads it.
        s.failNext("api/chat/getUserChat", 200, Host.BUSY);
        ShadowToast.reset();
        ChatActivity first = openChat(api);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        ((SmartRefreshLayout) first.findViewById(R.id.chatRefreshLayout)).autoRefresh();
        waitFor(() -> rows(first).equals(Arrays.asList(T, "患者:耳鸣")));

        ChatActivity empty = openChat(im);
        // The IM order has no messages, so its first load ends on the no-more-messages toast.
        waitFor(() -> "没有更多消息了".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject ten = detail(im).getAsJsonObject("ten_order");
        call("POST", "im/send", "{\"from\":\"" + ten.get("im_user").getAsString() + "\",\"to\":\""
                + ten.get("to_user").getAsString() + "\",\"type\":\"text\",\"text\":\"稍等\"}");
        ((SmartRefreshLayout) empty.findViewById(R.id.chatRefreshLayout)).autoRefresh();
        waitFor(() -> rows(empty).equals(Arrays.asList(T, "医生:稍等")));
    }

    /** A push opening the chat on another order, after older history was paged in, shows that order's newest history. */
    @Test
    public void anotherOrderFromAPushShowsItsNewestHistory() throws Exception {
        StubServer s = Host.server();
        int doctor = Host.signIn(2);
        int old = s.addOrder(doctor, "13888880001", 1, 30, "旧单", null, "20.00", 2);
        int next = s.addOrder(doctor, "13888880002", 2, 31, "新单", null, "20.00", 2);
        accept(old);
        accept(next);
        for (int i = 0; i < 10; i++) s.patientMessage(old, "旧" + i);
        ChatActivity chat = openChat(old);
        // The first load shows 11 rows; a pull pages in older history and brings it to 13.
        waitFor(() -> rows(chat).size() == 11);
        ((SmartRefreshLayout) chat.findViewById(R.id.chatRefreshLayout)).autoRefresh();
        waitFor(() -> rows(chat).size() == 13);

        // A new intent carrying a push extra with go_type 2 and another order id switches this
        // same chat to that order.
        chats.get(0).newIntent(new Intent(chat, ChatActivity.class)
                .putExtra("JMessageExtra", "{\"n_extras\":{\"go_type\":2,\"order_id\":\"" + next + "\"}}"));
        // Only the new order's rows show, so the older pages loaded for the first order do not
        // carry over.
        waitFor(() -> rows(chat).equals(Arrays.asList(T, "患者:新单")));
    }

    // ------------------------------------------------------------------ helpers

    /** Rows of the order list on screen (only the tab that loaded has one). */
    private static int orderRows(View root) {
        // Takes the first RecyclerView in the tree and reports 0 when none is present.
        View list = Host.find(root, v -> v instanceof RecyclerView);
        return list == null ? 0 : ((RecyclerView) list).getAdapter().getItemCount();
    }

    /** The chat screen as ChatActivity.forward opens it. */
    private ChatActivity openChat(int orderId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra(ChatActivity.orderIdKey, String.valueOf(orderId));
        // setup runs create, start and resume; the controller is kept so closeChats can destroy
        // it.
        ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        chats.add(c);
        return c.get();
    }

    /** The chat rows as the screen's adapter binds them: 患者:/医生: text, [图] for a picture, [时间] for a time row. */
    private static List<String> rows(ChatActivity chat) {
        RecyclerView list = chat.findViewById(R.id.chatRecyclerView);
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        List<String> out = new ArrayList<>();
        // A list without an adapter yet gives an empty list rather than failing.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            int type = adapter.getItemViewType(i);
            // View type 2 is a time row, 3 a patient picture and 4 a doctor picture; any other
            // type is read as text.
            if (type == 2) out.add(T);
            else if (type == 3 || type == 4) out.add((type == 3 ? "患者:" : "医生:") + "[图]");
            else {
                // A fresh holder is created and bound for each text row, so rows scrolled off
                // screen are read too.
                RecyclerView.ViewHolder h = adapter.createViewHolder(list, type);
                adapter.bindViewHolder(h, i);
                // Type 0 is the patient's text in sendText; any other text type is the doctor's,
                // in receiveText.
                TextView t = h.itemView.findViewById(type == 0 ? R.id.sendText : R.id.receiveText);
                out.add((type == 0 ? "患者:" : "医生:") + t.getText());
            }
        }
        return out;
    }

    /** An order accepted with a consultation time of 0, so it has ended (status 400). */
    private static int endedOrder(StubServer s, int doctor, String mobile, String title) throws Exception {
        int order = s.addOrder(doctor, mobile, 1, 52, title, null, "0", 2);
        // The zero duration applies only while this order is accepted, then 24 hours is restored
        // for later orders.
        s.setConfig("chat_duration_hours", "0");
        accept(order);
        s.setConfig("chat_duration_hours", "24");
        return order;
    }

    /** The signed-in doctor accepts the order on the server, as setup. */
    private static void accept(int orderId) throws Exception {
        // Accepts through the api, as the setup for tests that start from an order already
        // accepted.
        call("POST", "api/chat/orderAgree", "{\"order_id\":\"" + orderId + "\"}");
    }

    private static JsonObject detail(int orderId) {
        try {
            return call("GET", "api/chat/orderDetail?order_id=" + orderId, null).getAsJsonObject("data");
        } catch (Exception e) {
            // Checked exceptions are wrapped so detail can be called inside the polling lambdas.
            throw new RuntimeException(e);
        }
    }

    /** The conversation as the order's patient sees it in IM, newest first. */
    private static JsonArray patientSide(int orderId) throws Exception {
        JsonObject ten = detail(orderId).getAsJsonObject("ten_order");
        // The patient's side is fetched as the to_user's history with the doctor's im_user, at
        // most 50 messages.
        return call("GET", "im/history?user=" + ten.get("to_user").getAsString() + "&peer="
                + ten.get("im_user").getAsString() + "&count=50", null).getAsJsonArray("data");
    }

    private static JsonObject call(String method, String path, String json) throws Exception {
        JsonObject body = Host.api(method, path, json);
        // Fails on any code but 200 and puts the whole reply in the message.
        assertEquals(body.toString(), 200, body.get("code").getAsInt());
        return body;
    }

    /** IM calls run one at a time, so once this probe answers, the chat's login (queued before it) has answered too. */
    private static void imSettled() {
        boolean[] done = new boolean[1];
        // The peer does not matter; success and error both count as an answer.
        V2TIMManager.getMessageManager().getC2CHistoryMessageList("nobody", 1, null, new V2TIMValueCallback<List<V2TIMMessage>>() {
            @Override
            public void onSuccess(List<V2TIMMessage> list) {
                done[0] = true;
            }

            @Override
            public void onError(int code, String desc) {
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
    }

    private static void waitFor(BooleanSupplier done) {
        Host.until(done);
    }

    private static void waitFor(int seconds, BooleanSupplier done) throws InterruptedException {
        // Unlike Host.until, this loop has a caller-chosen deadline, used for the long wait on a
        // consultation's end.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advancing the main looper runs the screen's timers, and the real sleep gives
            // background calls time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static List<String> texts(View v) {
        // A view that is not visible hides its whole subtree, so texts from inside it are left
        // out.
        if (v.getVisibility() != View.VISIBLE) return Collections.emptyList();
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /** The innermost clickable view that shows this text. */
    private static View clickableWithText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // Children are searched first, so a clickable parent only matches when none of its
        // descendants does.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View inner = clickableWithText(((ViewGroup) v).getChildAt(i), text);
                if (inner != null) return inner;
            }
        }
        // texts gathers the text of the view and all its visible descendants, so a clickable row
        // matches on a label inside it.
        return v.isClickable() && texts(v).contains(text) ? v : null;
    }
}
