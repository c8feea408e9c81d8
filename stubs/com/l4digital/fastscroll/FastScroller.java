/*
 * Stand-in for l4digital FastScroll (com.l4digital.fastscroll:fastscroll), which no registry
 * serves; not the real library. It keeps its recycler view, section indexer and listener, and
 * shows no scroll handle or bubble.
 */
package com.l4digital.fastscroll;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

public class FastScroller extends LinearLayout {
    private RecyclerView recyclerView;
    private SectionIndexer sectionIndexer;
    private FastScrollListener fastScrollListener;

    public interface SectionIndexer {
        CharSequence getSectionText(int position);
    }

    public interface FastScrollListener {
        void onFastScrollStart(FastScroller fastScroller);

        void onFastScrollStop(FastScroller fastScroller);
    }

    public FastScroller(Context context) {
        super(context);
    }

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void attachRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void detachRecyclerView() {
        recyclerView = null;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setSectionIndexer(SectionIndexer sectionIndexer) {
        this.sectionIndexer = sectionIndexer;
    }

    /**
     * The text the bubble would show for a position, or null without an indexer.
     */
    public CharSequence getSectionText(int position) {
        return sectionIndexer == null ? null : sectionIndexer.getSectionText(position);
    }

    public void setFastScrollListener(FastScrollListener fastScrollListener) {
        this.fastScrollListener = fastScrollListener;
    }

    public FastScrollListener getFastScrollListener() {
        return fastScrollListener;
    }
}
