/*
 * Stand-in for the staggered grid's span-aware adapter (a fork's com.etsy.android.grid.
 * StaggeredListAdapter), which no registry serves: a ListAdapter whose items may span columns.
 */
package com.etsy.android.grid;

import android.widget.ListAdapter;

public interface StaggeredListAdapter extends ListAdapter {
    /** How many columns the item at position takes, at least 1. */
    int getItemViewSpanCount(int position);
}
