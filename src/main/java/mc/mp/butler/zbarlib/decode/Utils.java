/*
 * Copies the bytes behind a content Uri into one fixed file in the app cache and returns that
 * file's path, so the picture can then be read as a plain file.
 */
package mc.mp.butler.zbarlib.decode;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

	/**
	 * 选中图片的文件路径：媒体库没有路径时，把图片复制到缓存目录
	 */
	public static String getPath(Context context, Uri uri) {
		// The file name is fixed, so each call overwrites the previous copy.
		File file = new File(context.getCacheDir(), "album.jpg");
		try (InputStream in = context.getContentResolver().openInputStream(uri);
				OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// On a read or write error the partial copy is deleted, yet its path is still
			// returned.
			file.delete();
		}
		return file.getPath();
	}
}
