/*
 * Gets an image from the camera or the gallery for a Cordova plugin and hands it to a listener as
 * a Base64 string. The image can optionally be cropped to a 500x500 square first. openCamera and
 * openAlbum pick a request code from the type argument and start the activity with the Photo
 * plugin as the result target. onActivityResult branches on that code: it either decodes,
 * compresses and rotates the image, or starts the crop step, whose IMAGE_CUT_RESULT has its own
 * branch. Every branch that does not start a crop stores base64Str (empty when there is no image)
 * and posts message 1 to mHandler, which calls the listener on the main thread.
 */
package mc.mp.butler.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import mc.mp.butler.zbarlib.decode.Utils;

import org.apache.cordova.CordovaInterface;
import org.brinotra.photoPlugins.Photo;

public class PhotographUtil {

	private Context context;
	private BitmapCompleteListener listener;
	public CordovaInterface cordova;

	private Photo photo;
	/**
	 * Set by isNeedCut and kept across calls; it only chooses which request code is used.
	 */
	private boolean isNeedCut = false;
	/**
	 * The camera writes imageName inside the folder that ImageUtil.getPath resolves from path, and
	 * the camera branch and the crop output both use that same file.
	 */
	private String imageName = "webcamera.jpg";
	private String path = "/web";
	private Bitmap bitmap = null;
	/**
	 * The value handed to the listener; an empty string means no image.
	 */
	private String base64Str = "";
	/**
	 * Both are rebuilt at each onActivityResult; imageUri is the crop's output target and is read
	 * back in the IMAGE_CUT_RESULT branch.
	 */
	private String IMAGE_FILE_LOCATION = "";
	private Uri imageUri = null;
	// 相机拍照
	public static final int OPEN_CAMERA = 123;
	// 打开相册
	public static final int OPEN_ALBUM = 234;
	// 相机拍照后裁切
	public static final int OPEN_CAMERA_WITH_CUT = 345;
	// 相册选择后裁切
	public static final int OPEN_ALBUM_WITH_CUT = 456;
	// 裁切后的图片
	public static final int IMAGE_CUT_RESULT = 567;

	/**
	 * Keeps the application context for file paths, the content resolver and toasts.
	 */
	public PhotographUtil(CordovaInterface cordova, Photo photo) {
		this.cordova = cordova;
		this.photo = photo;
		this.context = cordova.getActivity().getApplicationContext();
	}

