/*
 * Checks that the WeChat login and pay callback activities can be started from outside the app, as
 * WeChat starts them: by explicit package and class name, resolved through the manifest. Both must
 * be exported and use the translucent theme, and each finishes at once. The pay activity also
 * leaves RESULT_CANCELED as its result.
 */
package con.fddh.aiall.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import con.fddh.aiall.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXCallbackActivityTest {

    /** Starts the activity as WeChat does: by package and class name, through the manifest. */
    private Activity startFromWeChat(Class<? extends Activity> type) {
        Intent intent = new Intent().setClassName("con.fddh.aiall", type.getName());
        // resolveActivity reads the manifest; if the activity were not declared it would return
        // null, and reading activityInfo would fail the test.
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo;
        assertTrue(info.exported);
        assertEquals(R.style.DCloudTranslucentTheme, info.getThemeResource());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void loginCallbackFinishes() {
        assertTrue(startFromWeChat(WXEntryActivity.class).isFinishing());
    }

    @Test
    public void payCallbackAnswersUnpaidAndFinishes() {
        Activity activity = startFromWeChat(WXPayEntryActivity.class);
        assertTrue(activity.isFinishing());
        // The result code must already be set when the activity finishes in onCreate.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
