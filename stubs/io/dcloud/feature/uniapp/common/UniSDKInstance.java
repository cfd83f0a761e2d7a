// 替身：代替 uni-app SDK
package io.dcloud.feature.uniapp.common;

import android.content.Context;
import android.net.Uri;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public Uri rewriteUri(Uri uri, String type) {
        // This stub returns the URI unchanged and ignores type, whereas the uni-app SDK passes it
        // through its URI adapter, which may rewrite it.
        return uri;
    }
}
