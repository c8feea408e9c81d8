/*
 * Stand-in for l4digital FastScroll (com.l4digital.fastscroll:fastscroll), which no registry
 * serves; not the real library. It keeps its recycler view, section indexer and listener, and
 * shows no scroll handle or bubble.
 */
package com.l4digital.fastscroll;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView with its FastScroller. An adapter that is a FastScroller.SectionIndexer becomes
 * the scroller's indexer, as in the real view.
 */
public class FastScrollRecyclerView extends RecyclerView {
    private final FastScroller fastScroller;

    public FastScrollRecyclerView(Context context) {
        this(context, null);
    }

    public FastScrollRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FastScrollRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        fastScroller = new FastScroller(context, attrs);
        fastScroller.attachRecyclerView(this);
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        super.setAdapter(adapter);
        fastScroller.setSectionIndexer(adapter instanceof FastScroller.SectionIndexer ? (FastScroller.SectionIndexer) adapter : null);
    }

    public void setFastScrollListener(FastScroller.FastScrollListener fastScrollListener) {
        fastScroller.setFastScrollListener(fastScrollListener);
    }

    public void setSectionIndexer(FastScroller.SectionIndexer sectionIndexer) {
        fastScroller.setSectionIndexer(sectionIndexer);
    }

    public FastScroller getFastScroller() {
        return fastScroller;
    }
}
