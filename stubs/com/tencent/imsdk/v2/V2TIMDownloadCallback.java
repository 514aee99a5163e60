// Stand-in for Tencent IM's V2TIMDownloadCallback: the result of downloading an image to a file (run on the main thread).
package com.tencent.imsdk.v2;

public interface V2TIMDownloadCallback {
    void onProgress(V2TIMElem.V2ProgressInfo progressInfo);

    void onSuccess();

    void onError(int code, String desc);
}
