/*
 * Loads user avatars and post photos through Universal Image Loader and decodes local pictures
 * into bitmaps that fit a square of a given size. The one instance, made by getInstance, keeps
 * imageUrl: the host from the "imgURL" preference followed by a path pattern with id and width
 * placeholders. set, downloadUserPhoto and the preference listener rebuild imageUrl, while clear
 * and getUserPhotoBig format it as last built. getImage reads only the picture bounds, stores
 * those options in generalOptions, then hands off to scaleImage. Loaded images reach the caller
 * through an ImageView or a PhotosControllerInterface callback.
 */
package com.mibelor.app.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.mibelor.app.datatypes.Yipi;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Single shared instance. It listens to the "imgURL" preference so that imageUrl follows the
 * configured image host.
 */
public class PhotosController implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Size selector for setYipiPhoto, which picks the ".360.jpg" suffix for PHOTO_SMALL and
	 * ".800.jpg" for PHOTO_BIG.
	 */
	public final static int PHOTO_SMALL = 0;
	public final static int PHOTO_BIG = 1;

	private static PhotosController photosController;
	/**
	 * Server-side avatar widths. clear evicts every one of them, and set and downloadUserPhoto
	 * snap a requested size to one of them.
	 */
	private final static int[] SIZES = { 140, 300, 650 };

	private String imageUrl;
	private BitmapFactory.Options generalOptions;
	private static final String IMG_URL_GEN = "http://images.example";

	/**
	 * Format pattern where %s is the user id and %d is the width. It is always formatted with the
	 * device locale.
	 */
	private String userPhotoString = "/users-photos/%s.%d.jpg";

	private Context mContext;

	private PhotosController(Context context) {
		this.mContext = context;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		String url = prefs.getString("imgURL", IMG_URL_GEN);
		
		// Only the stored preference is rewritten here. imageUrl below is built from the value
		// already read, and set() re-reads the preference later.
		if(url.equalsIgnoreCase("http://blob-storage.example")){
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("imgURL", IMG_URL_GEN);
			editor.commit();
		}
		
		imageUrl = url + userPhotoString;
		
		PreferenceManager.getDefaultSharedPreferences(mContext)
		.registerOnSharedPreferenceChangeListener(this);
		
	}

	/**
	 * Creation is lazy. The context from the first non-null call is kept for all later work, and a
	 * null context before that returns null.
	 */
	public static PhotosController getInstance(Context context) {
		if (photosController == null && context != null) {
			photosController = new PhotosController(context);
		}

		return photosController;
	}

	/*
	 * Used in scaleImage to derive the sample size from the downscale factor
	 */
	public static int nearest2pow(int value) {
		// Returns half the bit length of value - 1. Traces: 1 or 2 give 0, 4 or 8 give 1, 11 or 16
		// give 2, and 0 gives 0.
		if (value == 0)
			return 0;
		return (32 - Integer.numberOfLeadingZeros(value - 1)) / 2;
	}

	/**
	 * Creates a uniquely named empty file in the public Pictures directory. Java's createTempFile
	 * needs a prefix of at least three characters and throws IOException if the file cannot be
	 * made.
	 */
	public static File createImageFile(String part, String ext)
			throws IOException {
		File storageDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

		File file = File.createTempFile(part, ext, storageDir);

		return file;
	}

	/**
	 * Evicts the 140, 300 and 650 URLs for this id from both the memory and disk caches, so the
	 * next load fetches fresh images.
	 */
	public void clear(String id) {
		Locale locale = mContext.getResources().getConfiguration().locale;

		for (int size : SIZES) {
			String uri = String.format(locale, imageUrl, id, size);
			MemoryCacheUtils.removeFromCache(uri, ImageLoader.getInstance()
					.getMemoryCache());
			DiskCacheUtils.removeFromCache(uri, ImageLoader.getInstance()
					.getDiskCache());
		}
	}

	/**
	 * Before layout a view's width is 0, which requests the 140 image.
	 */
	public void set(ImageView userPhoto, String id) {
		set(userPhoto, id, userPhoto.getWidth());
	}

	public void set(ImageView userPhoto, String id, int sizePx) {

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		String imgURL = prefs.getString("imgURL", IMG_URL_GEN);

		imageUrl = imgURL + userPhotoString;
		
		int width = sizePx;

		// Requests roughly twice the displayed width. For example, a 100 px view gets the 300
		// image and a 200 px view gets 650.
		if (width <= 70) {
			width = 140;
		} else if (width <= 150) {
			width = 300;
		} else {
			width = 650;
		}

		String uri = String.format(mContext.getResources().getConfiguration().locale, imageUrl, id,
				width);

		ImageLoader imageLoader = ImageLoader.getInstance();

		// No DisplayImageOptions are passed, so the loader's default options apply. The listener
		// swaps in a RoundedDrawable once the bitmap arrives, and the cast holds because the
		// target passed here is an ImageView.
		imageLoader.displayImage(uri, userPhoto, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) { }

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) { }

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				RoundedDrawable avatar = new RoundedDrawable(loadedImage);
				((ImageView) view).setImageDrawable(avatar);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) { }

		});

	}

	/**
	 * Uses imageUrl as last built and does not re-read the preference.
	 */
	public void getUserPhotoBig(String id, ImageLoadingListener listener) {

		int width = 650;

		String uri = String.format(mContext.getResources().getConfiguration().locale, imageUrl, id,
				width);

		Log.i(this.getClass().getSimpleName(), uri);

		ImageLoader imageLoader = ImageLoader.getInstance();

		// Without a target view, the bitmap reaches only the listener.
		imageLoader.loadImage(uri, listener);

	}

	/**
	 * onPhotoLoaded receives the size argument the caller passed: a PHOTO_ constant for
	 * setYipiPhoto, or the raw requested size, not the snapped width, for downloadUserPhoto.
	 * Failure and cancellation both call onPhotoError.
	 */
	public interface PhotosControllerInterface {
		void onPhotoLoaded(String url, Bitmap bmp, int size);
		void onPhotoError();
	}

	public void setYipiPhoto(Yipi yipi, final int size, final PhotosControllerInterface callback) {

		// The URL becomes host + "/photos/" + Photo + "_0" + suffix. For example, Photo "abc" with
		// PHOTO_BIG gives ".../photos/abc_0.800.jpg".
		String photoUrl = PreferenceManager.getDefaultSharedPreferences(mContext).getString("imgURL", IMG_URL_GEN) + "/photos/";
		String photoSize = "";

		// Any other size value leaves the suffix empty, so the URL ends at "_0".
		switch (size) {
		case PHOTO_SMALL:
			photoSize = ".360.jpg";
			break;
		case PHOTO_BIG:
			photoSize = ".800.jpg";
			break;
		}

		Log.d("YIPI_PHOTO", yipi.Photo);

		final String photoName = photoUrl + yipi.Photo + "_" + Integer.toString(0) + photoSize;

		final DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();

		ImageLoader.getInstance().loadImage(photoName, options, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				Log.e("PhotosController", "Error loading url: " + photoName);
				if (callback != null) {
					callback.onPhotoError();
				}
			}

			@Override
			public void onLoadingComplete(String uri, View view, Bitmap bitmap) {

				if (callback != null) {
					callback.onPhotoLoaded(uri, bitmap, size);
				}

			}

			// A cancelled load is reported the same way as a failure.
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				if (callback != null) {
					callback.onPhotoError();
				}
			}

		});
	}
	
	public void downloadUserPhoto(String userId, final int size, final PhotosControllerInterface callback){
		
		// This rebuilds the shared imageUrl, so clear and getUserPhotoBig also see the current
		// host afterward.
		imageUrl = PreferenceManager.getDefaultSharedPreferences(mContext).getString("imgURL", IMG_URL_GEN);

		imageUrl = imageUrl + userPhotoString;
		
		// Unlike set, the size thresholds here are the widths themselves. For example, 200 gives
		// 300 and 301 gives 650.
		final int width = size <= 140 ? 140 : (size <= 300 ? 300 : 650 );

		String uri = String.format(mContext.getResources().getConfiguration().locale, imageUrl, userId,
				width);
		
		DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		
		
		ImageLoader.getInstance().loadImage(uri, imageOptions, new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				if (callback != null) callback.onPhotoError();
			}
			
			@Override
			public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
				
				if (callback != null) callback.onPhotoLoaded(uri, bitmap, size);
				
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				if (callback != null) callback.onPhotoError();
			}
			
		});
		
	}

	public Bitmap getImage(Uri pictureUri) {
		return getImage(pictureUri, 350);
	}

	/**
	 * The first decode, with inJustDecodeBounds set, only fills outWidth and outHeight and returns
	 * no pixels. The stream is then opened again in scaleImage.
	 */
	public Bitmap getImage(Uri pictureUri, int size) {
		if (pictureUri == null || mContext == null)
			return null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		InputStream is = null;
		try {
			is = mContext.getContentResolver().openInputStream(
					pictureUri);
			BitmapFactory.decodeStream(is, null, options);

			if (is != null)
				is.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Kept so that scaleImage(null, ...) reuses the bounds read by the latest getImage call.
		generalOptions = options;

		return scaleImage(options, pictureUri, size);
	}

	public Bitmap scaleImage(BitmapFactory.Options options, Uri pictureUri,
			int size) {
		if (options == null)
			options = generalOptions;

		InputStream is = null;
		Bitmap scaledBitmap = null;
		int dstWidth;
		int dstHeight;

		// The smaller ratio makes the longer side fit size. For example, 4000x3000 with size 350
		// gives ratio 0.0875 and a target of 350x263.
		double ratioWidth = (float) size / options.outWidth;
		double ratioHeight = (float) size / options.outHeight;
		double ratio = Math.min(ratioWidth, ratioHeight);
		dstWidth = (int) Math.round((options.outWidth * ratio));
		dstHeight = (int) Math.round((options.outHeight * ratio));

		// In that example, 1/0.0875 = 11.43 floors to 11, and nearest2pow(11) = 2. A ratio above 1
		// floors to 0, so the sample size becomes 1.
		int sample = nearest2pow((int) Math.floor(1 / ratio));

		// Without clearing this flag, the second decode would again return no bitmap.
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample > 0 ? sample : 1;

		options.inPurgeable = true;

		try {
			is = mContext.getContentResolver().openInputStream(
					pictureUri);
			scaledBitmap = BitmapFactory.decodeStream(is, null, options);
			// Any image larger than the square is scaled to fit it, whatever the sample. For
			// example, 1000x500 with size 350 becomes 350x175.
			if (ratio < 1)
				scaledBitmap = Bitmap.createScaledBitmap(scaledBitmap, dstWidth,
						dstHeight, true);

			if (is != null)
				is.close();

		} catch (OutOfMemoryError ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return scaledBitmap;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Reacts only to the "imgURL" key and rebuilds imageUrl with the new host.
		if(key.equals("imgURL") && mContext!=null){
			imageUrl = sharedPreferences.getString(key, imageUrl);
			imageUrl = imageUrl + userPhotoString;
		}
	}

}
