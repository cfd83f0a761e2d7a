// uni-app SDK 的替身（stand-in），仅供本插件编译与测试
package io.dcloud.feature.uniapp.bridge;

/**
 * 把结果回传给页面脚本
 */
public interface UniJSCallback {
    void invoke(Object data);
}
