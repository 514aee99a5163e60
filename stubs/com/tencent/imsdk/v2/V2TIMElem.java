// Stand-in for Tencent IM's V2TIMElem: the base of a message's content element.
package com.tencent.imsdk.v2;

public class V2TIMElem {
    /** Download progress; the stand-in downloads in one go and reports no progress. */
    public static class V2ProgressInfo {
    }
}
