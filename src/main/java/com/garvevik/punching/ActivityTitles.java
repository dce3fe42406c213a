package com.garvevik.punching;

import android.content.Context;

/**
 * Titles of the screens named in activity_000_classes, in the same order.
 */
final class ActivityTitles {

    private ActivityTitles() {
    }

    static String get(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return index >= 0 && index < titles.length ? titles[index] : "";
    }
}