	/**
	 * Type "1" asks for cropping. The camera writes the full-size photo to EXTRA_OUTPUT, so the
	 * result is read from that file later, not from the returned Intent.
	 */
	public void openCamera(String type) {
		isNeedCut(type);
		File hdfile = new File(ImageUtil.getPath(context, path));
		// The folder must exist before the camera app can write imageName into it.
		if (!hdfile.exists())
			hdfile.mkdirs();
		Common.println(ImageUtil.getPath(context, path));

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Uri contentUri = FileProvider.getUriForFile(context, "mc.mp.butler.fileProvider", new File(ImageUtil.getPath(context, path), imageName));
			intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} else {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(ImageUtil.getPath(context, path), imageName)));
		}
		if (isNeedCut) {
			cordova.startActivityForResult(photo, intent, OPEN_CAMERA_WITH_CUT);
		} else {
			cordova.startActivityForResult(photo, intent, OPEN_CAMERA);
		}
	}

	// 判断是否需要裁切
	private void isNeedCut(String type) {
		// A null or empty type leaves isNeedCut at its previous value, and any other value but "1"
		// turns cropping off. Example: "1" and then "" keeps cropping on.
		if (!TextUtils.isEmpty(type)) {
			isNeedCut = type.equals("1") ? true : false;
		}
		Common.println("type == " + type + ", isNeedCut == " + isNeedCut);
	}

	/**
	 * ACTION_PICK over MediaStore images returns the chosen image's content Uri in the result
	 * data; there is no output file.
	 */
	public void openAlbum(String type) {
		File hdfile = new File(ImageUtil.getPath(context, path));
		if (!hdfile.exists())
			hdfile.mkdirs();
		Intent innerIntent = new Intent();
		isNeedCut(type);
		innerIntent.setAction(Intent.ACTION_PICK);
		innerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		if (isNeedCut) {
			cordova.startActivityForResult(photo, innerIntent, OPEN_ALBUM_WITH_CUT);
		} else {
			cordova.startActivityForResult(photo, innerIntent, OPEN_ALBUM);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, final Intent data, BitmapCompleteListener listener) {
		// Derived again on each result so that startPhotoZoom and the IMAGE_CUT_RESULT branch
		// agree on the crop file.
		IMAGE_FILE_LOCATION = ImageUtil.getPath(context, path) + "/" + imageName;
		imageUri = Uri.fromFile(new File(IMAGE_FILE_LOCATION));
		// Stored for mHandler, which calls it when message 1 arrives.
		this.listener = listener;

		// resultCode is not read here; a missing or unreadable photo shows up as a null bitmap and
		// an empty result.
		if (requestCode == OPEN_CAMERA) {
			// The toast only warns, and processing goes on either way.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				Toast.makeText(context, "请插入SD卡", Toast.LENGTH_LONG).show();
			}
			// Decoding, compressing and encoding run on a worker thread; mHandler carries the
			// result back to the main looper.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Orientation is read from EXIF before decoding because the decoded Bitmap
					// carries no EXIF. Example: ORIENTATION_ROTATE_90 gives 90, and the compressed
					// bitmap is then turned 90 degrees clockwise.
					int degree = getBitmapDegree(ImageUtil.getPath(context, path) + "/" + imageName);
					bitmap = ImageUtil.getDiskBitmap(ImageUtil.getPath(context, path) + "/" + imageName);
					if (bitmap != null) {
						Common.println("size:" + bitmap.getByteCount());
						// Rotation comes after compression, so it works on the smaller bitmap.
						bitmap = ImageUtil.comp(bitmap);
						Common.println("size:" + bitmap.getByteCount());
						if (degree > 0) {
							bitmap = rotateBitmapByDegree(bitmap, degree);
						}
						base64Str = ImageUtil.bitmaptoString(bitmap);
					} else {
						base64Str = "";
					}
					// The result is already held in base64Str, so deleting the temporary photo
					// after posting does not affect what the listener gets.
					mHandler.sendEmptyMessage(1);
					File hdfile = new File(ImageUtil.getPath(context, path) + "/" + imageName);
					if (hdfile.exists())
						hdfile.delete();
				}
			}).start();
		} else if (requestCode == OPEN_ALBUM) {// 相册
			// Unlike the camera branch, this runs on the calling thread and looks up a file path
			// through the DATA column.
			String[] proj = { MediaStore.Images.Media.DATA };
			if (data != null) {
				Cursor cursor = context.getContentResolver().query(data.getData(), proj, null, null, null);
				if (cursor.moveToFirst()) {
					int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					String photo_path = cursor.getString(column_index);
					cursor.close();
					Common.println("photo_path:" + photo_path);
					// When the provider gives no DATA value, Utils.getPath resolves a path from
					// the Uri instead.
					if(photo_path==null){
						photo_path = Utils.getPath(context, data.getData());
						Common.println("1111111:" + photo_path);
					}
					int degree = getBitmapDegree(photo_path);
					// inSampleSize 1 decodes at full resolution, and ImageUtil.comp does the
					// shrinking.
					bitmap = BitmapFactory.decodeFile(photo_path, getBitmapOption(1));
					if (bitmap != null) {
						Common.println("size:" + bitmap.getByteCount());
						bitmap = ImageUtil.comp(bitmap);
						Common.println("size:" + bitmap.getByteCount());

						if (degree > 0) {
							bitmap = rotateBitmapByDegree(bitmap, degree);
						}
						base64Str = ImageUtil.bitmaptoString(bitmap);
					} else {
						base64Str = "";
					}
					mHandler.sendEmptyMessage(1);
				} else {
					Common.println("333333");
					base64Str = "";
					mHandler.sendEmptyMessage(1);
				}
			} else {
				Common.println("44444444444");
				base64Str = "";
				mHandler.sendEmptyMessage(1);
			}

		} else if (requestCode == OPEN_CAMERA_WITH_CUT) {
			Common.println("resultCode = " + resultCode);
			// Any result except RESULT_CANCELED, including RESULT_OK, starts the crop with the
			// captured file as input.
			if (resultCode != Activity.RESULT_CANCELED) {
				File file = new File(ImageUtil.getPath(context, path) + "/" + imageName);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {// 7.0及以上调用裁切应该传入content
					// provider uri
					Common.println("xx");
					Uri contentUri = FileProvider.getUriForFile(context, "mc.mp.butler.fileProvider", new File(ImageUtil.getPath(context, path), imageName));
					startPhotoZoom(contentUri);
				} else {
					startPhotoZoom(Uri.fromFile(file));
				}
			} else {
				base64Str = "";
				mHandler.sendEmptyMessage(1);
			}
		} else if (requestCode == OPEN_ALBUM_WITH_CUT) {
			Common.println("resultCode = " + resultCode);
			if (resultCode != Activity.RESULT_CANCELED) {
				if (data != null) {
					// The gallery's content Uri goes straight to the crop activity.
					startPhotoZoom(data.getData());
				} else {
					base64Str = "";
					mHandler.sendEmptyMessage(1);
				}
			} else {
				base64Str = "";
				mHandler.sendEmptyMessage(1);
			}
		} else if (requestCode == IMAGE_CUT_RESULT) {
			// The crop writes to imageUri because return-data is false, so the image is read from
			// that file and data is only checked for null.
			if (data != null) {
				Common.println("IMAGE_CUT_RESULT:path:" + data);
				Common.println("IMAGE_CUT_RESULT:path:" + data.getAction());
				// No compression or rotation is applied here, since the crop output is already
				// limited to 500x500.
				Bitmap bitmap = decodeUriAsBitmap(imageUri);
				Common.println("uri" + imageUri);
				if (bitmap != null) {
					base64Str = ImageUtil.bitmaptoString(bitmap);
				} else {
					Common.println("转换后为空数据为空");
					base64Str = "";
				}
				mHandler.sendEmptyMessage(1);
			} else {
				Common.println("数据为空");
				base64Str = "";
				mHandler.sendEmptyMessage(1);
			}
		}
	}

	/**
	 * Bound to the main looper, so the listener runs on the UI thread even when the camera worker
	 * posts. removeMessages clears any other pending message with the same code, so results queued
	 * close together are delivered once.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// base64Str is read when the message is handled, not when it was posted.
				listener.onBitmapComplete(base64Str);
			}
			mHandler.removeMessages(msg.what);
		}
	};

	/**
	 * Returns null when the Uri cannot be opened (FileNotFoundException) or when decodeStream
	 * cannot decode its content.
	 */
	private Bitmap decodeUriAsBitmap(Uri uri) {
		Common.println("decodeUriAsBitmap:getPath:" + uri.getPath());
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Common.println(e.getMessage());
		}
		return bitmap;
	}

	/**
	 * Receives a Base64 string, or an empty string when no image was produced.
	 */
	public interface BitmapCompleteListener {
		void onBitmapComplete(String imageStr);
	}

	/**
	 * Needs imageUri, which onActivityResult assigns before its branches call this method.
	 */
	public void startPhotoZoom(Uri uri) {
		Common.println("startPhotoZoom:path:" + uri.getPath());
		Common.println("imageUri:" + imageUri);
		Intent intent = new Intent("com.android.camera.action.CROP");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {// 7.0及以上调用裁切应该传入content
			// provider uri
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");// crop是裁剪的意思
		// A 1:1 aspect ratio with a 500x500 output, so every cropped result is a 500-pixel square.
		intent.putExtra("aspectX", 1);// 裁剪的宽比例
		intent.putExtra("aspectY", 1);// 裁剪的高比例
		intent.putExtra("outputX", 500);// 裁剪后输出图片的尺寸大小
		intent.putExtra("outputY", 500);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		intent.putExtra("return-data", false);// 不通过data返回图片，结果写入imageUri
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);// 取消人脸识别功能
		cordova.startActivityForResult(photo, intent, IMAGE_CUT_RESULT);
	}

	/**
	 * An inSampleSize of n decodes at 1/n of the width and height; passing 1 keeps full size.
	 * System.gc is only a hint to the runtime.
	 */
	private BitmapFactory.Options getBitmapOption(int inSampleSize) {
		System.gc();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inSampleSize = inSampleSize;
		return options;
	}

	/**
	 * 获取图片角度
	 * 
	 * @param path
	 * @return
	 */
	public int getBitmapDegree(String path) {
		// A missing tag or any orientation other than the three rotations yields 0, and an
		// IOException is printed and also yields 0. Example: ORIENTATION_ROTATE_270 gives 270.
		int degree = 0;
		try {
			// 从指定路径下读取图片，并获取其EXIF信息
			ExifInterface exifInterface = new ExifInterface(path);
			// 获取图片的旋转信息
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Common.println("degree = " + degree);
		return degree;
	}

	/**
	 * 将图片按照某个角度进行旋转
	 * 
	 * @param bm
	 *            需要旋转的图片
	 * @param degree
	 *            旋转角度
	 * @return 旋转后的图片
	 */
	public static Bitmap rotateBitmapByDegree(Bitmap bm, int degree) {
		// On OutOfMemoryError the original bitmap comes back unchanged. createBitmap can return
		// the source itself, for example at 0 degrees, so bm is recycled only when a different
		// bitmap came back, and callers must then use only the returned one.
		Bitmap returnBm = null;
		// 根据旋转角度，生成旋转矩阵
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		try {
			// 将原始图片按照旋转矩阵进行旋转，并得到新的图片
			returnBm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		if (returnBm == null) {
			returnBm = bm;
		}
		if (bm != returnBm) {
			bm.recycle();
		}
		return returnBm;
	}
}
