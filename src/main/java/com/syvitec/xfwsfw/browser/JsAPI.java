/*
 * Exposes a JavaScript bridge object to a WebView: rpc parses a JSON-RPC 2.0 style request,
 * dispatches on its method string and answers through the page's CompletionHandler with a
 * {"jsonrpc","id","result" or "error"} envelope. The host that owns the WebView is held only
 * through a weak reference. It supplies the Context and starts activities for results, and it must
 * forward those results to proxyActivityResult. Video recording is split across two calls:
 * recordVideo stores the pending handler and id, and proxyActivityResult later answers it. Form
 * uploads report on OkHttp callback threads, so dialog work is posted to the main thread through
 * mHandler, and the single progress dialog is state shared by showProgressDialog, onUpdateProgress
 * and closeProgressDialog.
 */
package com.syvitec.xfwsfw.browser;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.ixdato.CompletionHandler;
import com.syvitec.xfwsfw.AppWebViewActivity;
import com.syvitec.xfwsfw.R;
import com.syvitec.xfwsfw.utils.AppDirectory;
import com.syvitec.xfwsfw.utils.okhttp.ITransferListener;
import com.syvitec.xfwsfw.utils.okhttp.OkHttpUtils;
import com.syvitec.xfwsfw.video.RecordVideoActivity;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 描 述 :webView和native原生交互bridge接口 <br>
 */
public class JsAPI {
    private static final String TAG = "JsAPI";
    /**
     * Weak so the bridge does not keep the host alive; get() can return null between calls, which
     * is why each use checks it again.
     */
    private WeakReference<IJsApiHandler> apiHandler;
    private ProgressDialog mDialog;
    /**
     * Request code sent with the recording intent; proxyActivityResult ignores results that carry
     * any other code.
     */
    private static final int VIDEO_WITH_DATA = 777;
    /**
     * Set by recordVideo and read by proxyActivityResult together with recordActionId; only one
     * recording is tracked, so a second video.record call before the first returns replaces the
     * stored handler and id.
     */
    private CompletionHandler<String> uploadVideoCallBack;
    private String recordActionId = null;
    /**
     * Bound to the main looper so work posted from upload callback threads touches the dialog on
     * the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    public JsAPI(IJsApiHandler apiHandler) {
        this.apiHandler = new WeakReference<>(apiHandler);
    }


    /**
     * Accepts an org.json JSONObject, which is turned back into text, or a raw JSON string; for
     * any other type s stays null. When parsing gives null an empty map is returned, so callers
     * can call get without a null check. Values are typed as strings, which is why rpc parses its
     * "params" entry a second time.
     */
    public static Map<String, String> parseArgs(Object args) {
        String s =  null;
        if (args instanceof JSONObject) {
            s = args.toString();
        } else if (args instanceof String) {
            s = (String) args;
        }
        Map<String, String> argsMap = JSON.parseObject(s, new TypeReference<Map<String, String>>() {
        });
        if (argsMap == null) {
            argsMap = new HashMap<>();
        }

        return argsMap;
    }

