// Stand-in for Umeng's SHARE_MEDIA platform enum (only WeChat is used).
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    /**
     * Umeng's enum lists many more platforms.
     */
    WEIXIN
}
