/*
 * A request builder over Glide's RequestBuilder whose overridden option and load methods return
 * GlideRequest rather than the base type. Chains such as load(...).centerCrop().placeholder(...)
 * therefore keep this type to the end. Each override just calls the same superclass method and
 * casts the result, changing no option itself. The cast depends on the superclass returning this
 * builder or a clone of it, and a clone keeps the runtime class.
 */
package com.lanneto.doctor.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;
import java.net.URL;

/**
 * TranscodeType is the result type handed to targets and listeners, such as Drawable, Bitmap or
 * File.
 */
public class GlideRequest<TranscodeType>
        extends RequestBuilder<TranscodeType>
        implements Cloneable {

    /**
     * Copies another builder's model and options while switching the result type;
     * getDownloadOnlyRequest builds through here.
     */
    GlideRequest(@androidx.annotation.NonNull Class<TranscodeType> transcodeClass, @androidx.annotation.NonNull RequestBuilder<?> other) {
        super(transcodeClass, other);
    }

    /**
     * Starts an empty builder tied to a Glide instance, a request manager and a result type.
     */
    GlideRequest(@androidx.annotation.NonNull Glide glide, @androidx.annotation.NonNull RequestManager requestManager, @androidx.annotation.NonNull Class<TranscodeType> transcodeClass, @androidx.annotation.NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Keeps this builder's model and options but yields a File. Glide's download-only options
     * fetch the source into the disk cache at low priority and skip the memory cache.
     */
    @SuppressLint("CheckResult")
    @Override
    protected GlideRequest<File> getDownloadOnlyRequest() {
        return new GlideRequest<>(File.class, this).apply(RequestBuilder.DOWNLOAD_ONLY_OPTIONS);
    }

    /**
     * Scales the target size; Glide accepts 0 to 1, so 0.5 on a 200px target loads at 100px.
     */
    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> sizeMultiplier(float value) {
        return (GlideRequest<TranscodeType>) super.sizeMultiplier(value);
    }

    /**
     * Lets source loads use an executor with no thread limit.
     */
    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> useUnlimitedSourceGeneratorsPool(boolean flag) {
        return (GlideRequest<TranscodeType>) super.useUnlimitedSourceGeneratorsPool(flag);
    }

    /**
     * Sends loads of animated resources to the animation executor.
     */
    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> useAnimationPool(boolean flag) {
        return (GlideRequest<TranscodeType>) super.useAnimationPool(flag);
    }

    /**
     * When true, a miss in both caches fails the load instead of fetching from the source.
     */
    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> onlyRetrieveFromCache(boolean flag) {
        return (GlideRequest<TranscodeType>) super.onlyRetrieveFromCache(flag);
    }

    /**
     * Chooses what is written to and read from the disk cache: source data, decoded resource, both
     * or neither.
     */
    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> diskCacheStrategy(@androidx.annotation.NonNull DiskCacheStrategy strategy) {
        return (GlideRequest<TranscodeType>) super.diskCacheStrategy(strategy);
    }

    /**
     * Sets the order in which this load is started relative to others waiting.
     */
    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> priority(@androidx.annotation.NonNull Priority priority) {
        return (GlideRequest<TranscodeType>) super.priority(priority);
    }

    /**
     * Shown while the load runs.
     */
    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> placeholder(@androidx.annotation.Nullable Drawable drawable) {
        return (GlideRequest<TranscodeType>) super.placeholder(drawable);
    }

    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> placeholder(@androidx.annotation.DrawableRes int id) {
        return (GlideRequest<TranscodeType>) super.placeholder(id);
    }

    /**
     * Shown when the model passed to load is null; without it, Glide falls back to the error
     * image.
     */
    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> fallback(@androidx.annotation.Nullable Drawable drawable) {
        return (GlideRequest<TranscodeType>) super.fallback(drawable);
    }

    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> fallback(@androidx.annotation.DrawableRes int id) {
        return (GlideRequest<TranscodeType>) super.fallback(id);
    }

    /**
     * Shown when the load fails.
     */
    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> error(@androidx.annotation.Nullable Drawable drawable) {
        return (GlideRequest<TranscodeType>) super.error(drawable);
    }

    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> error(@androidx.annotation.DrawableRes int id) {
        return (GlideRequest<TranscodeType>) super.error(id);
    }

    /**
     * Theme used when loading drawable resources for this request.
     */
    @androidx.annotation.Nullable
    @Override
    public  GlideRequest<TranscodeType> theme(@androidx.annotation.Nullable Resources.Theme theme) {
        return (GlideRequest<TranscodeType>) super.theme(theme);
    }

    /**
     * Skips only the memory cache; disk caching still follows diskCacheStrategy.
     */
    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> skipMemoryCache(boolean skip) {
        return (GlideRequest<TranscodeType>) super.skipMemoryCache(skip);
    }

    /**
     * Loads at exactly this size in pixels instead of the target's measured size.
     */
    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> override(int width, int height) {
        return (GlideRequest<TranscodeType>) super.override(width, height);
    }

    /**
     * Same as override(size, size), so 300 means 300 by 300 pixels.
     */
    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> override(int size) {
        return (GlideRequest<TranscodeType>) super.override(size);
    }

    /**
     * Becomes part of the cache key, so a new signature makes the same model a new cache entry.
     */
    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> signature(@androidx.annotation.NonNull Key signature) {
        return (GlideRequest<TranscodeType>) super.signature(signature);
    }

    /**
     * Sets one typed option read by decoders and encoders.
     */
    @androidx.annotation.NonNull
    @Override
    public <Y> GlideRequest<TranscodeType> set(@androidx.annotation.NonNull Option<Y> option, @androidx.annotation.NonNull Y y) {
        return (GlideRequest<TranscodeType>) super.set(option, y);
    }

    /**
     * Sets the resource class that the data is decoded into.
     */
    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> decode(@androidx.annotation.NonNull Class<?> clazz) {
        return (GlideRequest<TranscodeType>) super.decode(clazz);
    }

    /**
     * Format of bitmaps written to the disk cache.
     */
    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> encodeFormat(@androidx.annotation.NonNull Bitmap.CompressFormat format) {
        return (GlideRequest<TranscodeType>) super.encodeFormat(format);
    }

    /**
     * Compression quality from 0 to 100 for bitmaps written to the disk cache.
     */
    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> encodeQuality(int quality) {
        return (GlideRequest<TranscodeType>) super.encodeQuality(quality);
    }

    /**
     * Picks the video frame at this time in microseconds when the model is a video.
     */
    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> frame(long frameTimeMicros) {
        return (GlideRequest<TranscodeType>) super.frame(frameTimeMicros);
    }

    /**
     * Preferred bitmap configuration for decoding.
     */
    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> format(@androidx.annotation.NonNull DecodeFormat format) {
        return (GlideRequest<TranscodeType>) super.format(format);
    }

    /**
     * Keeps bitmaps out of hardware memory, so their pixels can be read and drawn on a software
     * canvas.
     */
    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> disallowHardwareConfig() {
        return (GlideRequest<TranscodeType>) super.disallowHardwareConfig();
    }

    /**
     * How the source is scaled down toward the requested size during decoding.
     */
    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> downsample(@androidx.annotation.NonNull DownsampleStrategy strategy) {
        return (GlideRequest<TranscodeType>) super.downsample(strategy);
    }

    /**
     * Timeout in milliseconds for HTTP loads.
     */
    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> timeout(int timeout) {
        return (GlideRequest<TranscodeType>) super.timeout(timeout);
    }

    /**
     * The optional forms apply only to resource types they support and skip the others; the plain
     * forms fail the load instead.
     */
    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> optionalCenterCrop() {
        return (GlideRequest<TranscodeType>) super.optionalCenterCrop();
    }

    /**
     * Scales to fill the target and crops the overflow.
     */
    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> centerCrop() {
        return (GlideRequest<TranscodeType>) super.centerCrop();
    }

    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> optionalFitCenter() {
        return (GlideRequest<TranscodeType>) super.optionalFitCenter();
    }

    /**
     * Scales to fit inside the target, keeping the aspect ratio.
     */
    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> fitCenter() {
        return (GlideRequest<TranscodeType>) super.fitCenter();
    }

    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> optionalCenterInside() {
        return (GlideRequest<TranscodeType>) super.optionalCenterInside();
    }

    /**
     * Like fitCenter, but a smaller image is never scaled up.
     */
    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> centerInside() {
        return (GlideRequest<TranscodeType>) super.centerInside();
    }

    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> optionalCircleCrop() {
        return (GlideRequest<TranscodeType>) super.optionalCircleCrop();
    }

    /**
     * Crops to a circle, leaving the corners transparent.
     */
    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> circleCrop() {
        return (GlideRequest<TranscodeType>) super.circleCrop();
    }

    /**
     * Replaces earlier transformations with this bitmap transformation.
     */
    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> transform(@androidx.annotation.NonNull Transformation<Bitmap> transformation) {
        return (GlideRequest<TranscodeType>) super.transform(transformation);
    }

    /**
     * Applies the given transformations one after another, in order, as a single transformation.
     */
    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> transform(@androidx.annotation.NonNull Transformation<Bitmap>... transformations) {
        return (GlideRequest<TranscodeType>) super.transform(transformations);
    }

    /**
     * Deprecated alias of the multi-transformation form.
     */
    @SuppressWarnings("deprecation")
    @androidx.annotation.NonNull
    @Override
    @Deprecated
    public  GlideRequest<TranscodeType> transforms(@androidx.annotation.NonNull Transformation<Bitmap>... transformations) {
        return (GlideRequest<TranscodeType>) super.transforms(transformations);
    }

    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> optionalTransform(@androidx.annotation.NonNull Transformation<Bitmap> transformation) {
        return (GlideRequest<TranscodeType>) super.optionalTransform(transformation);
    }

    /**
     * Registers a transformation for one resource class; the optional form skips other classes.
     */
    @androidx.annotation.NonNull
    @Override
    public <Y> GlideRequest<TranscodeType> optionalTransform(@androidx.annotation.NonNull Class<Y> type, @androidx.annotation.NonNull Transformation<Y> transformation) {
        return (GlideRequest<TranscodeType>) super.optionalTransform(type, transformation);
    }

    @androidx.annotation.NonNull
    @Override
    public <Y> GlideRequest<TranscodeType> transform(@androidx.annotation.NonNull Class<Y> type, @androidx.annotation.NonNull Transformation<Y> transformation) {
        return (GlideRequest<TranscodeType>) super.transform(type, transformation);
    }

    /**
     * Removes all transformations, including defaults such as those from the target's scale type.
     */
    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> dontTransform() {
        return (GlideRequest<TranscodeType>) super.dontTransform();
    }

    /**
     * Turns off transition animations.
     */
    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> dontAnimate() {
        return (GlideRequest<TranscodeType>) super.dontAnimate();
    }

    /**
     * Merges the given options into this builder; options set there replace the values here.
     */
    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> apply(@androidx.annotation.NonNull BaseRequestOptions<?> options) {
        return (GlideRequest<TranscodeType>) super.apply(options);
    }

    /**
     * Sets the animation used when the resource is shown.
     */
    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> transition(@androidx.annotation.NonNull TransitionOptions<?, ? super TranscodeType> options) {
        return (GlideRequest<TranscodeType>) super.transition(options);
    }

    /**
     * Replaces any earlier listeners; addListener below appends instead.
     */
    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> listener(@androidx.annotation.Nullable RequestListener<TranscodeType> listener) {
        return (GlideRequest<TranscodeType>) super.listener(listener);
    }

    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> addListener(@androidx.annotation.Nullable RequestListener<TranscodeType> listener) {
        return (GlideRequest<TranscodeType>) super.addListener(listener);
    }

    /**
     * Starts this other request if the main one fails.
     */
    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> error(@androidx.annotation.Nullable RequestBuilder<TranscodeType> builder) {
        return (GlideRequest<TranscodeType>) super.error(builder);
    }

    /**
     * Shows this request's result until the main load finishes.
     */
    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> thumbnail(@androidx.annotation.Nullable RequestBuilder<TranscodeType> builder) {
        return (GlideRequest<TranscodeType>) super.thumbnail(builder);
    }

    /**
     * Final because Java allows SafeVarargs only on methods that cannot be overridden.
     */
    @SafeVarargs
    @SuppressWarnings("varargs")
    @Override
    @androidx.annotation.NonNull
    public final GlideRequest<TranscodeType> thumbnail(@androidx.annotation.Nullable RequestBuilder<TranscodeType>... builders) {
        return (GlideRequest<TranscodeType>) super.thumbnail(builders);
    }

    /**
     * Loads the same model at this fraction of the target size as a thumbnail, so 0.1 means a
     * tenth.
     */
    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> thumbnail(float sizeMultiplier) {
        return (GlideRequest<TranscodeType>) super.thumbnail(sizeMultiplier);
    }

    /**
     * Glide chooses a loader from the model's runtime class.
     */
    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> load(@androidx.annotation.Nullable Object model) {
        return (GlideRequest<TranscodeType>) super.load(model);
    }

    /**
     * Bitmaps and drawables already in memory are not written to the disk cache.
     */
    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> load(@androidx.annotation.Nullable Bitmap bitmap) {
        return (GlideRequest<TranscodeType>) super.load(bitmap);
    }

    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> load(@androidx.annotation.Nullable Drawable drawable) {
        return (GlideRequest<TranscodeType>) super.load(drawable);
    }

    /**
     * Takes a URL, file path or content URI as text.
     */
    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> load(@androidx.annotation.Nullable String string) {
        return (GlideRequest<TranscodeType>) super.load(string);
    }

    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> load(@androidx.annotation.Nullable Uri uri) {
        return (GlideRequest<TranscodeType>) super.load(uri);
    }

    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> load(@androidx.annotation.Nullable File file) {
        return (GlideRequest<TranscodeType>) super.load(file);
    }

    /**
     * A raw or drawable resource id.
     */
    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> load(@androidx.annotation.RawRes @androidx.annotation.DrawableRes @androidx.annotation.Nullable Integer id) {
        return (GlideRequest<TranscodeType>) super.load(id);
    }

    /**
     * Deprecated URL form; the String and Uri overloads cover the same use.
     */
    @SuppressWarnings("deprecation")
    @androidx.annotation.NonNull
    @Override
    @Deprecated
    public  GlideRequest<TranscodeType> load(@androidx.annotation.Nullable URL url) {
        return (GlideRequest<TranscodeType>) super.load(url);
    }

    /**
     * Encoded image bytes.
     */
    @androidx.annotation.NonNull
    @Override
    public  GlideRequest<TranscodeType> load(@androidx.annotation.Nullable byte[] model) {
        return (GlideRequest<TranscodeType>) super.load(model);
    }

    /**
     * Copies the builder with its options, so later changes to the copy leave this one unchanged.
     */
    @SuppressLint("CheckResult")
    @Override
    @androidx.annotation.NonNull
    @CheckResult
    public  GlideRequest<TranscodeType> clone() {
        return (GlideRequest<TranscodeType>) super.clone();
    }
}
