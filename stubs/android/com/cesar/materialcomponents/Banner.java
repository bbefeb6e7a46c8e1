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
 * is not served here. A plain vertical LinearLayout with a content text and a left and a right
 * button (ids leftButton and rightButton, as the library's layout has them); dismiss hides it and
 * show shows it.
 */
public class Banner extends LinearLayout {
    private TextView contentText;

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        contentText = new TextView(context);
        addView(contentText);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(HORIZONTAL);
        Button leftButton = new Button(context);
        leftButton.setId(R.id.leftButton);
        leftButton.setText(android.R.string.cancel);
        buttons.addView(leftButton);
        Button rightButton = new Button(context);
        rightButton.setId(R.id.rightButton);
        rightButton.setText(android.R.string.ok);
        buttons.addView(rightButton);
        addView(buttons);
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
