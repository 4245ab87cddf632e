package com.drarano.dsmmedia.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs on the thread that creates it, and only one thumbnail request is kept per view. A newer
 * path for the same view replaces the older one.
 */
public class SyncThumbnailExtractor implements Handler.Callback {

    private static final String LOADER_THREAD_NAME = "FileIconLoader";

    /**
     * Type of message sent by the UI thread to itself to start thumbnail
     * extracting.
     */
    private static final int MESSAGE_REQUEST_EXTRACTING = 1;

    /**
     * Type of message sent by the loader thread to indicate that some thumbnails
     * have been loaded.
     */
    private static final int MESSAGE_THUMBNAIL_EXTRACTED = 2;

    private Context mContext;
    ExtractorThread mExtractorThread;
    private boolean mPaused;
    private boolean mDecodingRequested = false;

    /** Handler for messages sent to the UI thread. */
    final Handler mMainHandler = new Handler(this);

    /**
     * A soft cache for thumbnails keyed by file path.
     */
    private static final ConcurrentHashMap<String, ImageHolder> mImageCache = new ConcurrentHashMap<String, ImageHolder>();
    /**
     * A map for thumbnail requests, keyed by the view that the thumbnail will be
     * or may be placed into. The view serves as a key because it is only
     * possible to request a single thumbnail in order to place it in the view
     * most urgently needing the thumbnail.
     */
    private final ConcurrentHashMap<ImageView, FileInfo> mPendingRequests =
            new ConcurrentHashMap<ImageView, SyncThumbnailExtractor.FileInfo>();

    /**
     * A holder moves NEEDED, then EXTRACTING, then EXTRACTED, and loadCache sets it back to NEEDED
     * when its image is gone.
     */
    private static abstract class ImageHolder {
        public static final int NEEDED = 0;
        public static final int EXTRACTING = 1;
        public static final int EXTRACTED = 2;

        int state;

        public static ImageHolder create(String mime) {
            return null;
        }

        public abstract boolean isNull();

        public abstract void setImage(Object image);

        /**
         * @return true if the request has been processed, false if the request has
         *         been failed
         */
        public abstract boolean setImageView(ImageView view);
    }

    /**
     * Bitmap サムネイル ImageHolder
     */
    private static class BitmapHolder extends ImageHolder {
        SoftReference<Bitmap> bitmapRef;

        /**
         * Returns false when the soft reference has been collected. Callers check isNull() first,
         * because bitmapRef must not be null here.
         */
        @Override
        public boolean setImageView(ImageView v) {
            if (bitmapRef.get() == null) {
                return false;
            }

            v.setImageBitmap(bitmapRef.get());
            return true;
        }

        @Override
        public boolean isNull() {
            // True only when no image was recorded. A collected reference still counts as
            // non-null.
            return bitmapRef == null;
        }

        @Override
        public void setImage(Object image) {
            bitmapRef = image == null ? null : new SoftReference<Bitmap>((Bitmap) image);
        }
    }

    /**
     * Drawable サムネイル ImageHolder
     */
    private static class DrawableHolder extends ImageHolder {
        SoftReference<Drawable> drawableRef;

        @Override
        public boolean setImageView(ImageView v) {
            if (drawableRef.get() == null) {
                return false;
            }

            v.setImageDrawable(drawableRef.get());
            return true;
        }

        @Override
        public boolean isNull() {
            return drawableRef == null;
        }

        @Override
        public void setImage(Object image) {
            drawableRef = image == null ? null : new SoftReference<Drawable>((Drawable) image);
        }
    };

    private static class FileInfo {
        public String path;
        public String mime;

        public FileInfo(String path, String type) {
            this.path = path;
            this.mime = type;
        }
    }

    public SyncThumbnailExtractor(Context context) {
        mContext = context;
    }

    /**
     * Also lifts a pause, so results are applied again on the next extraction pass.
     */
    public void clear() {
        mPaused = false;
        mImageCache.clear();
        mPendingRequests.clear();
    }

    /**
     * After this, the next extraction request starts a fresh ExtractorThread, because
     * handleMessage creates one when the field is null.
     */
    public void stop() {
        pause();
        if (mExtractorThread != null) {
            mExtractorThread.quit();
            mExtractorThread = null;
        }

        clear();
    }

    /**
     * Resumes processing of extracted thumbnails
     */
    public void resume() {
        mPaused = false;
        mPendingRequests.isEmpty();
    }

    /**
     * Pauses processing of extracted thumbnails
     */
    public void pause() {
        mPaused = true;
    }

