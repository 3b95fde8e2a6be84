/*
 * A two-button row built from an inflated layout: it finds its cancel and confirm text views once
 * inflation ends, then lets callers set each one's text, text color and click listener. Every
 * setter needs onFinishInflate to have run first.
 */
package com.torsara.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.splits.installer.R;

/**
 * Function: 通用双按钮布局
 */
public class DlgTwoBtn extends LinearLayout {

    /**
     * Stays null until onFinishInflate, and stays null if the layout has no child with the
     * matching id.
     */
    private TextView cancelView;
    private TextView sureView;

    /**
     * Only the XML-inflation constructor exists, so the children come from layout markup.
     */
    public DlgTwoBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs here rather than in the constructor because the children are attached only once
        // inflation finishes.
        cancelView = findViewById(R.id.dlg_two_btn_cancel);
        sureView = findViewById(R.id.dlg_two_btn_sure);
    }

    public void setCancelText(CharSequence charSequence) {
        cancelView.setText(charSequence);
    }

    public void setSureText(CharSequence charSequence) {
        sureView.setText(charSequence);
    }

    public void setCancelColor(int color) {
        cancelView.setTextColor(color);
    }

    public void setSureColor(int color) {
        sureView.setTextColor(color);
    }

    /**
     * Replaces any listener set on this view before.
     */
    public void setCancelClick(View.OnClickListener onClickListener) {
        cancelView.setOnClickListener(onClickListener);
    }

    public void setSureClick(View.OnClickListener onClickListener) {
        sureView.setOnClickListener(onClickListener);
    }


}
