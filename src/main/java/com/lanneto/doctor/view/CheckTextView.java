/*
 * A text view whose colour reflects a checked flag: one colour resource when checked, another
 * otherwise. The starting value comes from index 0 of the CheckTextView attributes. Clicks don't
 * toggle it; only setChecked does.
 */
package com.lanneto.doctor.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.lanneto.doctor.R;

public class CheckTextView extends AppCompatTextView {

    private Context context;
    private boolean checked;

    public CheckTextView(Context context) {
        this(context, null);
    }

    public CheckTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CheckTextView);
        checked = typedArray.getBoolean(0, false);
        typedArray.recycle();
        // Applies the starting colour, otherwise the view keeps its default text colour until
        // setChecked is called.
        updateChecked(checked);
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        updateChecked(checked);
    }

    public boolean isChecked(){
        return checked;
    }

    private void updateChecked(boolean checked) {
        if (checked) {
            setTextColor(context.getResources().getColor(R.color.c_199AE4));
        } else {
            setTextColor(context.getResources().getColor(R.color.c_51565A));
        }
    }



}
