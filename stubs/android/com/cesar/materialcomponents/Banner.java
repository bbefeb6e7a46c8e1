package com.cesar.materialcomponents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanleria.trawler.R;

/**
 * A stand-in for com.cesar.materialcomponents.Banner (MaterialComponent.Banner on JitPack), which
 * is not served here. A plain vertical LinearLayout holding a content text and a left and a right
 * button (ids leftButton and rightButton, as in the library's layout; buttons the layout already
 * declares are used as they are). dismiss hides the banner and show shows it.
 */
public class Banner extends LinearLayout {
    private final TextView contentText;

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        contentText = new TextView(context);
        addView(contentText);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (findViewById(R.id.leftButton) == null) {
            Button leftButton = new Button(getContext());
            leftButton.setId(R.id.leftButton);
            addView(leftButton);
        }
        if (findViewById(R.id.rightButton) == null) {
            Button rightButton = new Button(getContext());
            rightButton.setId(R.id.rightButton);
            addView(rightButton);
        }
    }

    public void setContentText(CharSequence text) {
        contentText.setText(text);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void dismiss() {
        setVisibility(View.GONE);
    }
}
