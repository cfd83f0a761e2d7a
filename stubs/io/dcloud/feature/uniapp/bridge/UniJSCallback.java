// 替身：代替 uni-app SDK
package io.dcloud.feature.uniapp.bridge;

/**
 * This stub has only invoke. The SDK interface also has invokeAndKeepAlive.
 */
public interface UniJSCallback {
    void invoke(Object data);
}
