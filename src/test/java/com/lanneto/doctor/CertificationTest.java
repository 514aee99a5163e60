/*
 * Exercises the qualification form ZiZhiRenZhengActivity, reached through RegisterResultActivity's
 * button, against the test server: a full submission, the order of the required-field messages,
 * and a resubmission that keeps saved answers. The form is a RecyclerView with one row per
 * section, so row scrolls an adapter position into view and forces a layout before returning the
 * bound item view that typing and clicks go to. Photos are answered through Robolectric's
 * activity-result shadow, and the URLs the server stored are fetched and compared with the files'
 * contents. What was submitted is read back from api/get_auth_info.
 */
package com.lanneto.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.SPUtils;
import com.google.gson.JsonObject;
import com.lanneto.doctor.ui.act.RegisterResultActivity;
import com.lanneto.doctor.ui.act.ZiZhiRenZhengActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The qualification certification form, from the account-status screen to PUT api/baseinfo. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class CertificationTest {
    // Rows of the form (one per section, six cells for the title photos).
    static final int NAME = 1, SEX = 2, HOSPITAL = 3, AREA = 4, DEPT = 5, SKILL = 6, DESC = 7, HEAD = 8,
            ID_TITLE = 9, ID = 10, LICENCE = 11, TITLE = 12, TITLE_PIC = 13, BUTTON = 19;

    @Before
    public void grant() {
        // Host.server() is called for its effect before any sign-in, and the storage permissions
        // that photo uploads use are granted up front.
        Host.server();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A new doctor fills every section, uploads the photos and submits; the stand-in holds it all. */
    @Test
    public void newDoctorSubmitsTheForm() throws Exception {
        Host.signIn(0);
        ZiZhiRenZhengActivity form = openForm(1);
        RecyclerView list = form.findViewById(R.id.ziZhiRenZhengRecyclerView);
        // TITLE_PIC at 13 plus six photo cells fills positions 13 to 18, so the button sits at 19
        // and the adapter holds 20 items.
        assertEquals(20, list.getAdapter().getItemCount());
        assertEquals("出诊科室", text(row(form, DEPT), R.id.nameEditTitle));
        assertEquals("证件信息", text(row(form, ID_TITLE), R.id.title));
        // Name, hospital and department come prefilled from api/get_auth_info and are kept.
        String name = "医生" + SPUtils.getInstance().getString("mobile").substring(7);
        // The prefilled name is 医生 followed by the stored mobile from index 7; for an 11-digit
        // mobile that is its last four digits.
        assertEquals(name, text(row(form, NAME), R.id.nameEdit));

        row(form, SEX).findViewById(R.id.sexMale).performClick();
        assertEquals("北京市东城区", pickArea(form));
        type(row(form, SKILL), R.id.nameEdit, "高血压");
        type(row(form, DESC), R.id.descET, "从医二十年");
        // The counter reads 5 because the typed description has five characters, against the 500
        // allowed.
        assertEquals("5 / 500", text(row(form, DESC), R.id.textNumber));
        // Each upload writes its own label as content, so assertServes can tell which file landed
        // in which slot.
        File head = upload(form, row(form, HEAD).findViewById(R.id.headPic), "head");
        File front = upload(form, row(form, ID).findViewById(R.id.idZ), "front");
        File back = upload(form, row(form, ID).findViewById(R.id.idF), "back");
        type(row(form, LICENCE), R.id.ziGeBianHao, "110101000001");
        File licence = upload(form, row(form, LICENCE).findViewById(R.id.ziGePic), "licence");
        assertEquals("副主任医师", pickTitle(form, 1));
        File t0 = upload(form, row(form, TITLE_PIC).findViewById(R.id.zhiChengPic), "title0");
        File t1 = upload(form, row(form, TITLE_PIC + 1).findViewById(R.id.zhiChengPic), "title1");
        row(form, BUTTON).findViewById(R.id.button).performClick();

        // started polls, since the form moves on only after the PUT has been answered.
        Intent next = started(form);
        assertEquals(RegisterResultActivity.class.getName(), next.getComponent().getClassName());
        // The result screen is opened with status 4, which this form passes after a successful
        // submission.
        assertEquals(4, next.getIntExtra("registerResultStatus", 0));
        JsonObject info = authInfo();
        String[] expected = {"status", "1", "name", name, "sex", "1", "chuzhen_yiyuan", "示例医院", "yiyuan_area", "北京市东城区",
                "yiyuan_keshi", "内科", "shanchang", "高血压", "desc", "从医二十年", "zhichengid", "2", "id_card", "110101000001"};
        // expected holds key and value pairs, so the loop steps by two and uses the key as the
        // assertion message.
        for (int i = 0; i < expected.length; i += 2) assertEquals(expected[i], expected[i + 1], info.get(expected[i]).getAsString());
        // Each photo went to its own slot.
        assertServes(info.get("headimg").getAsString(), head);
        assertServes(info.get("yishi_img").getAsString(), licence);
        // The two ID photos come back comma-joined, front first and back second.
        String[] ids = info.get("id_card_image").getAsString().split(",");
        assertServes(ids[0], front);
        assertServes(ids[1], back);
        String[] titles = info.get("skill_image").getAsString().split(",");
        assertEquals(2, titles.length);
        assertServes(titles[0], t0);
        assertServes(titles[1], t1);
    }

    /** Each required field is checked in the code's order, its message shown and nothing sent. */
    @Test
    public void submitNamesTheFirstMissingField() throws Exception {
        Host.signIn(0);
        ZiZhiRenZhengActivity form = openForm(1);
        View submit = row(form, BUTTON).findViewById(R.id.button);
        // Cleared prefilled fields are submitted while still in view: a rebind refills them.
        type(row(form, NAME), R.id.nameEdit, "");
        expect(submit, "请填写真实姓名");
        type(row(form, NAME), R.id.nameEdit, "张三");
        type(row(form, HOSPITAL), R.id.nameEdit, "");
        expect(submit, "请填写出诊医院");
        type(row(form, HOSPITAL), R.id.nameEdit, "第一医院");
        // The area has no prefill, so it is the first missing field once name and hospital are
        // filled.
        expect(submit, "请先选择出诊地区");
        pickArea(form);
        type(row(form, DEPT), R.id.nameEdit, "");
        expect(submit, "请填写出诊科室");
        type(row(form, DEPT), R.id.nameEdit, "外科");
        expect(submit, "请填写擅长/主治");
        type(row(form, SKILL), R.id.nameEdit, "骨折");
        expect(submit, "请填写简介");
        type(row(form, DESC), R.id.descET, "简介");
        expect(submit, "请上传头像");
        upload(form, row(form, HEAD).findViewById(R.id.headPic), "head");
        expect(submit, "请上传证件信息");
        upload(form, row(form, ID).findViewById(R.id.idZ), "front");
        // Only the front photo is not enough; the same message stays until the back is uploaded
        // too.
        expect(submit, "请上传证件信息");
        upload(form, row(form, ID).findViewById(R.id.idF), "back");
        expect(submit, "请填写医师资格证证书编码");
        type(row(form, LICENCE), R.id.ziGeBianHao, "123");
        expect(submit, "请上传执业医师资格证");
        upload(form, row(form, LICENCE).findViewById(R.id.ziGePic), "licence");
        expect(submit, "请上传医生职称扫描证件,最少两张哦");
        upload(form, row(form, TITLE_PIC).findViewById(R.id.zhiChengPic), "title0");
        // One title photo still fails the check, as at least two are required.
        expect(submit, "请上传医生职称扫描证件,最少两张哦");
        assertTrue(shadowOf(form).getNextStartedActivity() == null);
        // No screen was started and the stored status is still 0, so no failed attempt reached the
        // server.
        assertEquals(0, authInfo().get("status").getAsInt());
    }

    /** A refused doctor resubmits: the saved name, hospital, department and title show and count as filled. */
    @Test
    public void resubmissionKeepsTheSavedAnswers() throws Exception {
        // A refused doctor's form opens with status 2, and the saved answers from the earlier
        // submission come back prefilled.
        Host.signIn(3);
        ZiZhiRenZhengActivity form = openForm(2);
        String name = "医生" + SPUtils.getInstance().getString("mobile").substring(7);
        assertEquals(name, text(row(form, NAME), R.id.nameEdit));
        assertEquals("示例医院", text(row(form, HOSPITAL), R.id.nameEdit));
        assertEquals("内科", text(row(form, DEPT), R.id.nameEdit));
        assertEquals("主治医师", text(row(form, TITLE), R.id.selectZhiCheng));
        View submit = row(form, BUTTON).findViewById(R.id.button);
        // Name, hospital, department and title count as filled, so the first message is about the
        // area, and after it comes skill, which was not kept.
        expect(submit, "请先选择出诊地区");
        pickArea(form);
        expect(submit, "请填写擅长/主治");
    }

    /** Opens the form from RegisterResultActivity's button, as the status screen leads there. */
    private static ZiZhiRenZhengActivity openForm(int screenStatus) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterResultActivity.class)
                .putExtra("registerResultStatus", screenStatus);
        Activity result = Robolectric.buildActivity(RegisterResultActivity.class, intent).setup().get();
        // The form is reached through the status screen's button, as the app does, and built from
        // the intent that screen started.
        result.findViewById(R.id.loginButton).performClick();
        Intent next = shadowOf(result).getNextStartedActivity();
        ZiZhiRenZhengActivity form = Robolectric.buildActivity(ZiZhiRenZhengActivity.class, next).setup().get();
        // The rows exist only once the list has an adapter, so every row lookup waits for it.
        Host.waitFor(() -> ((RecyclerView) form.findViewById(R.id.ziZhiRenZhengRecyclerView)).getAdapter() != null);
        return form;
    }

    /** The item view at an adapter position, scrolled into view and laid out. */
    private static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.ziZhiRenZhengRecyclerView);
        // scrollToPosition only requests a scroll; measuring and laying out the window at the
        // screen size makes the list bind the holder, which would otherwise still be null.
        list.scrollToPosition(position);
        View decor = activity.getWindow().getDecorView();
        int w = decor.getResources().getDisplayMetrics().widthPixels, h = decor.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void type(View row, int id, String value) {
        ((TextView) row.findViewById(id)).setText(value);
    }

    private static void expect(View submit, String message) {
        // Each tap is expected to show exactly this message as the latest toast.
        submit.performClick();
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    /** Taps a photo cell, answers the picker with a new file and waits for api/uploadimg's reply. */
    private static File upload(Activity form, View cell, String content) throws Exception {
        // nanoTime in the name keeps files distinct when the same label is uploaded twice in one
        // run.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), content + System.nanoTime() + ".jpg");
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        cell.performClick();
        // Robolectric records a start for result in both the for-result list and the plain started
        // list; draining the plain one leaves started to see only the submission.
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The picked file is handed back as a file Uri with RESULT_OK, as a gallery reply would
        // be.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The upload shows a dialog while it runs; that dialog closing is taken as api/uploadimg
        // having answered.
        Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return file;
    }

    /** Opens the area picker once the bundled province list is read, confirms the first entries. */
    private static String pickArea(Activity form) {
        // A one-element array lets the polling lambda hand back the dialog it opened.
        Dialog[] picker = new Dialog[1];
        Host.waitFor(() -> {
            row(form, AREA).findViewById(R.id.chuZhenAreaRl).performClick();
            picker[0] = ShadowDialog.getLatestDialog();
            // An empty first value in the third picker means the province list is not read yet, so
            // that dialog is dismissed and the next poll opens a fresh one.
            if (pickers(picker[0].getWindow().getDecorView()).get(2).getDisplayedValues()[0].isEmpty()) {
                picker[0].dismiss();
                return false;
            }
            return true;
        });
        click(picker[0], "确定");
        return text(row(form, AREA), R.id.chuZhenArea);
    }

    /** Taps the title, waits for api/zhicheng's list and confirms the option at index. */
    private static String pickTitle(Activity form, int index) {
        row(form, TITLE).findViewById(R.id.selectZhiCheng).performClick();
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && !pickers(ShadowDialog.getLatestDialog().getWindow().getDecorView()).isEmpty());
        Dialog picker = ShadowDialog.getLatestDialog();
        // The first picker in the dialog holds the titles; setting index 1 selects the second
        // option before confirming.
        pickers(picker.getWindow().getDecorView()).get(0).setValue(index);
        click(picker, "确定");
        return text(row(form, TITLE), R.id.selectZhiCheng);
    }

    /**
     * Walks the view tree depth first in child order, so list indexes follow the layout's order.
     */
    private static List<NumberPicker> pickers(View view) {
        List<NumberPicker> out = new ArrayList<>();
        if (view instanceof NumberPicker) out.add((NumberPicker) view);
        else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(pickers(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    private static void click(Dialog dialog, String label) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the label, ignoring case; the
        // first match is clicked, and none found fails with an index error.
        dialog.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private static Intent started(Activity activity) {
        Intent[] next = new Intent[1];
        // The lambda both polls and keeps the intent, since the next started activity is taken off
        // the list when read.
        Host.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** What the stand-in holds for the signed-in doctor (api/get_auth_info). */
    private static JsonObject authInfo() throws Exception {
        // Host.api returns the whole JSON reply; the stored profile sits under data.
        return Host.api("GET", "api/get_auth_info", null).getAsJsonObject("data");
    }

    private static void assertServes(String url, File file) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // Fetches the stored URL and compares its body with the file's bytes, both read as
            // UTF-8 text.
            assertEquals(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
