package com.drarano.dsmmedia.dlna;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads album art, icons and photos from http:// and file:// addresses and from "@<drawable id>",
 * and keeps the decoded bitmaps in a memory cache. Bitmaps are never recycled here: views may
 * still show them after the cache has let go of them.
 */
public class BitmapCache {

	private static final String TAG = "BitmapCache";

	// photo grid columns (PhotoGridView)
	private static final int GRID_COLUMNS = 3;
	private static final String THUMB_KEY = "#thumb";

	/**
	 * One fillView request. ViewFillerTask shows mBm (or mDefault when mBm is null) on mView, but
	 * only while the view's tag still equals mLMark.
	 */
	static class ViewFiller {
		int mLMark;
		ImageView mView;
		Bitmap mBm;
		Drawable mDefault;

		ViewFiller(int mark, ImageView view, Drawable dflt) {
			mLMark = mark;
			mView = view;
			mDefault = dflt;
		}
	}

	// sized in KB, an eighth of the heap
	private static final LruCache<String, Bitmap> sCache = new LruCache<String, Bitmap>(
			(int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bm) {
			return Math.max(1, bm.getByteCount() / 1024);
		}
	};

	private static final ExecutorService sLoader = Executors.newFixedThreadPool(2, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, TAG);
			t.setDaemon(true);
			return t;
		}
	});

	private static int sMark = 0;

	/**
	 * Shows the image at uri on view, or dflt while it loads and when it cannot be had. Returns at
	 * once: the image is loaded on a background thread and drawn on the UI thread, unless a later
	 * call has claimed the view in the meantime. iconNames maps names to drawable ids.
	 */
	public static void fillView(final Context ctx, ImageView view, String uri, Drawable dflt,
			boolean flag, Map<String, Integer> iconNames) {
		final ViewFiller filler;
		synchronized (BitmapCache.class) {
			filler = new ViewFiller(++sMark, view, dflt);
		}
		view.setTag(Integer.valueOf(filler.mLMark));

		if (uri == null)
			uri = "";
		Integer icon = (iconNames == null) ? null : iconNames.get(uri);
		if (icon != null)
			uri = "@" + icon;

		final String key = uri;
		filler.mBm = cached(key);
		if (filler.mBm != null || key.length() == 0) {
			post(filler);
			return;
		}
		sLoader.execute(new Runnable() {
			public void run() {
				try {
					if (key.startsWith("@")) {
						Drawable d = ctx.getResources().getDrawable(Integer.parseInt(key.substring(1)));
						if (d instanceof BitmapDrawable)
							filler.mBm = ((BitmapDrawable) d).getBitmap();
						else if (d != null)
							filler.mDefault = d;
					} else {
						DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
						filler.mBm = decode(key, Math.min(dm.widthPixels, dm.heightPixels), false);
					}
					if (filler.mBm != null)
						sCache.put(key, filler.mBm);
				} catch (Exception e) {
					filler.mBm = null;
				}
				post(filler);
			}
		});
	}

	/**
	 * Decodes the photo at path synchronously: sized for the screen, or as a grid thumbnail
	 * (a third of the screen width, kept in the cache). null only when the image cannot be read.
	 */
	public static Bitmap getImageBitmap(String path, boolean b, boolean thumbnail) {
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		if (!thumbnail)
			return decode(path, Math.max(dm.widthPixels, dm.heightPixels), true);
		String key = path + THUMB_KEY;
		Bitmap bm = cached(key);
		if (bm == null) {
			bm = decode(path, Math.max(1, Math.min(dm.widthPixels, dm.heightPixels) / GRID_COLUMNS), false);
			if (bm != null)
				sCache.put(key, bm);
		}
		return bm;
	}

	/**
	 * Drops every cached reference. Nothing is recycled, as views may still show the bitmaps.
	 */
	public static void clear() {
		sCache.evictAll();
	}

	private static Bitmap cached(String key) {
		if (key.length() == 0)
			return null;
		Bitmap bm = sCache.get(key);
		if (bm != null && bm.isRecycled()) {
			sCache.remove(key);
			bm = null;
		}
		return bm;
	}

	private static void post(ViewFiller filler) {
		new Handler(Looper.getMainLooper()).post(new ViewFillerTask(filler));
	}

	/**
	 * Reads a file:// or http:// image. With fit, both sides are brought down to at most size;
	 * otherwise the shorter side is kept at size or more. On running out of memory it retries at
	 * a smaller scale.
	 */
	private static Bitmap decode(String uri, int size, boolean fit) {
		if (uri == null || uri.length() == 0)
			return null;
		byte[] data = null;
		String path = null;
		if (uri.startsWith("file://")) {
			path = uri.substring(7);
		} else {
			data = fetch(uri);
			if (data == null)
				return null;
		}

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		decode(path, data, opts);
		int w = opts.outWidth;
		int h = opts.outHeight;
		if (w <= 0 || h <= 0)
			return null;
		int sample = 1;
		if (fit) {
			while (w / sample > size || h / sample > size)
				sample *= 2;
		} else {
			while (Math.min(w, h) / (sample * 2) >= size)
				sample *= 2;
		}

		opts = new BitmapFactory.Options();
		for (int tries = 0; tries < 6; tries++, sample *= 2) {
			opts.inSampleSize = sample;
			try {
				return decode(path, data, opts);
			} catch (OutOfMemoryError e) {
				clear();
			}
		}
		return null;
	}

	private static Bitmap decode(String path, byte[] data, BitmapFactory.Options opts) {
		if (path != null)
			return BitmapFactory.decodeFile(path, opts);
		return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
	}

	private static byte[] fetch(String uri) {
		InputStream in = null;
		try {
			URLConnection conn = new URL(uri).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
		}
	}
}
