// Stand-in for the uni-app runtime's native module base class (the runtime is not served here).
package io.dcloud.feature.uniapp.common;

import android.content.Context;
import android.content.Intent;

public class UniModule {
    /** The page's host, set by the runtime when it loads the module. */
    public Instance mWXSDKInstance;

    /** The runtime hands the page activity's results to its modules. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public static class Instance {
        private final Context context;

        public Instance(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }
    }
}
