/*
 * Shows a FrameLayout with an image and a small red oval dot pinned to its top end corner.
 * setImageBitmap sets the picture, and setIconVisible shows or hides the dot. The dot starts GONE,
 * so it takes no space until shown.
 */
package com.torsavo.pass.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * 悬浮球图标：图片加右上角的红点（角标）
 */
public class FloatingIcon extends FrameLayout {

    private static final int DOT_SIZE = 10;

    private ImageView imageView;
    private View dotView;

    public FloatingIcon(Context context) {
        super(context);
        imageView = new ImageView(context);
        // The image is added first, so the dot, added later, is drawn on top of it.
        addView(imageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(Color.RED);
        dotView = new View(context);
        dotView.setBackground(dot);
        dotView.setVisibility(GONE);
        // Scales by scaledDensity, so the dot follows the font scale as well as screen density;
        // for example 3.0 gives 30 px, and the int cast drops fractions (2.625 gives 26).
        int size = (int) (getResources().getDisplayMetrics().scaledDensity * DOT_SIZE);
        // END puts the dot at the top right in left-to-right layouts and at the top left in
        // right-to-left ones.
        addView(dotView, new LayoutParams(size, size, Gravity.TOP | Gravity.END));
    }

    public void setImageBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    /**
     * 显示或隐藏红点
     */
    public void setIconVisible(boolean isVisible) {
        dotView.setVisibility(isVisible ? VISIBLE : GONE);
    }
}
