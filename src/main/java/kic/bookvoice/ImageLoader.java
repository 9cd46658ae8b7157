/*
 * Callers hand DisplayImage a url and an ImageView. A memory hit is shown at once; otherwise the
 * placeholder is set and the request is queued. One worker thread takes requests in order, fetches
 * each url into a file named by its hash code (or reuses that file), decodes it, caches the bitmap
 * and posts it to the UI thread. The queue lock also guards starting and stopping the worker, and
 * the cache map has its own lock because both threads use it.
 */
package kic.bookvoice;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Loads list thumbnails on its own worker thread, keeps them in a memory and a file cache and
 * shows R.drawable.noimage until the picture is there. A picture is set only if the ImageView's
 * tag still holds its url, since the list recycles its rows.
 */
public class ImageLoader {
	private final HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();
	private final File cacheDir;
	private final LinkedList<PhotoToLoad> photosQueue = new LinkedList<PhotoToLoad>();
	private Thread photoLoaderThread;

	public ImageLoader(Context context) {
		cacheDir = new File(context.getCacheDir(), "thumbnails");
		cacheDir.mkdirs();
	}

	/**
	 * Callers must set the ImageView's tag to url, at the latest right after this call. Otherwise
	 * the loaded picture is cached but never shown.
	 */
	public void DisplayImage(String url, Activity activity, ImageView imageView) {
		Bitmap bitmap;
		synchronized (cache) {
			bitmap = cache.get(url);
		}
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(R.drawable.noimage);
		synchronized (photosQueue) {
			photosQueue.add(new PhotoToLoad(url, activity, imageView));
			photosQueue.notifyAll();
			// The worker is made lazily, and made again after stopThread has cleared it.
			if (photoLoaderThread == null) {
				photoLoaderThread = new Thread(new PhotosLoader());
				photoLoaderThread.start();
			}
		}
	}

	private Bitmap getBitmap(String url) {
		File f = new File(cacheDir, String.valueOf(url.hashCode()));
		try {
			if (!f.exists()) {
				URLConnection conn = new URL(url).openConnection();
				conn.setConnectTimeout(25000);
				conn.setReadTimeout(25000);
				InputStream is = conn.getInputStream();
				OutputStream os = new FileOutputStream(f);
				byte[] buff = new byte[1024];
				int len;
				while ((len = is.read(buff)) > 0) {
					os.write(buff, 0, len);
				}
				os.close();
				is.close();
			}
			return BitmapFactory.decodeFile(f.getPath());
		} catch (Exception ex) {
			// A half-written file is removed, so the next request downloads it again instead of
			// decoding a broken copy.
			f.delete();
			return null;
		}
	}

	public void stopThread() {
		synchronized (photosQueue) {
			if (photoLoaderThread != null) {
				// Interrupting wakes the worker from wait, and the InterruptedException ends run;
				// pending requests are dropped with the queue.
				photoLoaderThread.interrupt();
				photoLoaderThread = null;
			}
			photosQueue.clear();
		}
	}

	public void clearCache() {
		synchronized (cache) {
			cache.clear();
		}
		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}

	private static class PhotoToLoad {
		final String url;
		final Activity activity;
		final ImageView imageView;

		PhotoToLoad(String url, Activity activity, ImageView imageView) {
			this.url = url;
			this.activity = activity;
			this.imageView = imageView;
		}
	}

	private class PhotosLoader implements Runnable {
		public void run() {
			try {
				while (true) {
					final PhotoToLoad photo;
					synchronized (photosQueue) {
						while (photosQueue.isEmpty()) {
							photosQueue.wait();
						}
						photo = photosQueue.removeFirst();
					}
					final Bitmap bitmap = getBitmap(photo.url);
					if (bitmap == null) {
						// A url that cannot be fetched or decoded is skipped and leaves the
						// placeholder in place.
						continue;
					}
					synchronized (cache) {
						cache.put(photo.url, bitmap);
					}
					photo.activity.runOnUiThread(new Runnable() {
						public void run() {
							if (photo.url.equals(photo.imageView.getTag())) {
								photo.imageView.setImageBitmap(bitmap);
							}
						}
					});
				}
			} catch (InterruptedException e) {
				// stopThread
			}
		}
	}
}
