/*
 * Callback invoked with the URL of a clicked video item.
 */
package com.tk.daka0401.utils;

public interface OnVideoItemClickListener {
    void onVideoClick(String url);
}
