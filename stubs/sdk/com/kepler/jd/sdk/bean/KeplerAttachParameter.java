// Stand-in for JD Kepler's KeplerAttachParameter: extra tracking data, none used here.
package com.kepler.jd.sdk.bean;

public class KeplerAttachParameter {
}
