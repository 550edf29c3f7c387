/*
 * Decides whether the feed cell at a list position is drawn big or small. Tablets always get big
 * cells, and phones in landscape always get small ones. Phones in portrait follow the aspect
 * string: "b" means all big, "s" means all small, and any other string is read as a repeating
 * pattern of a number of big cells followed by a number of small ones.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.melvarex.myguitarmag.R;

public class RssCellStyleHelper extends ContextWrapper {

    public static final int TYPE_BIG = 1;
    public static final int TYPE_SMALL = 2;
    private final String cellAspectForPhone;

    public RssCellStyleHelper(Context base, String cellAspectForPhone) {
        super(base);
        this.cellAspectForPhone = cellAspectForPhone;
    }

    public int resolveCellTypeForPosition(int position) {
        boolean isTablet = getResources().getBoolean(R.bool.deviceIsATablet);
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // Device class and orientation are checked before the aspect string, so the string matters
        // only on a phone held in portrait.
        if (isTablet) return TYPE_BIG;

        if (!isPortrait)
            return TYPE_SMALL;

        if (TextUtils.equals(cellAspectForPhone, "b"))
            return TYPE_BIG;
        else if (TextUtils.equals(cellAspectForPhone, "s"))
            return TYPE_SMALL;

        // Mixed aspect such as "2b3s": number of big cells, then number of small cells
        int nbBig = Integer.parseInt(cellAspectForPhone.substring(0, cellAspectForPhone.indexOf("b")));

        // The small count is the text between the "b" and the "s", so for "2b3s" it is 3.
        int nbSmall = Integer.parseInt(cellAspectForPhone.substring(cellAspectForPhone.indexOf("b") + 1, cellAspectForPhone.indexOf("s")));

        // The pattern repeats every nbBig + nbSmall positions. For "2b3s" the period is 5:
        // position 6 gives 6 % 5 = 1 < 2, which is big, and position 7 gives 2, which is small.
        if (position % (nbBig + nbSmall) < nbBig)
            return TYPE_BIG;
        else
            return TYPE_SMALL;
    }
}
