package com.ixdato;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * A WebView whose page calls the methods of the objects added by addJavascriptObject.
 * <p>
 * The page calls {@code window._dwebview.call(method, arg, callback)}: method is the
 * {@link JavascriptInterface} method's name, with "namespace." in front when the object was added
 * under a namespace; arg is its one argument; callback names a function on window. The method
 * gets a {@link CompletionHandler} that calls {@code window[callback](value, done)} in the page;
 * once done is true the page may forget the callback.
 */
public class DWebView extends WebView {
    private static final String TAG = "DWebView";
    public static final String BRIDGE_NAME = "_dwebview";

    private final Map<String, Object> javascriptObjects = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DWebView(Context context) {
        super(context);
        init();
    }

    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        addJavascriptInterface(new Bridge(), BRIDGE_NAME);
    }

    /**
     * @param namespace null or empty when the page calls the methods by their bare names
     */
    public void addJavascriptObject(Object object, String namespace) {
        javascriptObjects.put(namespace == null ? "" : namespace, object);
    }

    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    private void callPage(final String callback, Object value, boolean done) {
        final String script = "window[" + JSONObject.quote(callback) + "]("
                + (value == null ? "null" : JSONObject.quote(String.valueOf(value))) + "," + done + ")";
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(script, null);
            }
        });
    }

    public class Bridge {
        @JavascriptInterface
        public void call(final String method, final String arg, final String callback) {
            int dot = method.lastIndexOf('.');
            final Object target = javascriptObjects.get(dot < 0 ? "" : method.substring(0, dot));
            String name = method.substring(dot + 1);
            final Method found = findMethod(target, name);
            if (found == null) {
                Log.e(TAG, "no javascript method " + method);
                return;
            }
            final CompletionHandler<Object> handler = new CompletionHandler<Object>() {
                @Override
                public void complete(Object retValue) {
                    complete(retValue, true);
                }

                @Override
                public void complete(Object retValue, boolean completeProgressData) {
                    callPage(callback, retValue, completeProgressData);
                }

                @Override
                public void complete() {
                    complete(null, true);
                }

                @Override
                public void setProgressData(Object value) {
                    complete(value, false);
                }
            };
            // the page's calls arrive on the bridge thread; the objects work with views
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        found.invoke(target, arg, handler);
                    } catch (Exception e) {
                        Log.e(TAG, "javascript method " + method + " failed", e);
                    }
                }
            });
        }

        private Method findMethod(Object target, String name) {
            if (target == null) {
                return null;
            }
            for (Method method : target.getClass().getMethods()) {
                if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class)
                        && method.getParameterTypes().length == 2
                        && method.getParameterTypes()[1] == CompletionHandler.class) {
                    return method;
                }
            }
            return null;
        }
    }
}
