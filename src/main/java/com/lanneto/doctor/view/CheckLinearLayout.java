/*
 * A vertical, centred toggle made of an image above a text label, both created in code. The
 * initial checked flag, two image resource ids and the label come from the LinearLayout_CheckState
 * attributes. Each click flips the flag, and setChecked swaps the image and label colour to match.
 */
package com.lanneto.doctor.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanneto.doctor.R;

public class CheckLinearLayout extends LinearLayout {

    private ImageView mImageView;
    private TextView mTextView;
    private int checked_img;
    private int no_checked_img;
    private boolean checked;
    private final String text;

    public CheckLinearLayout(Context context) {
        this(context, null);
    }

    public CheckLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attributes are read by index: 0 is the starting checked state, 1 and 2 are the checked
        // and unchecked image ids (0 if absent), and 3 is the label.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LinearLayout_CheckState);
        checked = typedArray.getBoolean(0, false);
        checked_img = typedArray.getResourceId(1, 0);
        no_checked_img = typedArray.getResourceId(2, 0);
        text = typedArray.getString(3);
        typedArray.recycle();
        // Must run before updateChecked, which uses the child views created here. text is already
        // read at this point, so the label receives it.
        initChildView();
        updateChecked();
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setChecked(!checked);
            }
        });
    }

    private void initChildView(){
        mImageView = new ImageView(getContext());
        mTextView = new TextView(getContext());
        // updateChecked, called next in the constructor, sets the colour again in both states.
        mTextView.setTextColor(getResources().getColor(R.color.c_199AE4));
        mTextView.setText(text);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        addView(mImageView);
        addView(mTextView);

    }

    /**
     * Refreshes image and colour right away. No listener is notified, and the click handler also
     * goes through here.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        updateChecked();
    }

    public boolean isChecked(){
        return checked;
    }

    private void updateChecked() {
        initView();
    }

    // 初始化视图
    private void initView() {
        // Both the image and the label colour change together, so the two always show the same
        // state.
        if (checked) {
            mImageView.setImageResource(checked_img);
            mTextView.setTextColor(getResources().getColor(R.color.c_199AE4));
        } else {
            mImageView.setImageResource(no_checked_img);
            mTextView.setTextColor(getResources().getColor(R.color.c_9FA8B0));
        }
    }
}
