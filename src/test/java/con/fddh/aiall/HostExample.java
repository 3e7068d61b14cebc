package con.fddh.aiall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.alibaba.fastjson.JSON;

import com.ralsario.permission.permissionModule;

import con.fddh.aiall.wxapi.WXEntryActivity;
import con.fddh.aiall.wxapi.WXPayEntryActivity;

import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.uts.UTSAndroid;

import uts.sdk.modules.hdFilePicker.IndexKt;
import uts.sdk.modules.hdFilePicker.InfoOptionsJSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start (mvn -q test -Dtest=HostExample): does the part of the uni-app runtime and of the device,
 * and no more, calls the plug-ins as a page does and prints what they answer. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() {
        Activity host = startHost();
        permissionModule module = loadPermissionModule(host);
        System.out.println("fileIoCheckPermission() -> " + module.fileIoCheckPermission());
        module.fileIoApplyPermission(data -> System.out.println("fileIoApplyPermission callback -> " + data));
        ShadowActivity.IntentForResult screen = shadowOf(host).getNextStartedActivityForResult();
        // Null when the module opened no screen, as below Android 11, where it requests runtime
        // permissions instead.
        if (screen != null) {
            System.out.println("fileIoApplyPermission opened " + screen.intent.getAction() + " for "
                    + screen.intent.getData() + ", request code " + screen.requestCode);
            // The user allows all-files access on that screen, and the runtime hands its result to the module.
            allowAllFilesAccess(host, AppOpsManager.MODE_ALLOWED);
            // RESULT_CANCELED on purpose: the module's answer is expected to follow the access
            // mode just set, not the result code.
            module.onActivityResult(screen.requestCode, Activity.RESULT_CANCELED, null);
        }
        System.out.println("fileIoCheckPermission() -> " + module.fileIoCheckPermission());

        // A page picks files; from Android 13 the picker needs no storage permission.
        InfoOptionsJSONObject options = new InfoOptionsJSONObject();
        options.setSuccess(args -> printJson("fileSlectByJs success", args[0]));
        options.setFail(args -> printJson("fileSlectByJs fail", args[0]));
        IndexKt.fileSlectByJs(options);
        ShadowActivity.IntentForResult picker = shadowOf(host).getNextStartedActivityForResult();
        System.out.println("fileSlectByJs opened " + picker.intent + " " + picker.intent.getExtras()
                + ", request code " + picker.requestCode);
        // The user picks the files named by -Dfiles.
        List<Uri> picked = new ArrayList<>();
        // Relative names resolve against the working directory; an empty -Dfiles gives one entry,
        // the working directory itself.
        for (String name : System.getProperty("files", "README.md,pom.xml").split(",")) {
            picked.add(Uri.fromFile(new File(name).getAbsoluteFile()));
        }
        answerPicker(picker.requestCode, picked);

        // WeChat starts its callback activities by package and class name.
        for (Class<? extends Activity> type : List.of(WXEntryActivity.class, WXPayEntryActivity.class)) {
            Activity callback = Robolectric.buildActivity(type, new Intent().setClassName(host, type.getName())).setup().get();
            System.out.println(type.getSimpleName() + " started by WeChat: finished " + callback.isFinishing()
                    + ", result " + (shadowOf(callback).getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED"));
        }
    }

    /**
     * The device, with external storage and the app as installed (all-files access not allowed), and the
     * page's activity, which the runtime hands to UTS.
     */
    public static Activity startHost() {
        ShadowEnvironment.addExternalDir("sdcard");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // MODE_DEFAULT is the state of a fresh install, where all-files access counts as not
        // allowed.
        allowAllFilesAccess(host, AppOpsManager.MODE_DEFAULT);
        // UTS code reaches the activity and the app context only through this; while it is unset,
        // both getters give null.
        UTSAndroid.INSTANCE.setUniActivity(host);
        return host;
    }

    /** As the runtime loads the module: it gives the module its host. */
    public static permissionModule loadPermissionModule(Activity host) {
        permissionModule module = new permissionModule();
        module.mWXSDKInstance = new UniModule.Instance(host);
        return module;
    }

    private static Object printJson(String label, Object json) {
        System.out.println(label + " -> " + JSON.toJSONString(json));
        // Returns null so that it can serve as a UTSCallback's result.
        return null;
    }

    /** The user allows what the app asked for last, and the host hands the answer to UTS. */
    public static void allowRequestedPermissions(Activity host) {
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        // The grant comes before the dispatch, so listeners that check the permission when called
        // already see it granted.
        shadowOf(host.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length]; // all PERMISSION_GRANTED (0)
        // Reaches only the listeners registered by now.
        UTSAndroid.INSTANCE.dispatchRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
    }

    /** The system picker answers with the picked files: the first in its data, and several also in its clipData. */
    public static void answerPicker(int requestCode, List<Uri> picked) {
        // picked must not be empty: get(0) would throw IndexOutOfBoundsException.
        Intent data = new Intent().setData(picked.get(0));
        if (picked.size() > 1) {
            // The clip repeats the first file, so it holds the whole list: three picks give a data
            // URI and three clip items.
            ClipData clip = ClipData.newRawUri(null, picked.get(0));
            picked.subList(1, picked.size()).forEach(uri -> clip.addItem(new ClipData.Item(uri)));
            data.setClipData(clip);
        }
        UTSAndroid.INSTANCE.dispatchActivityResult(requestCode, Activity.RESULT_OK, data);
    }

    /** The device's setting behind the system "all files access" screen. */
    public static void allowAllFilesAccess(Activity host, int mode) {
        // Keyed by this app's uid and package name; MODE_ALLOWED is the granted state.
        shadowOf(host.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                host.getApplicationInfo().uid, host.getPackageName(), mode);
    }
}
