// Stand-in for Baichuan's OpenType: how a Taobao page is opened.
package com.alibaba.alibcprotocol.param;

public enum OpenType {
    /**
     * Only Native here, while the SDK's OpenType also offers Auto.
     */
    Native
}
