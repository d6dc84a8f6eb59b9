// Stand-in for JD Kepler's OpenAppAction callback: reports how a JD page was opened.
package com.kepler.jd.Listener;

public interface OpenAppAction {
    /**
     * status 3: the JD app is not there, open url in a web page.
     */
    void onStatus(int status, String url);
}
