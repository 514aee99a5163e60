// Stand-in for Android-PickerView's OptionsPickerView: a bottom dialog of up to three linked NumberPicker columns with cancel/submit.
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.contrarywind.interfaces.IPickerViewData;

import java.util.List;

public class OptionsPickerView<T> {
    private final Context context;
    private final OnOptionsSelectListener listener;
    private final String cancelText;
    private final String submitText;
    private List<T> options1;
    private List<List<T>> options2;
    private List<List<List<T>>> options3;
    private NumberPicker picker1;
    private NumberPicker picker2;
    private NumberPicker picker3;
    private Dialog dialog;

    public OptionsPickerView(Context context, OnOptionsSelectListener listener, String cancelText, String submitText) {
        this.context = context;
        this.listener = listener;
        this.cancelText = cancelText;
        this.submitText = submitText;
    }

    /** The first column; the second lists options2.get(first choice), the third options3.get(first).get(second). */
    public void setPicker(List<T> options1Items, List<List<T>> options2Items, List<List<List<T>>> options3Items) {
        options1 = options1Items;
        options2 = options2Items;
        options3 = options3Items;
        // The columns are rebuilt for the new lists on the next show().
        if (dialog != null) dialog.dismiss();
        dialog = null;
    }

    public void show() {
        if (dialog == null) dialog = createDialog();
        // Every show() here resets the first column to its first row, and the other columns follow
        // it, whereas the library's picker keeps the wheel positions from the last time it was
        // shown.
        fill(picker1, options1, 0);
        refreshSecond();
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }

    private Dialog createDialog() {
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (15 * density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        FrameLayout bar = new FrameLayout(context);
        bar.setBackgroundColor(0xFFF5F5F5);
        TextView cancel = barButton(bar, cancelText, pad, Gravity.START);
        TextView submit = barButton(bar, submitText, pad, Gravity.END);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout columns = new LinearLayout(context);
        columns.setOrientation(LinearLayout.HORIZONTAL);
        picker1 = addColumn(columns);
        if (options2 != null) picker2 = addColumn(columns);
        if (options2 != null && options3 != null) picker3 = addColumn(columns);
        root.addView(columns, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        picker1.setOnValueChangedListener((p, oldVal, newVal) -> refreshSecond());
        if (picker2 != null) picker2.setOnValueChangedListener((p, oldVal, newVal) -> refreshThird());

        final Dialog d = new Dialog(context);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(root);
        d.setCanceledOnTouchOutside(true);
        cancel.setOnClickListener(v -> d.dismiss());
        submit.setOnClickListener(v -> {
            d.dismiss();
            if (listener != null) {
                listener.onOptionsSelect(selected(picker1), selected(picker2), selected(picker3), v);
            }
        });
        Window window = d.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return d;
    }

    private NumberPicker addColumn(LinearLayout columns) {
        NumberPicker picker = new NumberPicker(context);
        picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        picker.setWrapSelectorWheel(false);
        columns.addView(picker, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return picker;
    }

    private void refreshSecond() {
        if (picker2 == null) return;
        int first = selected(picker1);
        fill(picker2, options2 != null && first < options2.size() ? options2.get(first) : null, 0);
        refreshThird();
    }

    private void refreshThird() {
        if (picker3 == null) return;
        int first = selected(picker1);
        int second = selected(picker2);
        List<T> items = null;
        if (options3 != null && first < options3.size()) {
            List<List<T>> group = options3.get(first);
            if (group != null && second < group.size()) items = group.get(second);
        }
        fill(picker3, items, 0);
    }

    /** Shows items in the column (a single blank row when there are none) and selects index. */
    private void fill(NumberPicker picker, List<?> items, int index) {
        int size = items == null ? 0 : items.size();
        String[] texts = new String[Math.max(size, 1)];
        texts[0] = "";
        for (int i = 0; i < size; i++) texts[i] = textOf(items.get(i));
        // Clear the old labels first: NumberPicker rejects labels fewer than its current range.
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(texts.length - 1);
        picker.setDisplayedValues(texts);
        picker.setValue(Math.min(index, texts.length - 1));
        picker.setEnabled(size > 0);
    }

    private static int selected(NumberPicker picker) {
        return picker == null ? 0 : picker.getValue();
    }

    private static String textOf(Object item) {
        if (item instanceof IPickerViewData) return ((IPickerViewData) item).getPickerViewText();
        return String.valueOf(item);
    }

    private TextView barButton(FrameLayout bar, String text, int pad, int side) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextColor(0xFF057DFF);
        button.setTextSize(16f);
        button.setPadding(pad, pad, pad, pad);
        bar.addView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, side | Gravity.CENTER_VERTICAL));
        return button;
    }
}
