// 替身：代替 uni-app SDK
package io.dcloud.feature.uniapp.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface UniJSMethod {
    /**
     * No default is given here, so each use must set uiThread, unlike the uni-app SDK, which
     * defaults it to true.
     */
    boolean uiThread();
}
