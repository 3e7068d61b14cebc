// Stand-in for the uni-app runtime's WeChat login/share callback activity. WeChat sign-in is not
// rebuilt here: the activity takes WeChat's intent and finishes.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