    /**
     * A missing key hands null to Float.valueOf and non-numeric text fails to parse; both throw,
     * are caught and give defaultValue, so "12.6" yields 12.6 but "abc" yields the default.
     */
    private float getFloatParam(Map<String, String> args, String key, float defaultValue) {
        try {
            return Float.valueOf(args.get(key));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Only a missing or null value falls back to the default; an empty string is returned as it
     * is.
     */
    private String getStringParam(Map<String, String> args, String key, String defaultValue) {
        try {
            String value = args.get(key);
            return value == null ? defaultValue : value;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private void completeWithError(CompletionHandler<String> handler, String id, int code, String message) {
        // Ordered object, so the text keeps the insertion order jsonrpc, id, error, e.g.
        // {"jsonrpc":"2.0","id":"7","error":{...}}; the inner error map is a HashMap whose key
        // order is not fixed, and the code is sent as a string.
        com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject(true);
        jsonObject.put("jsonrpc", "2.0");
        jsonObject.put("id", id);
        Map<String, String> apiError = new HashMap<>();
        apiError.put("code", String.valueOf(code));
        apiError.put("message", message);
        jsonObject.put("error", apiError);
        handler.complete(jsonObject.toJSONString());
    }

    /**
     * Same envelope as completeWithError, with "result" holding apiResult in place of "error".
     */
    private void completeWithSuccess(CompletionHandler<String> handler, String id, Map<String, Object> apiResult) {
        com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject(true);
        jsonObject.put("jsonrpc", "2.0");
        jsonObject.put("id", id);
        jsonObject.put("result", apiResult);
        handler.complete(jsonObject.toJSONString());
    }


    /**
     * Entry point called from the page. Each branch decides for itself whether and when to
     * complete handler; a method that matches no branch gets no reply.
     */
    @JavascriptInterface
    public void rpc(Object args, final CompletionHandler<String> handler) {
        Map<String, String> params = parseArgs(args);
        String id = params.get("id");

        String method = params.get("method");
        Map<String, String> methodParams = JSON.parseObject(params.get("params"), new TypeReference<Map<String, String>>() {
        });
        if (methodParams == null) {
            methodParams = new HashMap<>();
        }
        // Without a host there is no Context to act with, so the request is dropped after logging.
        if (apiHandler.get() == null) {
            Log.e(TAG, "rpc returned. apiHandler is null");
            return;
        }
        final Context context = apiHandler.get().getContext();
        com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject(true);
        jsonObject.put("jsonrpc", "2.0");
        // 通知类型消息id为null
        if (id != null) {
            jsonObject.put("id", id);
        }

        // An empty or missing method is answered with error code 402 and a fixed message.
        if (TextUtils.isEmpty(method)) {
            Map<String, String > apiError = new HashMap<>();
            apiError.put("code", "402");
            apiError.put("message", "参数错误");
            jsonObject.put("error", apiError);
            handler.complete(jsonObject.toJSONString());
        } else if ("window.open".equals(method)) {
           // An empty url and any failure to open are only logged.
           String url = methodParams.get("url");
           if (TextUtils.isEmpty(url)) {
               Log.e(TAG, "window.open FAILED, url is empty");
           } else {
               try {
                   AppWebViewActivity.openBrowser(context, url);
               } catch (Exception e) {
                   Log.e(TAG, "openBrowser failed", e);
               }
           }
            Log.i(TAG, "window.open...");
        } else if ("window.close".equals(method)) {
            // The reply is sent before finish so the page receives it while the activity still
            // exists.
            jsonObject.put("result", "true");
            handler.complete(jsonObject.toJSONString());
            if (apiHandler.get() != null) {
                if (apiHandler.get().getContext() instanceof Activity) {
                    ((Activity)apiHandler.get().getContext()).finish();
                }
            }
        } else if ("video.record".equals(method)) {
            // Lengths are rounded to whole numbers before launch: "12.6" gives 13 and "2.4" gives
            // 2; missing or unparsable values default to 30 and 3.
            float maxLength = getFloatParam(methodParams, "maxLength", 30);
            float minLength = getFloatParam(methodParams, "minLength", 3);
            String tipsContent = getStringParam(methodParams, "tipsContent", "");
            recordVideo(handler, id, Math.round(maxLength), Math.round(minLength), tipsContent);
        } else if ("file.formUpload".equals(method)) {
            final String url = getStringParam(methodParams, "url", "");
            final String filePath = getStringParam(methodParams, "filePath", "");
            final String name = getStringParam(methodParams, "name", "data");
            // Three checks must all pass: a non-empty url, an existing file and a path inside the
            // app directory; failing any of them answers 400 "parameter error" and starts no
            // transfer.
            if (TextUtils.isEmpty(url) || !new File(filePath).exists() || !isInAppDirectory(filePath)) {
                Log.d(TAG,"uploadFile failed because of params.url:" + url + ", filePath:" + filePath);
                completeWithError(handler, id, 400, "parameter error");
                return;
            }
            // the transfer reports on its own threads; the dialog lives on the main thread
            final Runnable closeDialog = new Runnable() {
                @Override
                public void run() {
                    closeProgressDialog();
                }
            };
            Call call = OkHttpUtils.uploadFileWithFormData(url, filePath, name, new ITransferListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(Response response, File file) {
                    mHandler.post(closeDialog);
                    try {
                        // The response body must be a JSON object and becomes the "result"
                        // unchanged; an unreadable or non-object body falls to the catch and
                        // answers 400 "upload failed".
                        com.alibaba.fastjson.JSONObject jsonResponse =  JSON.parseObject(response.body().string());
                        completeWithSuccess(handler, id, jsonResponse);
                    } catch (Exception e) {
                        completeWithError(handler, id, 400, "upload failed");
                    }
                }

                @Override
                public void onFailed(Exception e) {
                    mHandler.post(closeDialog);
                    completeWithError(handler, id, 400, "upload failed");
                }

                @Override
                public void onProgress(final int percent) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onUpdateProgress(percent);
                        }
                    });
                }
            });
            // Opens the spinner that the listener callbacks above update and close.
            showProgressDialog(call);
        } else if ("agreement.showServiceAgreement".equals(method)) {
            // Both agreement pages are bundled assets opened in a new browser view, with no reply
            // to the page.
            AppWebViewActivity.openBrowser(context, "file:///android_asset/tos.html");
        } else if ("agreement.showPrivacyAgreement".equals(method)) {
            AppWebViewActivity.openBrowser(context, "file:///android_asset/privacy.html");
        }
    }

    /**
     * Only the app's own files, such as a recorded video, may be uploaded.
     */
    private static boolean isInAppDirectory(String filePath) {
        // Canonical paths resolve ".." and symbolic links before the comparison. The trailing
        // separator stops a sibling folder from matching: with root "/data/app/",
        // "/data/app/v.mp4" passes but "/data/appx/v.mp4" does not. Any IOException counts as
        // outside.
        try {
            String root = new File(AppDirectory.getExternalDirectory()).getCanonicalPath() + File.separator;
            return new File(filePath).getCanonicalPath().startsWith(root);
        } catch (IOException e) {
            return false;
        }
    }

    private void recordVideo(CompletionHandler<String> handler, String id, int maxLength, int minLength, String tipsContent) {
        // Without a host nothing is launched or stored; otherwise both lengths go to the recorder
        // as whole numbers and it is limited to video.
        if (apiHandler.get() != null) {
            Intent intent = new Intent(apiHandler.get().getContext(), RecordVideoActivity.class);
            intent.putExtra(RecordVideoActivity.PARAM_MAX_DURATION, maxLength);
            intent.putExtra(RecordVideoActivity.PARAM_MIN_DURATION, minLength);
            intent.putExtra(RecordVideoActivity.PARAM_TIPS_CONTENT, tipsContent);
            intent.putExtra(RecordVideoActivity.PARAM_IS_ONLY_SUPPORT_VIDEO, true);
            apiHandler.get().proxyStartActivityForResult(intent, VIDEO_WITH_DATA);
            // Stored after launch; they stay set until a later recording replaces them.
            uploadVideoCallBack = handler;
            recordActionId = id;
        }
    }

    public void proxyActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code or without a data Intent are ignored.
        if (requestCode == VIDEO_WITH_DATA && data != null) {
            String path;
            if (resultCode == Activity.RESULT_OK) {
                path = data.getStringExtra(RecordVideoActivity.VIDEO_PATH);
                // An OK result without a path sends no reply.
                if (!TextUtils.isEmpty(path)) {
                    Map<String, Object> apiResult = new HashMap<>();
                    apiResult.put("filePath", path);
                    completeWithSuccess(uploadVideoCallBack, recordActionId, apiResult);
                }
            } else {
                // Any result other than OK is reported as code 403 with the recorder's reason as
                // the message, provided a callback and an id are stored.
                if (uploadVideoCallBack != null && !TextUtils.isEmpty(recordActionId)) {
                    String reason = data.getStringExtra(RecordVideoActivity.REASON);
                    completeWithError(uploadVideoCallBack, recordActionId, 403, reason);
                }
            }
        }
    }

    /**
     * 显示下载或者上传的进度条
     */
    private void showProgressDialog(final Call call) {
        // Only one dialog exists at a time; a second upload while one is showing reuses it.
        if (mDialog == null) {
            if (apiHandler.get() != null) {
                String msg = apiHandler.get().getContext().getResources().getString(R.string.uploading_file, "0%");
                mDialog = new ProgressDialog(apiHandler.get().getContext());
                mDialog.setTitle(apiHandler.get().getContext().getResources().getString(R.string.tip));
                mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mDialog.setMessage(msg);
                mDialog.setIndeterminate(false);
                // Neither the back key nor outside taps cancel it, so only closeProgressDialog
                // takes it away.
                mDialog.setCancelable(false);
                mDialog.setCanceledOnTouchOutside(false);
                // Clearing the field on dismiss lets the next upload build a fresh dialog.
                mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mDialog = null;
                    }
                });
                mDialog.show();
            }
        }
    }

    /**
     * 更新下载或上传进度
     */
    private void onUpdateProgress(int percent) {
        // Updates that arrive after the dialog is closed or the host is gone are dropped.
        if (mDialog != null && apiHandler.get() != null) {
            String msg = apiHandler.get().getContext().getResources().getString(R.string.downloading_file, percent + "%");
            mDialog.setMessage(msg);
        }
    }

    /**
     * 关闭下载或者上传的进度条
     */
    private void closeProgressDialog() {
        // Dismissing once the host window is gone can throw IllegalArgumentException; it is caught
        // so the posted runnable ends without crashing.
        try {
            if (mDialog != null) {
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                    mDialog = null;
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
