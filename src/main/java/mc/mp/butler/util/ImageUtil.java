/*
 * Static picture helpers that share no state. They make or find a folder on external storage, load
 * a Bitmap from a file, shrink a Bitmap so its longer side is at most 800 pixels, and turn a
 * Bitmap into one line of PNG Base64 text.
 */
package mc.mp.butler.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class ImageUtil {

	// 上传图片的最长边
	private static final int MAX_SIDE = 800;

	/**
	 * SD卡上的目录，不存在时创建
	 */
	public static String getPath(Context context, String path) {
		File dir = new File(Environment.getExternalStorageDirectory(), path);
		// mkdirs also creates missing parent folders, but its result is not checked, so the path
		// comes back even if no folder could be made.
		dir.mkdirs();
		return dir.getPath();
	}

	/**
	 * 读取文件中的图片，没有时返回null
	 */
	public static Bitmap getDiskBitmap(String pathString) {
		return BitmapFactory.decodeFile(pathString);
	}

	/**
	 * 压缩图片，最长边不超过MAX_SIDE
	 */
	public static Bitmap comp(Bitmap image) {
		// The factor is capped at 1, so images are never enlarged. For example, 1600x1200 gives
		// 800/1600 = 0.5 and becomes 800x600, while 40x30 keeps a factor of 1.
		float scale = Math.min(1f, (float) MAX_SIDE / Math.max(image.getWidth(), image.getHeight()));
		// Math.max keeps a very thin side from rounding to 0. For example, 4000x2 scales by 0.2,
		// so its height of 0.4 rounds to 0 and becomes 1.
		int width = Math.max(1, Math.round(image.getWidth() * scale));
		int height = Math.max(1, Math.round(image.getHeight() * scale));
		return Bitmap.createScaledBitmap(image, width, height, true);
	}

	/**
	 * 图片转为PNG的base64字符串（不换行）
	 */
	public static String bitmaptoString(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}
}
