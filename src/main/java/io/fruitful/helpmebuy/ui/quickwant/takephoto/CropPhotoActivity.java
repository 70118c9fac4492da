package io.fruitful.helpmebuy.ui.quickwant.takephoto;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import io.fruitful.helpmebuy.R;

/**
 * Crops the photo at the "image-path" extra to the centred rectangle of aspect "aspectX":"aspectY"
 * (the whole photo when either is missing), shows it, and on Save writes it back over the same file
 * and returns RESULT_OK with "image-path". Cancel, back, an unreadable file or a failed write
 * return RESULT_CANCELED. Callers also pass "scale"; the photo is always decoded down-sampled so
 * that no side exceeds {@link #MAX_SIDE}, which keeps camera photos within memory.
 */
public class CropPhotoActivity extends Activity implements View.OnClickListener {
	public static final String IMAGE_PATH = "image-path";
	public static final String ASPECT_X = "aspectX";
	public static final String ASPECT_Y = "aspectY";

	private static final String TAG = "CropPhotoActivity";
	private static final int MAX_SIDE = 2048;
	private static final int JPEG_QUALITY = 90;

	private String mImagePath;
	private Bitmap mCroppedBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Intent intent = getIntent();
		mImagePath = intent.getStringExtra(IMAGE_PATH);
		Bitmap source = mImagePath != null ? decode(mImagePath) : null;
		if (source == null) {
			Log.w(TAG, "cannot read image " + mImagePath);
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		mCroppedBitmap = cropCentre(source, intent.getIntExtra(ASPECT_X, 0),
				intent.getIntExtra(ASPECT_Y, 0));

		setContentView(R.layout.activity_crop_photo);
		((ImageView) findViewById(R.id.ivPreviewCropPhoto)).setImageBitmap(mCroppedBitmap);
		findViewById(R.id.btnCancelCropPhoto).setOnClickListener(this);
		findViewById(R.id.btnSaveCropPhoto).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSaveCropPhoto:
			if (save(mCroppedBitmap, mImagePath)) {
				Intent data = new Intent();
				data.putExtra(IMAGE_PATH, mImagePath);
				setResult(RESULT_OK, data);
			} else {
				Toast.makeText(this, R.string.crop_photo_save_failed, Toast.LENGTH_LONG).show();
				setResult(RESULT_CANCELED);
			}
			finish();
			break;
		case R.id.btnCancelCropPhoto:
			setResult(RESULT_CANCELED);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	/**
	 * Decodes the file, halving its size until no side exceeds MAX_SIDE. Null when the file is
	 * missing or not an image.
	 */
	private static Bitmap decode(String path) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			return null;
		}
		int sampleSize = 1;
		while (bounds.outWidth / sampleSize > MAX_SIDE || bounds.outHeight / sampleSize > MAX_SIDE) {
			sampleSize *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * The largest centred rectangle of ratio aspectX:aspectY, for example the middle square of a
	 * landscape photo for 3:3. The source itself when either value is not positive or the ratio
	 * already matches.
	 */
	static Bitmap cropCentre(Bitmap source, int aspectX, int aspectY) {
		if (aspectX <= 0 || aspectY <= 0) {
			return source;
		}
		int width = source.getWidth();
		int height = source.getHeight();
		int cropWidth = width;
		int cropHeight = (int) ((long) width * aspectY / aspectX);
		if (cropHeight > height) {
			cropHeight = height;
			cropWidth = (int) ((long) height * aspectX / aspectY);
		}
		cropWidth = Math.max(1, cropWidth);
		cropHeight = Math.max(1, cropHeight);
		if (cropWidth == width && cropHeight == height) {
			return source;
		}
		return Bitmap.createBitmap(source, (width - cropWidth) / 2, (height - cropHeight) / 2,
				cropWidth, cropHeight);
	}

	/**
	 * Writes PNG for a ".png" path and JPEG otherwise. False when the file cannot be written.
	 */
	private static boolean save(Bitmap bitmap, String path) {
		Bitmap.CompressFormat format = path.toLowerCase(Locale.US).endsWith(".png")
				? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			boolean written = bitmap.compress(format, JPEG_QUALITY, out);
			out.flush();
			return written;
		} catch (IOException e) {
			Log.e(TAG, "cannot write image " + path, e);
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.e(TAG, "cannot close image " + path, e);
				}
			}
		}
	}
}
