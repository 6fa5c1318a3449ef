/*
 * Robolectric tests that drive the Photo Cordova plugin inside a real MainActivity through the
 * camera, album, crop, error and permission flows. Each test calls start to run an action and
 * capture the activity it launches, then answer to feed back that app's result. It then decodes
 * the returned PNG data URL to check its size. The plugin's reply reaches the tests through the
 * shared result field that callbackContext writes. Gallery's static fields decide what the media
 * store serves. Native graphics mode lets real JPEG and PNG bytes be written and decoded.
 */
package org.brinotra.photoPlugins;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Base64;

import com.yanzhenjie.permission.PermissionActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import mc.mp.butler.MainActivity;
import mc.mp.butler.util.ImageUtil;
import mc.mp.butler.util.PhotographUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {

	/**
	 * The FileProvider Uri the camera must be given, which points at the same web/webcamera.jpg
	 * file as webCamera.
	 */
	private static final String WEB_CAMERA_URI = "content://mc.mp.butler.fileProvider/web/webcamera.jpg";
	/**
	 * Gallery ignores the Uri it gets, so any id under the media authority reaches the one image
	 * it serves.
	 */
	private static final Uri PICKED = Uri.parse("content://media/external/images/media/7");

	private final Application app = RuntimeEnvironment.getApplication();
	private MainActivity activity;
	private Photo photo;
	private File webCamera;
	private PluginResult result;
	/**
	 * Keeps the last result the plugin sends in the result field, so no web view is needed to
	 * receive it.
	 */
	private final CallbackContext callbackContext = new CallbackContext("Photo1", null) {
		@Override
		public void sendPluginResult(PluginResult pluginResult) {
			result = pluginResult;
		}
	};

	/** The gallery's media store: one image, whose _data path may be null. */
	public static class Gallery extends ContentProvider {
		/**
		 * These are static because Robolectric creates the provider instance itself. Tests set
		 * them before the plugin queries the provider.
		 */
		static File image;
		static String data;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Every query, whatever its arguments, returns one row holding only the DATA column,
			// whose value is data and may be null.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { data });
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			// Serves image read-only, which the album test needs when data is null.
			return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Before
	public void setUp() {
		// FileProvider keeps each authority's roots, while every test has a new storage dir
		ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
		// Each test gets the Photo plugin instance registered in its own fresh activity.
		photo = (Photo) appView.getPluginManager().getPlugin("Photo");
		// Tests write a JPEG to this file as the picture the camera produced.
		webCamera = new File(ImageUtil.getPath(activity, "/web"), "webcamera.jpg");
	}

	private IntentForResult start(String action, String type) throws Exception {
		// Cleared so that answer can tell when the plugin has sent a new result.
		result = null;
		// type chooses the flow: "0" means no crop and "1" adds a crop step. execute must accept
		// the action.
		assertTrue(photo.execute(action, new JSONArray("[{\"type\":\"" + type + "\",\"APPUpLoad\":\"up\"}]"), callbackContext));
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/** The other app returns; the plugin's answer, "error 1" for an error. */
	private String answer(IntentForResult started, int resultCode, Intent data) throws Exception {
		shadowOf(activity).receiveResult(started.intent, resultCode, data);
		// The reply can come from work off the test thread. So the loop sleeps 10 ms and drains
		// the main looper up to 500 times, about 5 seconds, until result is set.
		for (int i = 0; result == null && i < 500; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		String message = result.getStrMessage();
		// getStatus returns an int, so it is compared with the OK ordinal.
		return result.getStatus() == PluginResult.Status.OK.ordinal() ? message : "error " + message;
	}

	private IntentForResult cropAfterCamera() throws Exception {
		IntentForResult camera = start("opendCamera", "1");
		assertEquals(PhotographUtil.OPEN_CAMERA_WITH_CUT, camera.requestCode);
		// An OK from the camera makes the plugin start the crop activity, which is returned next.
		shadowOf(activity).receiveResult(camera.intent, RESULT_OK, null);
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	private static void writeJpeg(File file, int width, int height, int orientation) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A blank bitmap is enough, because only the size and the orientation are checked.
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(file.getPath());
		// The tag saved here is what the rotation test turns into swapped width and height.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		exif.saveAttributes();
	}

	private static void assertPicture(int width, int height, String dataUrl) {
		String prefix = "data:image/png;base64,";
		assertTrue(dataUrl.startsWith(prefix));
		byte[] png = Base64.decode(dataUrl.substring(prefix.length()), Base64.DEFAULT);
		Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
		// Width and height are compared as one WxH string, so a mismatch shows both sides.
		assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
	}

	private void grant() {
		// With both permissions granted up front, the plugin starts the camera or album directly
		// instead of the AndPermission screen.
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, CAMERA);
	}

	@Test
	public void camera() throws Exception {
		grant();
		IntentForResult camera = start("opendCamera", "0");
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals(PhotographUtil.OPEN_CAMERA, camera.requestCode);
		assertEquals(WEB_CAMERA_URI, camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());

		// The picture is written after the camera starts, as a camera would. The data passed back
		// is null, so the picture must come from this file.
		writeJpeg(webCamera, 40, 30, ExifInterface.ORIENTATION_NORMAL);
		assertPicture(40, 30, answer(camera, RESULT_OK, null));
	}

	@Test
	public void cameraPhotoIsTurnedUprightByItsExifOrientation() throws Exception {
		grant();
		IntentForResult camera = start("opendCamera", "0");
		writeJpeg(webCamera, 40, 30, ExifInterface.ORIENTATION_ROTATE_90);
		// A 40x30 file tagged ROTATE_90 must come back as 30x40.
		assertPicture(30, 40, answer(camera, RESULT_OK, null));
	}

	@Test
	public void album() throws Exception {
		grant();
		// Registers Gallery under the media authority, so that PICKED resolves to it.
		Robolectric.setupContentProvider(Gallery.class, "media");
		Gallery.image = new File(activity.getCacheDir(), "cat.jpg");
		writeJpeg(Gallery.image, 40, 30, ExifInterface.ORIENTATION_NORMAL);
		Gallery.data = Gallery.image.getPath();

		IntentForResult album = start("openAlbum", "0");
		assertEquals(Intent.ACTION_PICK, album.intent.getAction());
		assertEquals("image/*", album.intent.getType());
		assertEquals(PhotographUtil.OPEN_ALBUM, album.requestCode);
		assertPicture(40, 30, answer(album, RESULT_OK, new Intent().setData(PICKED)));

		// a media store row without a DATA path: the image is read through its Uri
		Gallery.data = null;
		assertPicture(40, 30, answer(start("openAlbum", "0"), RESULT_OK, new Intent().setData(PICKED)));
	}

	@Test
	public void cropAfterCameraOrAlbum() throws Exception {
		grant();
		IntentForResult crop = cropAfterCamera();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(PhotographUtil.IMAGE_CUT_RESULT, crop.requestCode);
		// The crop reads the camera picture through its content Uri but writes to the plain file
		// Uri of the same file.
		assertEquals(WEB_CAMERA_URI, crop.intent.getData().toString());
		assertEquals(Uri.fromFile(webCamera), crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// This 50x50 file is the crop's output, written before the crop result is delivered.
		writeJpeg(webCamera, 50, 50, ExifInterface.ORIENTATION_NORMAL);
		assertPicture(50, 50, answer(crop, RESULT_OK, new Intent()));

		IntentForResult album = start("openAlbum", "1");
		assertEquals(PhotographUtil.OPEN_ALBUM_WITH_CUT, album.requestCode);
		shadowOf(activity).receiveResult(album.intent, RESULT_OK, new Intent().setData(PICKED));
		crop = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(PhotographUtil.IMAGE_CUT_RESULT, crop.requestCode);
		// After the album, the crop is given the picked Uri itself as its input.
		assertEquals(PICKED, crop.intent.getData());
	}

	@Test
	public void noPictureAnswersError() throws Exception {
		grant();
		// The camera returned OK but nothing was written to webCamera, so the reply is error 1.
		// The cancels below, at the album, camera, album-with-crop and crop stages, give the same
		// reply.
		assertEquals("error 1", answer(start("opendCamera", "0"), RESULT_OK, null));
		assertEquals("error 1", answer(start("openAlbum", "0"), RESULT_CANCELED, null));
		assertEquals("error 1", answer(start("opendCamera", "1"), RESULT_CANCELED, null));
		assertEquals("error 1", answer(start("openAlbum", "1"), RESULT_CANCELED, null));
		assertEquals("error 1", answer(cropAfterCamera(), RESULT_CANCELED, null));
	}

	/** AndPermission asks for the permission, and the user grants or denies it. */
	private void askedFirst(String action, String permission, int grant) throws Exception {
		// No permission was granted beforehand, so the plugin starts AndPermission's screen
		// instead of the camera or album.
		Intent ask = start(action, "0").intent;
		assertEquals(PermissionActivity.class.getName(), ask.getComponent().getClassName());
		// AndPermission starts its activity once to decide on a rationale, then again to ask
		Robolectric.buildActivity(PermissionActivity.class, ask).setup();
		PermissionActivity asking = Robolectric.buildActivity(PermissionActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
		assertEquals(permission, request.requestedPermissions[0]);
		if (grant == PERMISSION_GRANTED) {
			// The permission is granted in the application too, so that later checks of it pass.
			shadowOf(app).grantPermissions(permission);
		}
		// grant is the user's answer that AndPermission receives. It decides whether the plugin
		// goes on.
		asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { grant });
	}

	@Test
	public void permissionsAreAskedFirst() throws Exception {
		askedFirst("openAlbum", WRITE_EXTERNAL_STORAGE, PERMISSION_DENIED);
		// A denied storage permission ends the album request with an error.
		assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
		askedFirst("openAlbum", WRITE_EXTERNAL_STORAGE, PERMISSION_GRANTED);
		assertEquals(PhotographUtil.OPEN_ALBUM, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		// Storage was granted two steps earlier in this same test, and the camera prompt must ask
		// first for CAMERA.
		askedFirst("opendCamera", CAMERA, PERMISSION_GRANTED);
		assertEquals(PhotographUtil.OPEN_CAMERA, shadowOf(activity).getNextStartedActivityForResult().requestCode);
	}
}
