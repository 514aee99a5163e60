// Stand-in for Tencent IM's V2TIMSendCallback: a send's result plus its upload progress in percent (run on the main thread).
package com.tencent.imsdk.v2;

public interface V2TIMSendCallback<T> extends V2TIMValueCallback<T> {
    void onProgress(int progress);
}
