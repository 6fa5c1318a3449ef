/*
 * Cordova plugin that lets the web layer take a photo or pick one from the album and get it back
 * as a PNG data URL. execute stores the callback and the action's parameters in fields, then
 * either opens the camera or album at once or asks for permissions first. Request codes 100 and
 * 200 tell the permission listener which screen to resume. PhotographUtil is created on first use
 * and shared by both paths; onActivityResult hands matching activity results to it and answers the
 * stored callback once. Only one pending request is tracked, so a new call replaces the stored
 * callback and parameters.
 */
package org.brinotra.photoPlugins;

import android.Manifest;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;

import java.util.List;

import mc.mp.butler.util.Common;
import mc.mp.butler.util.PhotographUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Photo extends CordovaPlugin {

    /**
     * Callback of the pending camera or album request; it is answered and then set to null when
     * the image result or a permission denial arrives.
     */
    private CallbackContext photoCallbackContext;
    private PhotographUtil photoUtil;

    /**
     * Parameters of the last camera or album call, kept in fields so the permission callback can
     * still read them after the user grants access.
     */
    private JSONObject cameraParams;
    private JSONObject albumParams;
    private String photoFunction;


    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        boolean success = true;
        Log.e("参数", "SystemPlugin:execute:action:" + action + ":参数:" + args);

        // The camera needs both storage and camera permissions, the album only storage; the
        // request codes used below must match the ones checked in the listener.
        if (action.equals("opendCamera")) {

            photoCallbackContext = callbackContext;

            cameraParams = args.optJSONObject(0);

            if (AndPermission.hasPermission(cordova.getActivity().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)) {
                openCamera();
            } else {
                AndPermission.with(cordova.getActivity().getApplicationContext())
                        .requestCode(100)
                        .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                        .callback(listener)
                        .start();
            }

        } else if (action.equals("openAlbum")) {

            photoCallbackContext = callbackContext;

            albumParams = args.optJSONObject(0);

            if (AndPermission.hasPermission(cordova.getActivity().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                openAlbum();
            } else {
                AndPermission.with(cordova.getActivity().getApplicationContext())
                        .requestCode(200)
                        .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .callback(listener)
                        .start();
            }


        } else {
            // Returning false makes Cordova report the action as invalid to the caller.
            success = false;
        }
        return success;
    }

    private void openCamera() {

        System.out.println("params == " + cameraParams);
        // Created once and reused, so a later onActivityResult reaches the same instance that
        // started the camera or album.
        if (photoUtil == null) {
            photoUtil = new PhotographUtil(cordova, this);
        }
        // optString yields an empty string when a key is missing.
        photoFunction = cameraParams.optString("APPUpLoad");
        String type = cameraParams.optString("type");
        photoUtil.openCamera(type);
    }


    private void openAlbum() {
        System.out.println("params == " + albumParams);
        if (photoUtil == null) {
            photoUtil = new PhotographUtil(cordova, this);
        }
        photoFunction = albumParams.optString("APPUpLoad");
        String type = albumParams.optString("type");
        photoUtil.openAlbum(type);
    }


    /**
     * 权限申请回调
     */
    private PermissionListener listener = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, List<String> grantPermissions) {
            // 权限申请成功回调。

            // 这里的requestCode就是申请时设置的requestCode。
            // 和onActivityResult()的requestCode一样，用来标识操作。
            if (requestCode == 100) {
                // Request code 100 comes from the camera branch of execute, 200 from the album
                // branch.
                openCamera();
            } else if (requestCode == 200) {
                openAlbum();
            }
        }

        @Override
        public void onFailed(int requestCode, List<String> deniedPermissions) {
            // 权限申请失败回调。
            photoCallbackContext.error("1");
            // Cleared so the finished request is not answered a second time.
            photoCallbackContext = null;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Common.println("requestCode == " + requestCode);
        Common.println("resultCode == " + resultCode);
        // request codes of the camera and album results handled by PhotographUtil
        if (requestCode == PhotographUtil.OPEN_ALBUM || requestCode == PhotographUtil.OPEN_CAMERA
                || requestCode == PhotographUtil.OPEN_ALBUM_WITH_CUT || requestCode == PhotographUtil.OPEN_CAMERA_WITH_CUT || requestCode == PhotographUtil.IMAGE_CUT_RESULT) {
            // Results that arrive before any camera or album call find no PhotographUtil and are
            // ignored.
            if (photoUtil != null) {
                photoUtil.onActivityResult(requestCode, resultCode, intent, new PhotographUtil.BitmapCompleteListener() {
                    @Override
                    public void onBitmapComplete(String base64Str) {
                        Common.println("length:" + base64Str.length());

                        if (!TextUtils.isEmpty(base64Str)) {
                            // For example the string "abc" becomes "data:image/png;base64,abc";
                            // trim first drops any surrounding whitespace.
                            String dataUrl = "data:image/png;base64," + base64Str.trim();
                            Common.println("dataUrl: " + dataUrl);
                            photoCallbackContext.success(dataUrl);
                        } else {
                            // An empty image string is reported with the same error code "1" as a
                            // permission denial.
                            photoCallbackContext.error("1");
                        }

                        photoCallbackContext = null;
                    }
                });
            }

        }
    }

}
