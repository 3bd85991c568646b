/*
 * A RecyclerView that drops its adapter when detached from the window, letting the adapter and its
 * views go; the constructors only forward to RecyclerView.
 */
package com.dalvito.ozunanewsongs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow ()
{
    super.onDetachedFromWindow();
    // Passing true removes and recycles the current item views as the adapter is set to null.
    swapAdapter(null, true);
}

}
