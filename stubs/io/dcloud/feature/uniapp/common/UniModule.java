// uni-app SDK 的替身（stand-in），仅供本插件编译与测试
package io.dcloud.feature.uniapp.common;

/**
 * 原生模块基类，宿主设置 mUniSDKInstance
 */
public class UniModule {
    public UniSDKInstance mUniSDKInstance;

    /**
     * 页面所在 Activity 销毁时由宿主调用
     */
    public void onActivityDestroy() {
    }
}
