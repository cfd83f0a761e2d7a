/*
 * Runs under Robolectric in place of the uni-app host. It finds the entry named MetronomeModule in
 * package.json under _dp_nativeplugin.android.plugins, creates that class and gives it an SDK
 * instance on the test application. Then it runs each call in the JSON array from the calls system
 * property, and ends with onActivityDestroy so playback stops.
 */
package io.dcloud.uniplugin.metronome;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 示例：代替 uni-app 宿主加载插件，执行 -Dcalls 并打印结果
 */
@RunWith(RobolectricTestRunner.class)
public class MetronomeExample {
    @Test
    public void run() throws Exception {
        UniModule module = null;
        for (Object plugin : JSON.parseObject(new String(Files.readAllBytes(Paths.get("package.json"))))
                .getJSONObject("_dp_nativeplugin").getJSONObject("android").getJSONArray("plugins")) {
            if ("MetronomeModule".equals(((JSONObject) plugin).getString("name"))) {
                module = (UniModule) Class.forName(((JSONObject) plugin).getString("class")).newInstance();
            }
        }
        module.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
        for (Object call : JSON.parseArray(System.getProperty("calls"))) {
            JSONArray args = (JSONArray) call;
            String name = args.getString(0);
            // Printed with the method name, for example "isPlaying: {"playing":true}".
            UniJSCallback callback = data -> System.out.println(name + ": " + data);
            for (Method method : module.getClass().getMethods()) {
                if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                    // Options come first, then the callback, trimmed to the method's parameter
                    // count, so a call written as ["setBpm",{"bpm":90}] on a one-parameter method
                    // gets only the options, and a call with no options gets an empty object.
                    Object[] all = {args.size() > 1 ? args.getJSONObject(1) : new JSONObject(), callback};
                    Object ret = method.invoke(module, Arrays.copyOf(all, method.getParameterCount()));
                    // A method that returns a value instead of calling back is printed through the
                    // same callback.
                    if (ret != null) {
                        callback.invoke(ret);
                    }
                }
            }
        }
        module.onActivityDestroy();
    }
}
