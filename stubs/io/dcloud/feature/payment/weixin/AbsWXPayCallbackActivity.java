// Stand-in for the uni-app runtime's WeChat Pay callback activity. WeChat Pay is not rebuilt here:
// every result is unpaid (RESULT_CANCELED), and the activity finishes.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXPayCallbackActivity extends AbsWXCallbackActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setResult(Activity.RESULT_CANCELED);
        super.onCreate(savedInstanceState);
    }
}
