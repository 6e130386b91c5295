package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the Facebook Audience Network SDK (ad services can't be reached here): the view that holds a native ad's media.
 */
public class MediaView extends FrameLayout {

    public MediaView(Context context) {
        super(context);
    }
}
