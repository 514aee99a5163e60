// Stand-in for Tencent IM's V2TIMImageElem: an image message's picture, as the local file to send or the server copy to download.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.List;

public class V2TIMImageElem extends V2TIMElem {
    public static final int V2TIM_IMAGE_TYPE_ORIGIN = 0;

    /** Local file of a message made with createImageMessage, until it is sent. */
    final String path;
    final List<V2TIMImage> imageList = new ArrayList<>();

    V2TIMImageElem(String path) {
        this.path = path;
    }

    /** One entry, the original picture (type 0), once the image is on the server. */
    public List<V2TIMImage> getImageList() {
        return imageList;
    }

    public static class V2TIMImage {
        private final int type;
        private final String uuid;
        private final String url;

        V2TIMImage(int type, String uuid, String url) {
            this.type = type;
            this.uuid = uuid;
            this.url = url;
        }

        public int getType() {
            return type;
        }

        /** Unique per image and safe in a file name (the message id). */
        public String getUUID() {
            return uuid;
        }

        public String getUrl() {
            return url;
        }

        /** Downloads the picture to path (parent folders created); callback on the main thread. */
        public void downloadImage(String path, V2TIMDownloadCallback callback) {
            IMService.get().download(url, path, callback);
        }
    }
}
