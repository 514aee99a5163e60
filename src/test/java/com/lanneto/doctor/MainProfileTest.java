/*
 * Robolectric tests drive the doctor app's profile, home card and service-setting screens against
 * Host's loopback stub server, then check both what the screens show and what the server stored
 * through Host.api. Each test signs in a fresh doctor through Host.signIn, so the tests share one
 * server but not accounts. The token stored in SPUtils is what both the app and api() send.
 * until() runs the main looper with its clock so replies from OkHttp threads land and the
 * RecyclerViews lay out. The row helpers at the end then read items by adapter position.
 */
package com.lanneto.doctor;

import static com.lanneto.doctor.Host.api;
import static com.lanneto.doctor.Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.SPUtils;
import com.google.gson.JsonObject;
import com.lanneto.doctor.ui.act.MainActivity;
import com.lanneto.doctor.ui.act.PersonHomeActivity;
import com.lanneto.doctor.ui.act.PersonInfoActivity;
import com.lanneto.doctor.ui.act.ServiceSettingActivity;
import com.lanneto.doctor.ui.act.WriteAnswerActivity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Personal information and the doctor home card, service settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class MainProfileTest {

    /** The profile lists the doctor; 擅长 and 简介 are edited, saved and shown, here and on the home card. */
    @Test
    public void personalInfoEditsShanChangAndJianJie() throws Exception {
        Host.server();
        Host.signIn(2);
        // signIn formats the mobile as 139 plus eight digits, so the first doctor is 13900000001;
        // substring(7) keeps the last four digits, giving the expected name 医生0001.
        String name = "医生" + SPUtils.getInstance().getString("mobile").substring(7);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        main.findViewById(R.id.mineLinear).performClick();
        // Waiting for the name shows the doctor's base info has arrived before the profile screen
        // is opened.
        until(() -> name.equals(((TextView) main.findViewById(R.id.doctorNameText)).getText().toString()));
        main.findViewById(R.id.mineBack).performClick();
        // The mineBack click is what starts the next activity; building from that intent keeps
        // whatever extras MainActivity put in it.
        PersonInfoActivity info = Robolectric.buildActivity(PersonInfoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Position 9 is the last row edited below. The tall h1400dp qualifier lets the list lay
        // out this many rows at once.
        until(() -> row(info, 9) != null);
        assertRows(info, name);

        // Row 8 holds 擅长 and row 9 holds 简介, matching the shanchang and desc fields checked on the
        // server below.
        edit(info, 8, "高血压、糖尿病");
        until(() -> "高血压、糖尿病".equals(value(info, 8)));
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        edit(info, 9, "从医二十年");
        until(() -> "从医二十年".equals(value(info, 9)));
        // Saving 简介 must leave the earlier 擅长 value in place.
        assertEquals("高血压、糖尿病", value(info, 8));
        assertRows(info, name);
        // The read uses the same token as the app, so it checks what the server stored, not only
        // the screen.
        JsonObject data = api("GET", "api/baseinfo", null).getAsJsonObject("data");
        assertEquals("高血压、糖尿病", data.get("shanchang").getAsString());
        assertEquals("从医二十年", data.get("desc").getAsString());

        // The assertions follow setup with no wait, so these values must already be available when
        // the card is created.
        PersonHomeActivity home = Robolectric.buildActivity(PersonHomeActivity.class).setup().get();
        assertEquals(name, ((TextView) home.findViewById(R.id.doctorNameText)).getText().toString());
        assertEquals("示例医院", ((TextView) home.findViewById(R.id.doctorYiYuan)).getText().toString());
        assertEquals("高血压、糖尿病", ((TextView) home.findViewById(R.id.zhuanZhi)).getText().toString());
        assertEquals("从医二十年", ((TextView) home.findViewById(R.id.jianjie)).getText().toString());
    }

    /** Service settings show the stand-in's switches and prices and save each change. */
    @Test
    public void serviceSettingsSaveSwitchesAndPrices() throws Exception {
        int id = Host.signIn(2);
        Host.server().setServiceState(id, "image_text", 2, null);
        ServiceSettingActivity settings = Robolectric.buildActivity(ServiceSettingActivity.class).setup().get();
        // Rows 0 and 3 hold the image-text and phone switches, and rows 1 and 4 hold their price
        // inputs.
        until(() -> row(settings, 4) != null);
        assertEquals("向患者收取咨询费,建议1~100元之间", ((TextView) row(settings, 1).findViewById(R.id.priceAdvanceTextView)).getText().toString());
        assertEquals("20.00", price(settings, 1).getText().toString());
        assertTrue(price(settings, 1).isEnabled());
        assertEquals("电话咨询功能", ((TextView) row(settings, 3).findViewById(R.id.title)).getText().toString());
        // The phone price stays disabled until the phone switch is on.
        assertFalse(price(settings, 4).isEnabled());

        row(settings, 3).findViewById(R.id.toggleImage).performClick();
        // The field only enables after the switch's change is applied, so the test waits rather
        // than checking at once.
        until(() -> price(settings, 4).isEnabled());
        EditText phone = price(settings, 4);
        phone.setText("88");
        // IME_ACTION_SEND submits the price. A dialog must exist by the next line, or
        // getLatestDialog would be null there.
        phone.onEditorAction(EditorInfo.IME_ACTION_SEND);
        until(() -> !ShadowDialog.getLatestDialog().isShowing());
        row(settings, 0).findViewById(R.id.toggleImage).performClick();
        until(() -> !price(settings, 1).isEnabled());

        JsonObject user = api("GET", "api/service_info", null).getAsJsonObject("data").getAsJsonObject("userData");
        assertEquals(1, user.get("phone_open").getAsInt());
        // The typed 88 comes back stored with two decimals as 88.00.
        assertEquals("88.00", user.get("phone_price").getAsString());
        assertEquals(0, user.get("image_text_open").getAsInt());
    }

    /** A price the server refuses is toasted and the screen is usable again, the old price kept. */
    @Test
    public void refusedPriceIsToastedAndUndone() throws Exception {
        int id = Host.signIn(2);
        Host.server().setServiceState(id, "phone", 2, null);
        ServiceSettingActivity settings = Robolectric.buildActivity(ServiceSettingActivity.class).setup().get();
        until(() -> row(settings, 4) != null);
        EditText phone = price(settings, 4);
        phone.setText("9999");
        phone.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // 9999 is outside the 10.00~500.00 range, so the server refuses it and the screen toasts
        // its message.
        until(() -> "价格需在10.00~500.00元之间".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The screen reverts to the price the stub already held rather than keeping the refused
        // 9999.
        assertEquals("50.00", settings.getPhonePrice());
        assertEquals("50.00", api("GET", "api/service_info", null).getAsJsonObject("data").getAsJsonObject("userData").get("phone_price").getAsString());
    }

    /** A doctor who never set a price sees the settings with the price fields empty. */
    @Test
    public void unsetPricesShowEmpty() throws Exception {
        Host.signIn(2);
        JsonObject reply = api("GET", "api/service_info", null);
        reply.getAsJsonObject("data").getAsJsonObject("userData").remove("image_text_price");
        reply.getAsJsonObject("data").getAsJsonObject("userData").remove("phone_price");
        // A real reply, stripped of both price keys, is served for the next service_info request,
        // so the screen meets missing keys rather than values.
        Host.server().failNext("api/service_info", 200, reply.toString());
        ServiceSettingActivity settings = Robolectric.buildActivity(ServiceSettingActivity.class).setup().get();
        until(() -> row(settings, 4) != null);
        assertEquals("", price(settings, 1).getText().toString());
        assertEquals("", price(settings, 4).getText().toString());
    }

    // ---------------------------------------------------------------------------------------------

    /** The item view at position of the screen's list, or null before it is laid out. */
    private static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(activity instanceof PersonInfoActivity ? R.id.personInfoRecyclerView : R.id.serviceSettingRecyclerView);
        // Returns null while that position has no laid-out holder, which is what until() polls on.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static EditText price(Activity settings, int position) {
        // Callers must wait for the row first, since a null row fails here.
        return row(settings, position).findViewById(R.id.priceInput);
    }

    private static String value(Activity info, int position) {
        // Rows 8 and 9 show their value in jianjieContent, not in the name view the other rows
        // use.
        return ((TextView) row(info, position).findViewById(R.id.jianjieContent)).getText().toString();
    }

    /** Rows 1-5 show their label and value as text, row 7 the avatar. */
    private static void assertRows(Activity info, String name) {
        // A null value, as for 医学职称, checks only the label, visibility and colour.
        String[][] rows = {{"真实姓名", name}, {"出诊医院", "示例医院"}, {"出诊科室", "内科"}, {"医学职称", null}, {"医生资质", "已认证"}};
        for (int i = 0; i < rows.length; i++) {
            View row = row(info, i + 1);
            TextView value = row.findViewById(R.id.name);
            assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.nameText)).getText().toString());
            assertEquals(View.VISIBLE, value.getVisibility());
            assertEquals(View.GONE, row.findViewById(R.id.doctorImage).getVisibility());
            if (rows[i][1] != null) assertEquals(rows[i][1], value.getText().toString());
            // Only i == 4, which is position 5 (医生资质), uses c_199AE4; the other four use c_51565A.
            assertEquals(i == 4 ? info.getResources().getColor(R.color.c_199AE4) : info.getResources().getColor(R.color.c_51565A), value.getCurrentTextColor());
        }
        // Row 7 swaps the text value for the avatar image. Row 6 is not checked.
        assertEquals(View.GONE, row(info, 7).findViewById(R.id.name).getVisibility());
        assertEquals(View.VISIBLE, row(info, 7).findViewById(R.id.doctorImage).getVisibility());
    }

    /** Taps the row, writes text in the editor it opens, submits, and hands the result back. */
    private static void edit(PersonInfoActivity info, int position, String text) {
        row(info, position).performClick();
        Intent open = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(WriteAnswerActivity.class.getName(), open.getComponent().getClassName());
        // The editor is opened for a result with type 2; the 0 default would make a missing extra
        // fail.
        assertEquals(2, open.getIntExtra("type", 0));
        WriteAnswerActivity writer = Robolectric.buildActivity(WriteAnswerActivity.class, open).setup().get();
        ((EditText) writer.findViewById(R.id.writeAnswerContent)).setText(text);
        writer.findViewById(R.id.commitButton).performClick();
        assertTrue(writer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(writer).getResultCode());
        // Delivering the writer's result lets the profile take the new text. edit returns without
        // waiting, so callers wait for the row to change.
        shadowOf(info).receiveResult(open, shadowOf(writer).getResultCode(), shadowOf(writer).getResultIntent());
    }
}
