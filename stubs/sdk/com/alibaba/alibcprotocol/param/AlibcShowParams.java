// Stand-in for Baichuan's AlibcShowParams: how and in which client a Taobao page is shown.
package com.alibaba.alibcprotocol.param;

public class AlibcShowParams {
    private OpenType openType;
    private String clientType;
    private String backUrl;

    public void setOpenType(OpenType openType) {
        this.openType = openType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public void setBackUrl(String backUrl) {
        this.backUrl = backUrl;
    }

    /**
     * The fields only feed this log text, whereas the SDK acts on them.
     */
    @Override
    public String toString() {
        return "openType=" + openType + ", clientType=" + clientType + ", backUrl=" + backUrl;
    }
}
