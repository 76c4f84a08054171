package com.callavex.body.builder.photo.suit.editor.utils;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Gives a list the feed's look.
 */
public final class RecyclerStyler {

    private RecyclerStyler() {
    }

    /**
     * Turns off the glow at the list's ends, so swiping between the feed's pages shows none.
     */
    public static void style(RecyclerView recyclerView) {
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }
}
