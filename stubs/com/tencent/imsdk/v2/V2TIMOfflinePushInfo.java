// Stand-in for Tencent IM's V2TIMOfflinePushInfo: offline-push options of a send; the stand-in has no offline push, so it carries nothing.
package com.tencent.imsdk.v2;

public class V2TIMOfflinePushInfo {
}
