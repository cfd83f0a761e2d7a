// uni-app SDK 的替身（stand-in），仅供本插件编译与测试
package io.dcloud.feature.uniapp.common;

import android.content.Context;
import android.net.Uri;

/**
 * 运行实例：持有 Android Context
 */
public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * 这里没有应用包可映射，原样返回
     */
    public Uri rewriteUri(Uri uri, String type) {
        return uri;
    }
}