    /**
     * サムネイルのデコードを要求する
     * 
     * @param view インスタンス
     * @param path メディアファイルパス
     * @param mime メディアファイルMimeタイプ
     * @return true メディアファイルのサムネイルが既にキャッシュ済みの場合
     */
    public boolean decodeThumbnail(ImageView view, String path, String mime) {
        // True only when a cached image was put into the view. Otherwise the view is queued under
        // its new path.
        boolean success = loadCache(view, path, mime);
        if (success) {
            mPendingRequests.remove(view);
        } else {
            mPendingRequests.put(view, new FileInfo(path, mime));
        }

        return success;
    }

    // 未実装
    private void setImageByMimeType(ImageView image, String mime) {
    }

    /**
     * Checks if the thumbnail is available in the cache; if so, sets the
     * imageview to the cached thumbnail.
     */
    private boolean loadCache(ImageView view, String path, String mime) {
        // On first sight of a path the holder is cached before any image exists. An extracted
        // holder with no image falls back to the mime icon and counts as done. A collected soft
        // reference is dropped and extraction is requested again.
        ImageHolder holder = mImageCache.get(path);
        if (holder == null) {
            holder = ImageHolder.create(mime);
            if (holder == null) {
                // ファイルごとにサムネイル生成手続きが異なるため、
                // まだ未定義のメディアファイルに対応できていない- 無視
                return false;
            }

            mImageCache.put(path, holder);
        } else if (holder.state == ImageHolder.EXTRACTED) {
            if (holder.isNull()) {
                setImageByMimeType(view, mime);
                return true;
            }

            if (holder.setImageView(view)) {
                return true;
            } else {
                holder.setImage(null);
            }
        }

        // フォルダ固有のアイコンを表示する (未実装)
        setImageByMimeType(view, mime);
        // Returning to NEEDED is what makes the extractor thread pick this path up on its next
        // pass.
        holder.state = ImageHolder.NEEDED;
        return false;
    }

    private void requestExtracting() {
        // Folds repeated calls into one queued message until the UI handler clears the flag.
        if (!mDecodingRequested) {
            mDecodingRequested = true;
            mMainHandler.sendEmptyMessage(MESSAGE_REQUEST_EXTRACTING);
        }
    }

    private class ExtractorThread extends HandlerThread implements Handler.Callback {
        private Handler mExtractorHandler;

        public ExtractorThread() {
            super(LOADER_THREAD_NAME);
        }

        /**
         * Sends a message to this thread to load requested images. Creates the
         * handler if necessary.
         */
        public void requestLoading() {
            // Created lazily because getLooper() needs the thread to be started. handleMessage
            // always calls start() before this.
            if (mExtractorHandler == null) {
                mExtractorHandler = new Handler(getLooper(), this);
            }
            mExtractorHandler.sendEmptyMessage(0);
        }

        /**
         * Receives the above message, marks the needed thumbnails as extracted
         * and notifies the UI thread.
         */
        @Override
        public boolean handleMessage(Message msg) {
            // Runs on the extractor thread while the UI thread may add or remove requests.
            // ConcurrentHashMap iteration tolerates that without throwing.
            Iterator<FileInfo> iterator = mPendingRequests.values().iterator();
            for (; iterator.hasNext();) {
                FileInfo info = iterator.next();
                ImageHolder holder = mImageCache.get(info.path);
                if (holder == null || holder.state != ImageHolder.NEEDED) {
                    continue;
                }

                holder.state = ImageHolder.EXTRACTING;

                holder.state = ImageHolder.EXTRACTED;
                mImageCache.put(info.path, holder);
            }

            // Sent after every pass, even when no holder changed.
            mMainHandler.sendEmptyMessage(MESSAGE_THUMBNAIL_EXTRACTED);
            return true;
        }

    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_REQUEST_EXTRACTING:
                // Cleared first so that processExtractThumbnails can queue another pass.
                mDecodingRequested = false;
                if (mExtractorThread == null) {
                    mExtractorThread = new ExtractorThread();
                    mExtractorThread.start();
                }
                mExtractorThread.requestLoading();
                return true;

            case MESSAGE_THUMBNAIL_EXTRACTED:
                // While paused, extracted results are left pending and are not applied to views.
                if (!mPaused) {
                    processExtractThumbnails();
                }
                return true;
        }
        return false;
    }

    private void processExtractThumbnails() {
        for (Iterator<ImageView> iterator = mPendingRequests.keySet().iterator(); iterator
                .hasNext();) {
            ImageView view = iterator.next();
            FileInfo info = mPendingRequests.get(view);
            boolean success = loadCache(view, info.path, info.mime);
            if (success) {
                // Removing through the key-set iterator deletes the whole request mapping.
                iterator.remove();
            }
        }

        // Passes repeat until every pending view has been served.
        if (!mPendingRequests.isEmpty()) {
            requestExtracting();
        }
    }

}
