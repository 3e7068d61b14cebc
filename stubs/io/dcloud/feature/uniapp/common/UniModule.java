// Stand-in for the uni-app runtime's native module base class (the runtime is not served here).
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public class UniModule {
    /** The page's host, set by the runtime when it loads the module. */
    public Instance mWXSDKInstance;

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
