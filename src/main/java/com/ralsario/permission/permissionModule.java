package com.ralsario.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class permissionModule extends UniModule {
	private UniJSCallback applyCallback;

    @UniJSMethod(uiThread = true)
	public void fileIoApplyPermission(UniJSCallback callback) {
		// Below Android 11 the runtime dialog is shown. The callback fires right away with
		// applyRes true, before the user answers.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
		        ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(), new String[] {
		                Manifest.permission.READ_EXTERNAL_STORAGE,
		                Manifest.permission.READ_PHONE_STATE,
		                Manifest.permission.WRITE_EXTERNAL_STORAGE
		        }, 222);
		        
		        JSONObject result = new JSONObject();
		        result.put("applyRes",true);
		        callback.invoke(result);
		    } else {
		        // Open the system screen for granting all-files access to this app
		        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
		        // The "package:" URI opens the settings entry for this app only.
		        intent.setData(Uri.parse("package:" + mWXSDKInstance.getContext().getApplicationContext().getPackageName()));
		        applyCallback = callback;
		        ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, 1027);

		    }
	}

	/** The runtime hands on the screen's result: applyRes tells whether all-files access is now allowed. */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1027 && applyCallback != null) {
			JSONObject result = new JSONObject();
			result.put("applyRes", fileIoCheckPermission());
			applyCallback.invoke(result);
			applyCallback = null;
		}
	}
    /**
     * Below Android 10 this returns true. On Android 11 and later it reports all-files access.
     */
    @UniJSMethod(uiThread = false)
	public boolean fileIoCheckPermission() {

		    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
		     return true;
		    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
		      return Environment.isExternalStorageManager();
		    }
		    // Only Android 10 (API 29) reaches here.
		    return true;
	}
}
