/*
 * Callback invoked with the position of a clicked item.
 */
package com.tk.daka0401.utils;

public interface OnRecycItemClickListener {
    void onItemClick(int position);
}
