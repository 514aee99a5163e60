/*
 * Robolectric tests drive the app's question screens against a local server reached through Host:
 * the free-question list with its pending and follow-up tabs, question detail, the answer writer,
 * the answered list, the profile editor and the plain question list. Each test signs in, seeds
 * questions, answers and follow-ups through Host.server() or api, opens an activity with open or
 * follow, and then runs the main looper through waitFor until a screen condition holds. Every
 * activity the app starts is read back with started, which takes the next started Intent, so
 * started calls consume those Intents in order. Views are located by their visible text through
 * text, row and collect. Outcomes are checked both on screen and by asking the server through api.
 */
package com.lanneto.doctor;

import static com.lanneto.doctor.Host.api;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanneto.doctor.bean.AlreadyAskAnswerBean;
import com.lanneto.doctor.bean.AskAnswerBean;
import com.lanneto.doctor.ui.act.FreeZiXunActivity;
import com.lanneto.doctor.ui.act.MainActivity;
import com.lanneto.doctor.ui.act.MineTuWenAnQA;
import com.lanneto.doctor.ui.act.PersonInfoActivity;
import com.lanneto.doctor.ui.act.QADetailActivity;
import com.lanneto.doctor.ui.act.QADetailMineActivity;
import com.lanneto.doctor.ui.act.TuWenZiXunActivity;
import com.lanneto.doctor.ui.act.WriteAnswerActivity;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Free questions and answers against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class QuestionTest {
    /**
     * At 24 characters this clears the 20-character minimum that the writer enforces on first
     * answers, which "多喝水" (3 characters) fails in answerQuestion.
     */
    private static final String LONG_ANSWER = "建议低盐饮食，规律服药，每天监测血压并按时复诊。";

    /** The work bench cell opens the two tabs, with the follow-up badge; a follow-up row opens its thread. */
    @Test
    public void freeQuestionsFromWorkBench() throws Exception {
        // signIn returns the doctor's id, which is used here both as the follow-up's author and as
        // a suffix for the pending title.
        int doctor = Host.signIn(2);
        // Once answered, this question must leave the pending tab (checked below) and come back
        // only through its follow-up.
        int answered = question("饭后胃胀怎么办", null);
        answer(answered, LONG_ANSWER);
        // One follow-up without pictures, so the follow-up tab's badge should read 1.
        Host.server().addFollowUp(answered, doctor, "吃完药还是胀", null);
        String title = "头痛三天了" + doctor;
        question(title, null);

        // The work bench row appears only after the screen's data loads, so the test waits before
        // clicking it.
        Activity main = open(MainActivity.class, new Intent()).get();
        waitFor(() -> row(main, "免费咨询") != null);
        row(main, "免费咨询").performClick();
        FreeZiXunActivity free = follow(FreeZiXunActivity.class).get();
        waitFor(() -> row(free, title) != null);
        assertNull(row(free, "饭后胃胀怎么办"));
        // question() seeds a reward of 5 and a subsidy of "2.00", which the list row shows as
        // "悬赏￥5.0" and "平台补贴￥2.0".
        assertNotNull(text(row(free, title), "悬赏￥5.0"));
        assertNotNull(text(row(free, title), "平台补贴￥2.0"));
        TextView badge = free.findViewById(R.id.title2TextNum);
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());

        // Tapping the second tab area switches pages, marks its title checked and shows its
        // indicator.
        free.findViewById(R.id.titl2Area).performClick();
        waitFor(() -> row(free, "吃完药还是胀") != null);
        assertTrue(((com.lanneto.doctor.view.CheckTextView) free.findViewById(R.id.title2Text)).isChecked());
        assertEquals(View.VISIBLE, free.findViewById(R.id.indicator2).getVisibility());
        row(free, "吃完药还是胀").performClick();
        Intent thread = started(QADetailMineActivity.class);
        // The thread screen receives the question id as a String extra, so the int id is compared
        // as text.
        assertEquals("" + answered, thread.getStringExtra(QADetailMineActivity.Companion.getQuestionIdKey()));
    }

    /** Paging and tabs: load-more appends a page, an empty one says so, refresh starts again; the pager has two pages. */
    @Test
    public void freeListPagesAndTabs() throws Exception {
        int doctor = Host.signIn(2);
        // Eleven pending questions give a full first page of 10 and at least one row on page 2.
        for (int i = 0; i < 11; i++) question("分页问题" + i, null);
        int answered = question("追问分页", null);
        answer(answered, LONG_ANSWER);
        Host.server().addFollowUp(answered, doctor, "再问一句", null);
        // The expected row count is taken from the server's own total, so it still holds if
        // questions seeded by other tests are listed too.
        int total = api("GET", "api/list?page=1&pagesize=10&type=unanswered_questions", null).getAsJsonObject("data").get("total").getAsInt();

        FreeZiXunActivity free = open(FreeZiXunActivity.class, new Intent()).get();
        SmartRefreshLayout refresh = free.findViewById(R.id.refreshLayout);
        // idle waits until the layout's state returns to None, so the next autoLoadMore or
        // autoRefresh begins from a settled layout.
        waitFor(() -> rows(free) == 10 && idle(refresh));
        refresh.autoLoadMore();
        // Page 2 adds up to 10 rows: with a total of 11, the list holds min(20, 11) = 11.
        waitFor(() -> rows(free) == Math.min(20, total) && idle(refresh));
        refresh.autoRefresh();
        // A refresh drops the appended rows and shows only the first page again.
        waitFor(() -> rows(free) == 10 && idle(refresh));

        ViewPager pager = free.findViewById(R.id.freeZiXunViewPager);
        free.findViewById(R.id.titl2Area).performClick();
        // The follow-up tab holds exactly the one seeded follow-up.
        waitFor(() -> row(free, "再问一句") != null && rows(free) == 1 && idle(refresh));
        // Earlier toasts are cleared so the check below sees only this load-more's toast.
        ShadowToast.reset();
        refresh.autoLoadMore();
        waitFor(() -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, rows(free));

        // a swipe on from 追问 stays on 追问
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        // An always-true condition still runs one 50 ms slice of the looper, letting the pager
        // settle after setCurrentItem.
        waitFor(() -> true);
        // The pager has two pages, so stepping past index 1 leaves it on 1.
        assertEquals(1, pager.getCurrentItem());
        assertNotNull(row(free, "再问一句"));
    }

    /** A tab keeps its rows when the other loads; a failed load-more asks for its page again; no data shows the empty page, and a pull then loads afresh. */
    @Test
    public void freeListCopesWithFailuresAndTabSwitches() throws Exception {
        int doctor = Host.signIn(2);
        question("待答切换", null);
        // Twelve answered questions with follow-ups fill the follow-up tab with a page of 10 and a
        // second page of 2.
        for (int i = 0; i < 12; i++) {
            int id = question("追问翻页" + i, null);
            answer(id, LONG_ANSWER);
            Host.server().addFollowUp(id, doctor, "翻页追问" + i, null);
        }
        FreeZiXunActivity free = open(FreeZiXunActivity.class, new Intent()).get();
        SmartRefreshLayout refresh = free.findViewById(R.id.refreshLayout);
        waitFor(() -> rows(free) > 0 && idle(refresh));
        // The RecyclerView that Host.find returns here is taken as the pending tab's list; its
        // count and first title are saved so the tab switch can be shown to leave them unchanged.
        RecyclerView pending = (RecyclerView) Host.find(free.getWindow().getDecorView(), v -> v instanceof RecyclerView);
        int count = pending.getAdapter().getItemCount();
        // title() binds a fresh holder, so it reads adapter data even when the list is off screen.
        String first = title(pending, 0);

        ((ViewPager) free.findViewById(R.id.freeZiXunViewPager)).setCurrentItem(1, false);
        waitFor(() -> rows(free) == 10 && idle(refresh));
        assertEquals(count, pending.getAdapter().getItemCount());
        assertEquals(first, title(pending, 0));

        // The next api/list call answers with HTTP 200 and the Host.BUSY body; the load-more fails
        // with a toast, and the second load-more must request page 2 again, reaching 10 + 2 = 12
        // rows.
        Host.server().failNext("api/list", 200, Host.BUSY);
        ShadowToast.reset();
        refresh.autoLoadMore();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && idle(refresh));
        refresh.autoLoadMore();
        waitFor(() -> rows(free) == 12 && idle(refresh));

        // A refresh that returns the Host.NO_DATA body shows the empty-page text; the following
        // load-more then loads page 1 afresh, giving 10 rows.
        Host.server().failNext("api/list", 200, Host.NO_DATA);
        refresh.autoRefresh();
        waitFor(() -> text(free.getWindow().getDecorView(), "暂无追问问题") != null && idle(refresh));
        refresh.autoLoadMore();
        waitFor(() -> rows(free) == 10 && idle(refresh));
    }

    /** A question opens in detail, its pictures at the tapped one; a long enough answer is posted and the question leaves the list. */
    @Test
    public void answerQuestion() throws Exception {
        Host.signIn(2);
        String base = Host.server().baseUrl();
        // Three picture URLs under the server's base URL, so tapping the second should show "2/3"
        // in the preview.
        List<String> pics = Arrays.asList(base + "files/a.jpg", base + "files/b.jpg", base + "files/c.jpg");
        // System.nanoTime makes the title unlikely to match a question seeded elsewhere.
        String title = "孩子反复咳嗽" + System.nanoTime();
        int id = question(title, pics);

        ActivityController<FreeZiXunActivity> list = open(FreeZiXunActivity.class, new Intent());
        waitFor(() -> row(list.get(), title) != null);
        row(list.get(), title).performClick();
        QADetailActivity detail = follow(QADetailActivity.class).get();
        waitFor(() -> ((TextView) detail.findViewById(R.id.questionTitle)).getText().toString().endsWith(title));
        // question() seeds 30 and 1 for the asker, which the detail shows as "30 · 男".
        assertEquals("30 · 男", ((TextView) detail.findViewById(R.id.personText)).getText().toString());
        // The detail shows the subsidy with two decimals, while the list row shows one.
        assertEquals("平台补贴￥2.00", ((TextView) detail.findViewById(R.id.quanShangMoney)).getText().toString());

        RecyclerView grid = detail.findViewById(R.id.qaPicRecyclerView);
        waitFor(() -> grid.getChildCount() == 3);
        grid.getChildAt(1).performClick();
        assertEquals("2/3", previewIndicator());

        // The write button only starts an Intent; the test builds the writer itself from that
        // Intent.
        detail.findViewById(R.id.writeAnswer).performClick();
        Intent write = started(WriteAnswerActivity.class);
        ActivityController<WriteAnswerActivity> writer = open(WriteAnswerActivity.class, write);
        EditText box = writer.get().findViewById(R.id.writeAnswerContent);
        box.setText("多喝水");
        writer.get().findViewById(R.id.commitButton).performClick();
        waitFor(() -> true);
        // Three characters fall short of the 20-character minimum, so the writer keeps running and
        // shows this toast.
        assertEquals("最少 20 个字才可以回答哦", ShadowToast.getTextOfLatestToast());
        assertFalse(writer.get().isFinishing());

        box.setText(LONG_ANSWER);
        writer.get().findViewById(R.id.commitButton).performClick();
        waitFor(() -> writer.get().isFinishing());
        assertEquals("回答成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(writer.get()).getResultCode());
        // Passing the writer's RESULT_OK back to the detail screen is what makes the detail
        // finish.
        shadowOf(detail).receiveResult(write, Activity.RESULT_OK, shadowOf(writer.get()).getResultIntent());
        assertTrue(detail.isFinishing());

        JsonObject held = api("GET", "api/get_question_detail?question_id=" + id, null).getAsJsonObject("data");
        assertEquals(LONG_ANSWER, held.getAsJsonObject("answer").get("content").getAsString());
        // Pausing and resuming the list reloads it, after which the answered question must be gone
        // while other rows remain.
        list.pause().resume();
        waitFor(() -> row(list.get(), title) == null && rows(list.get()) > 0);
    }

    /** While the detail has not come (here it failed), the answer buttons start nothing. */
    @Test
    public void answerButtonsWaitForDetail() throws Exception {
        Host.signIn(2);
        // The detail is opened with a list bean that carries only the id, sent as an ArrayList
        // under QADetailActivity.bean.
        AskAnswerBean.DataBean.ListBean item = new AskAnswerBean.DataBean.ListBean();
        item.id = question("胸闷气短", null);
        // The detail request fails with the Host.BUSY body, so no detail is ever loaded.
        Host.server().failNext("api/get_question_detail", 200, Host.BUSY);
        ShadowToast.reset();
        QADetailActivity detail = open(QADetailActivity.class, new Intent().putExtra(QADetailActivity.bean, new ArrayList<>(List.of(item)))).get();
        waitFor(() -> "服务繁忙".equals(ShadowToast.getTextOfLatestToast()));
        detail.findViewById(R.id.writeAnswer).performClick();
        detail.findViewById(R.id.writeMyAnswer).performClick();
        // No activity was started by either button while the detail was missing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Drafts: unsent text is kept for its own question only. */
    @Test
    public void draftsStayWithTheirQuestion() throws Exception {
        Host.signIn(2);
        int first = question("失眠多梦", null), second = question("腰痛", null);
        ActivityController<WriteAnswerActivity> writer = open(WriteAnswerActivity.class, answering(first));
        ((EditText) writer.get().findViewById(R.id.writeAnswerContent)).setText("先写一半");
        // Closing with unsent text and then destroying the writer leaves a draft for the first
        // question.
        writer.get().findViewById(R.id.closeImage).performClick();
        writer.pause().stop().destroy();

        assertEquals("先写一半", box(open(WriteAnswerActivity.class, answering(first))));
        // The second question sees no draft from the first.
        assertEquals("", box(open(WriteAnswerActivity.class, answering(second))));
        // with no draft for its question, the text handed in stays
        int third = question("耳鸣", null);
        assertEquals(LONG_ANSWER, box(open(WriteAnswerActivity.class, answering(third).putExtra("content", LONG_ANSWER))));
    }

    /** A patient's follow-up shows in the thread; the reply (type 2, at least 2 characters) posts api/answer. */
    @Test
    public void replyToFollowUp() throws Exception {
        // Two question pictures and three follow-up attachments are seeded so the two picture
        // grids can be told apart by their preview counts.
        int doctor = Host.signIn(2);
        String base = Host.server().baseUrl();
        int id = question("咽喉痛" + doctor, Arrays.asList(base + "files/q1.jpg", base + "files/q2.jpg"));
        answer(id, LONG_ANSWER);
        Host.server().addFollowUp(id, doctor, "晚上痛得更厉害", Arrays.asList(base + "files/f1.jpg", base + "files/f2.jpg", base + "files/f3.jpg"));

        FreeZiXunActivity free = open(FreeZiXunActivity.class, new Intent()).get();
        free.findViewById(R.id.titl2Area).performClick();
        waitFor(() -> row(free, "晚上痛得更厉害") != null);
        row(free, "晚上痛得更厉害").performClick();
        QADetailMineActivity mine = follow(QADetailMineActivity.class).get();
        // The thread is ready once the follow-up heading "患者追问" is visible.
        waitFor(() -> text(mine.getWindow().getDecorView(), "患者追问") != null);
        View root = mine.getWindow().getDecorView();
        assertNotNull(text(root, LONG_ANSWER));
        assertNotNull(text(root, "晚上痛得更厉害"));
        // The question is already answered, so the thread hides its own answer button.
        assertEquals(View.GONE, mine.findViewById(R.id.writeAnswerMine).getVisibility());

        RecyclerView questionPics = mine.findViewById(R.id.qaPicRecyclerViewMine);
        questionPics.getChildAt(1).performClick();
        assertEquals("2/2", previewIndicator());
        // findViewById returns the first view with this id, which here is the follow-up's
        // attachment grid.
        RecyclerView attachments = root.findViewById(R.id.itemPicRecyclerView);
        waitFor(() -> attachments.getChildCount() == 3);
        attachments.getChildAt(2).performClick();
        assertEquals("3/3", previewIndicator());

        text(root, "回复").performClick();
        Intent write = started(WriteAnswerActivity.class);
        WriteAnswerActivity writer = open(WriteAnswerActivity.class, write).get();
        EditText box = writer.findViewById(R.id.writeAnswerContent);
        // One character misses the reply minimum of 2, so the writer refuses it.
        box.setText("热");
        writer.findViewById(R.id.commitButton).performClick();
        waitFor(() -> true);
        assertEquals("最少 2 个字才可以回答哦", ShadowToast.getTextOfLatestToast());
        box.setText("睡前含服润喉片");
        writer.findViewById(R.id.commitButton).performClick();
        waitFor(writer::isFinishing);
        // Passing the reply's result back to the thread screen makes it finish.
        shadowOf(mine).receiveResult(write, Activity.RESULT_OK, shadowOf(writer).getResultIntent());
        assertTrue(mine.isFinishing());

        JsonArray thread = api("GET", "api/get_question_detail?question_id=" + id, null).getAsJsonObject("data").getAsJsonArray("comment");
        // The reply is expected as the thread's last comment, typed "doctor".
        JsonObject last = thread.get(thread.size() - 1).getAsJsonObject();
        assertEquals("doctor", last.get("type").getAsString());
        assertEquals("睡前含服润喉片", last.get("content").getAsString());
    }

    /** Type 3 updates the answer through api/question_update; a wrong answer id is refused with the server's message. */
    @Test
    public void updateAnswer() throws Exception {
        Host.signIn(2);
        int id = question("膝盖积液", null);
        answer(id, LONG_ANSWER);
        // The answer_id read from the first answered entry is needed for the type 3 update.
        JsonObject item = api("GET", "api/list?page=1&pagesize=10&type=answered_questions", null)
                .getAsJsonObject("data").getAsJsonArray("list").get(0).getAsJsonObject();
        String answerId = item.get("answer_id").getAsString();
        String changed = "复查后建议减少负重活动，配合理疗，两周后再复诊评估。";

        // Type 3 with the answer id "1" asks to update a non-matching answer; the server's message
        // "回答不存在" is shown and the writer stays open.
        Intent wrong = new Intent().putExtra("type", 3).putExtra("qId", "" + id).putExtra("answerId", "1").putExtra("content", LONG_ANSWER);
        WriteAnswerActivity refused = open(WriteAnswerActivity.class, wrong).get();
        ((EditText) refused.findViewById(R.id.writeAnswerContent)).setText(changed);
        refused.findViewById(R.id.commitButton).performClick();
        waitFor(() -> "回答不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(refused.isFinishing());

        // Copies every extra from the refused Intent, replacing only answerId with the real one.
        Intent update = new Intent(wrong).putExtra("answerId", answerId);
        WriteAnswerActivity writer = open(WriteAnswerActivity.class, update).get();
        EditText box = writer.findViewById(R.id.writeAnswerContent);
        // In update mode the box starts with the content extra.
        assertEquals(LONG_ANSWER, box.getText().toString());
        box.setText(changed);
        writer.findViewById(R.id.commitButton).performClick();
        waitFor(writer::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(writer).getResultCode());
        JsonObject held = api("GET", "api/get_question_detail?question_id=" + id, null).getAsJsonObject("data");
        assertEquals(changed, held.getAsJsonObject("answer").get("content").getAsString());
    }

    /** Type 2 hands the edited profile text back to PersonInfoActivity; each field's editor shows that field's own text. */
    @Test
    public void editProfileText() throws Exception {
        Host.signIn(2);
        ActivityController<MainActivity> main = open(MainActivity.class, new Intent());
        waitFor(() -> row(main.get(), "免费咨询") != null);
        main.get().findViewById(R.id.mineLinear).performClick();
        // The Mine tab's views appear after the tab switch, so the test waits before tapping
        // mineBack.
        waitFor(() -> main.get().findViewById(R.id.mineBack) != null);
        main.get().findViewById(R.id.mineBack).performClick();
        PersonInfoActivity person = follow(PersonInfoActivity.class).get();
        ((RecyclerView) person.findViewById(R.id.personInfoRecyclerView)).scrollToPosition(9);
        waitFor(() -> row(person, "个人简介") != null);

        row(person, "擅长描述").performClick();
        Intent write = started(WriteAnswerActivity.class);
        ActivityController<WriteAnswerActivity> writer = open(WriteAnswerActivity.class, write);
        ((EditText) writer.get().findViewById(R.id.writeAnswerContent)).setText("高血压、糖尿病");
        writer.get().findViewById(R.id.commitButton).performClick();
        // Committing hands the text back as the "content" extra of the result Intent.
        assertEquals("高血压、糖尿病", shadowOf(writer.get()).getResultIntent().getStringExtra("content"));
        writer.pause().stop().destroy();
        shadowOf(person).receiveResult(write, Activity.RESULT_OK, shadowOf(writer.get()).getResultIntent());
        waitFor(() -> text(row(person, "擅长描述"), "高血压、糖尿病") != null);
        // The profile screen saves the returned text to the server under "shanchang".
        assertEquals("高血压、糖尿病", api("GET", "api/baseinfo", null).getAsJsonObject("data").get("shanchang").getAsString());

        row(person, "个人简介").performClick();
        // Each started call takes the Intent from the click just before it, so each editor is
        // matched with its own row.
        assertEquals("", box(open(WriteAnswerActivity.class, started(WriteAnswerActivity.class))));
        row(person, "擅长描述").performClick();
        assertEquals("高血压、糖尿病", box(open(WriteAnswerActivity.class, started(WriteAnswerActivity.class))));
    }

    /** The Mine tab opens the answered questions with the counts; a row opens its thread without the answer button. */
    @Test
    public void answeredQuestionsFromMine() throws Exception {
        Host.signIn(2);
        String title = "过敏性鼻炎" + System.nanoTime();
        int id = question(title, null);
        answer(id, LONG_ANSWER);

        MainActivity main = open(MainActivity.class, new Intent()).get();
        main.findViewById(R.id.mineLinear).performClick();
        // One looper slice lets the Mine tab show before its cell is tapped.
        waitFor(() -> true);
        main.findViewById(R.id.freeZiXunText).performClick();
        Intent intent = started(MineTuWenAnQA.class);
        MineTuWenAnQA mine = open(MineTuWenAnQA.class, intent).get();
        // With one answered question seeded, both counters read "1".
        assertEquals("1", ((TextView) mine.findViewById(R.id.moneyNumber)).getText().toString());
        assertEquals("1", ((TextView) mine.findViewById(R.id.fansNumber)).getText().toString());
        waitFor(() -> row(mine, title) != null);
        assertEquals(1, ((RecyclerView) mine.findViewById(R.id.mineTuWenRecyclerView)).getAdapter().getItemCount());

        row(mine, title).performClick();
        Intent thread = started(QADetailMineActivity.class);
        assertEquals("" + id, thread.getStringExtra(QADetailMineActivity.Companion.getQuestionIdKey()));
        // The default true makes this fail if the extra is missing, not only if it is true.
        assertFalse(thread.getBooleanExtra(QADetailMineActivity.Companion.getShowDoAnswer(), true));
    }

    /** After a first page without data or a failed one, load-more loads page 1; the list's bean goes into an intent. */
    @Test
    public void answeredListWithoutFirstPage() throws Exception {
        Host.signIn(2);
        // Eleven answered questions so a first page holds exactly 10.
        for (int i = 0; i < 11; i++) answer(question("已答问题" + i, null), LONG_ANSWER);
        // The first load gets the Host.NO_DATA body, so the empty view shows before any load-more.
        Host.server().failNext("api/list", 200, Host.NO_DATA);
        MineTuWenAnQA empty = open(MineTuWenAnQA.class, new Intent()).get();
        waitFor(() -> empty.findViewById(R.id.noData).getVisibility() == View.VISIBLE);
        loadsFirstPageOnLoadMore(empty);

        // The first load fails with the Host.BUSY body instead; load-more must still bring page 1.
        Host.server().failNext("api/list", 200, Host.BUSY);
        ShadowToast.reset();
        MineTuWenAnQA failed = open(MineTuWenAnQA.class, new Intent()).get();
        waitFor(() -> "服务繁忙".equals(ShadowToast.getTextOfLatestToast()));
        loadsFirstPageOnLoadMore(failed);

        JsonObject reply = api("GET", "api/list?page=1&pagesize=10&type=answered_questions", null);
        // Writing the Intent to a Parcel serialises its extras and fails if the bean cannot be
        // written.
        new Intent().putExtra("bean", new Gson().fromJson(reply, AlreadyAskAnswerBean.class)).writeToParcel(Parcel.obtain(), 0);
    }

    /**
     * Triggers load-more on a list whose first page never arrived and expects page 1's 10 rows
     * with the list visible; the adapter is checked for null because it may not be set before data
     * comes.
     */
    private static void loadsFirstPageOnLoadMore(MineTuWenAnQA mine) {
        RecyclerView list = mine.findViewById(R.id.mineTuWenRecyclerView);
        SmartRefreshLayout refresh = mine.findViewById(R.id.refreshLayout);
        refresh.autoLoadMore();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10 && idle(refresh));
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    /** TuWenZiXunActivity lists the unanswered questions with their answer counts, pages on and refreshes, and opens a question. */
    @Test
    public void questionListScreen() throws Exception {
        Host.signIn(2);
        String title = "视力下降" + System.nanoTime();
        for (int i = 0; i < 10; i++) question("列表问题" + i, null);
        answer(question(title, null), LONG_ANSWER);
        Host.signIn(2);
        // The expected count comes from the server's total, as in freeListPagesAndTabs.
        int total = api("GET", "api/list?page=1&pagesize=10&type=unanswered_questions", null).getAsJsonObject("data").get("total").getAsInt();

        TuWenZiXunActivity screen = open(TuWenZiXunActivity.class, new Intent()).get();
        RecyclerView list = screen.findViewById(R.id.ziXunRecyclerView);
        SmartRefreshLayout refresh = screen.findViewById(R.id.refreshLayoutTuWen);
        waitFor(() -> row(screen, title) != null && list.getAdapter().getItemCount() == 10 && idle(refresh));
        // One answer was posted and the question was never viewed, giving "浏览 0     回答 1" with its
        // exact spacing.
        assertNotNull(text(row(screen, title), "浏览 0     回答 1"));
        refresh.autoLoadMore();
        // Load-more appends up to 10 rows, so the count is min(20, total).
        waitFor(() -> list.getAdapter().getItemCount() == Math.min(20, total) && idle(refresh));
        refresh.autoRefresh();
        waitFor(() -> list.getAdapter().getItemCount() == 10 && idle(refresh));
        // the gap under a row stays one divider line
        int line = Math.max(1, (int) (screen.getResources().getDisplayMetrics().density + 0.5f));
        assertEquals(line, list.getLayoutManager().getBottomDecorationHeight(list.getChildAt(0)));

        row(screen, title).performClick();
        // Parcelling the started Intent fails if any of its extras cannot be written.
        started(QADetailActivity.class).writeToParcel(Parcel.obtain(), 0); // as Android hands it to the next screen
    }

    /** TuWenZiXunActivity: a list that came back empty shows once questions come, when the screen is shown again. */
    @Test
    public void questionListShowsRowsAfterAnEmptyLoad() throws Exception {
        Host.signIn(2);
        String title = "耳后肿块" + System.nanoTime();
        question(title, null);
        // A success body with an empty list, so the screen shows its empty layout.
        Host.server().failNext("api/list", 200, "{\"code\":200,\"msg\":\"success\",\"data\":{\"list\":[]}}");
        ActivityController<TuWenZiXunActivity> screen = open(TuWenZiXunActivity.class, new Intent());
        View empty = screen.get().findViewById(R.id.noDataLayout);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        // Leaving and returning to the screen must reload it and hide the empty layout.
        screen.pause().stop().restart().start().resume();
        waitFor(() -> empty.getVisibility() == View.GONE && row(screen.get(), title) != null);
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.refreshLayoutTuWen).getVisibility());
    }

    // ------------------------------------------------------------------ helpers

    /** The question title the list's adapter binds at position. */
    private static String title(RecyclerView list, int position) {
        // The adapter's type is unchecked, so it is cast to take any ViewHolder.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // A holder is created and bound directly, so the position need not be laid out or on
        // screen.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(R.id.questionTitle)).getText().toString();
    }

    private static int question(String title, List<String> pictures) {
        // Seeds one question with fixed asker details, age 30, the title, an HTML description
        // built from it, optional pictures, a reward of 5 and a subsidy of "2.00", and returns the
        // server's new question id.
        return Host.server().addQuestion("张三", "13700000001", 1, 30, title, "<p>描述：" + title + "</p>", pictures, 5, "2.00");
    }

    /** The signed-in doctor answers through the stand-in's API, as another device would. */
    private static void answer(int questionId, String content) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("q_id", "" + questionId);
        body.addProperty("content", content);
        // Type 1 is the first answer; the tests use 2 for a follow-up reply and 3 for an update.
        body.addProperty("type", 1);
        // A code other than 200 fails the test at seeding time.
        assertEquals(200, api("POST", "api/answer", body.toString()).get("code").getAsInt());
    }

    private static Intent answering(int questionId) {
        // The writer gets the question id as a String under "contentId", the key its drafts are
        // stored by.
        return new Intent().putExtra("contentId", "" + questionId);
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // Setting the class gives the Intent a component, as one started by the app would have.
        intent.setClass(RuntimeEnvironment.getApplication(), type);
        // setup runs the activity through create, start, resume and becomes visible.
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static String box(ActivityController<WriteAnswerActivity> writer) {
        String text = ((EditText) writer.get().findViewById(R.id.writeAnswerContent)).getText().toString();
        // The writer is torn down after reading, so the next writer opened in the same test starts
        // fresh.
        writer.pause().stop().destroy();
        return text;
    }

    /** The next activity the app started, which must be of the given type. */
    private static Intent started(Class<? extends Activity> type) {
        // A one-element array lets the lambda hand the found Intent out of waitFor.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // The class name is compared because the component names the class as a string.
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    private static <T extends Activity> ActivityController<T> follow(Class<T> type) {
        return Robolectric.buildActivity(type, started(type)).setup();
    }

    /** The picture preview just started, opened: its "n/m" position line. */
    private static String previewIndicator() {
        // The preview is built from the Intent that the picture tap started.
        Activity preview = Robolectric.buildActivity(cc.shinichi.library.view.ImagePreviewActivity.class,
                started(cc.shinichi.library.view.ImagePreviewActivity.class)).setup().get();
        List<TextView> found = new ArrayList<>();
        // The first visible text shaped like "n/m" is taken as the position line; get(0) throws if
        // none is shown.
        collect(preview.getWindow().getDecorView(), Pattern.compile("\\d+/\\d+"), found);
        return found.get(0).getText().toString();
    }

    /** Runs the main looper, frames and animations included, until done holds. */
    private static void waitFor(BooleanSupplier done) {
        Host.waitFor(() -> {
            // Each poll moves the main looper's clock 50 ms, running posted work, frames and
            // animations due in that span; Host.waitFor repeats the poll until it returns true.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return done.getAsBoolean();
        });
    }

    private static TextView text(View root, String value) {
        List<TextView> found = new ArrayList<>();
        // Quoting makes characters such as "." or "￥" match literally, and matches() needs the
        // whole text to be equal; a null root gives null.
        if (root != null) collect(root, Pattern.compile(Pattern.quote(value)), found);
        return found.isEmpty() ? null : found.get(0);
    }

    private static void collect(View view, Pattern text, List<TextView> found) {
        // A view that is not visible is skipped with all its children, so hidden screens and tabs
        // never match.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && text.matcher(((TextView) view).getText().toString()).matches()) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text, found);
        }
    }

    /** The list row (a RecyclerView's child) showing the given text, or null. */
    private static View row(Activity activity, String value) {
        // Climbs from the matching text to the ancestor whose parent is a RecyclerView; null if
        // the text is absent or sits outside any list.
        View v = text(activity.getWindow().getDecorView(), value);
        while (v != null && !(v.getParent() instanceof RecyclerView)) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        return v;
    }

    private static boolean idle(SmartRefreshLayout refresh) {
        // None means the layout is neither refreshing nor loading more.
        return refresh.getState() == com.scwang.smart.refresh.layout.constant.RefreshState.None;
    }

    /** Rows in the free-questions page now selected (a tab's tap scrolls the pager only when it draws). */
    private static int rows(FreeZiXunActivity free) {
        ViewPager pager = free.findViewById(R.id.freeZiXunViewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            ViewGroup page = (ViewGroup) pager.getChildAt(i);
            // The selected page lies at currentItem × pager width: with width W, page 1 starts at
            // left W. The page must hold a RecyclerView as its first child.
            if (page.getLeft() == pager.getCurrentItem() * pager.getWidth() && page.getChildCount() > 0 && page.getChildAt(0) instanceof RecyclerView) {
                return ((RecyclerView) page.getChildAt(0)).getAdapter().getItemCount();
            }
        }
        // 0 when the selected page is not laid out yet or holds no list.
        return 0;
    }
}
