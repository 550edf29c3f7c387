package com.melvarex.views.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.melvarex.myguitarmag.R;
import com.melvarex.utils.Utils;

/**
 * "No connection" placeholder: an icon above a message, centred in whatever box the parent gives.
 * It is placed in layouts as a leaf and shown instead of content that needs the network, so it
 * inflates its own children in every constructor.
 */
public class OfflineView extends LinearLayout {

    public OfflineView(Context context) {
        super(context);
        initView();
    }

    public OfflineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public OfflineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        int padding = Utils.convertDpToPx(getContext(), 20);
        setPadding(padding, padding, padding, padding);

        LayoutInflater.from(getContext()).inflate(R.layout.offline_view_layout, this, true);
    }
}
