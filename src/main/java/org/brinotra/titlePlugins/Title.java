/*
 * Cordova plugin that forwards a title request from the web layer as a broadcast. The first
 * argument's showTitle flag and title text are packed into an Intent with Receiver's title action
 * and sent through a new Receiver; any other action returns false.
 */
package org.brinotra.titlePlugins;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import mc.mp.butler.Receiver.Receiver;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Title extends CordovaPlugin {

    private CallbackContext titleCallbackContext;


    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        boolean success = false;
        if (action.equals("title")) {

            titleCallbackContext = callbackContext;

            JSONObject params = args.optJSONObject(0);
            // Missing keys fall back to false and an empty string, so an empty object sends
            // showTitle false with an empty title.
            boolean showTitle = params.optBoolean("showTitle");
            String title = params.optString("title");

            Intent intent = new Intent(Receiver.BRINOTRA_TITLE);
            Bundle bundle = new Bundle();
            bundle.putBoolean("showTitle", showTitle);
            bundle.putString("title", title);
            intent.putExtras(bundle);

            Context mContext = cordova.getActivity().getApplicationContext();
            Receiver receiver = new Receiver();
            receiver.sendTitleBroadcastReceiver(mContext, intent);

            // true tells Cordova the action was handled once the broadcast has been sent.
            success = true;

        }

        return success;
    }


}
