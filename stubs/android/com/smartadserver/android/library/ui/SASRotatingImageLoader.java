/*
 * Stand-in for Smart AdServer: com.smartadserver.android.library.ui.SASRotatingImageLoader, the
 * loader shown while a banner loads. A plain indeterminate (rotating) progress bar.
 */
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * Rotating loader view, built with the (Context) constructor that SASBannerLayout looks up.
 */
public class SASRotatingImageLoader extends ProgressBar {

    public SASRotatingImageLoader(Context context) {
        super(context);
        setIndeterminate(true);
    }
}
