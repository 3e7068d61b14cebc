// Stand-in for the uni-app runtime's callback: it delivers a module's answer to the calling page.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
