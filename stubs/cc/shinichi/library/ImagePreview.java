// Stand-in for BigImageViewPager's ImagePreview: holds the images, start index and buttons to show, and opens ImagePreviewActivity.
package cc.shinichi.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cc.shinichi.library.view.ImagePreviewActivity;

/** One shared configuration; ImagePreviewActivity reads it when it is created. */
public class ImagePreview {
    private static final ImagePreview INSTANCE = new ImagePreview();

    private WeakReference<Context> contextRef = new WeakReference<>(null);
    private List<String> imageList = new ArrayList<>();
    private int index;
    private boolean showCloseButton;
    private boolean showDownButton = true;

    public static ImagePreview getInstance() {
        return INSTANCE;
    }

    public ImagePreview setContext(Context context) {
        contextRef = new WeakReference<>(context);
        return this;
    }

    public List<String> getImageList() {
        return imageList;
    }

    public ImagePreview setImageList(List<String> imageList) {
        this.imageList = imageList == null ? new ArrayList<String>() : new ArrayList<>(imageList);
        return this;
    }

    public ImagePreview setImage(String image) {
        imageList = new ArrayList<>(Collections.singletonList(image));
        return this;
    }

    public int getIndex() {
        return index;
    }

    public ImagePreview setIndex(int index) {
        this.index = index;
        return this;
    }

    public boolean isShowCloseButton() {
        return showCloseButton;
    }

    public ImagePreview setShowCloseButton(boolean showCloseButton) {
        this.showCloseButton = showCloseButton;
        return this;
    }

    /**
     * Kept for callers that switch it off; the stand-in's preview screen has no download button,
     * whatever the value.
     */
    public boolean isShowDownButton() {
        return showDownButton;
    }

    public ImagePreview setShowDownButton(boolean showDownButton) {
        this.showDownButton = showDownButton;
        return this;
    }

    public void start() {
        Context context = contextRef.get();
        // A missing context or an empty image list makes this stub return silently, whereas the
        // library's start() throws an IllegalArgumentException in those cases.
        if (context == null || imageList.isEmpty()) return;
        Intent intent = new Intent(context, ImagePreviewActivity.class);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
