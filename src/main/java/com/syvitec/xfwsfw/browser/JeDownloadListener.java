/*
 * Handles WebView download requests by asking the user to confirm, fetching the file with
 * OkHttpUtils into the app file directory, and then opening it. The confirm dialog's OK button
 * shows a progress dialog and starts downloadFile. Transfer callbacks never touch the UI
 * themselves; each one posts a message to InternalHandler. InternalHandler closes or updates the
 * progress dialog, then shows a toast or opens the file. mDialog is the shared UI state:
 * showProgressDialog creates it, and a dismiss or closeProgressDialog clears it.
 */
package com.syvitec.xfwsfw.browser;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syvitec.xfwsfw.R;
import com.syvitec.xfwsfw.utils.AppDirectory;
import com.syvitec.xfwsfw.utils.okhttp.ITransferListener;
import com.syvitec.xfwsfw.utils.okhttp.OkHttpUtils;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.util.UUID;

import okhttp3.Response;

public class JeDownloadListener implements DownloadListener {
    private static final String TAG = "JeDownloadListener";
    private Context mContext;
    private String mDownloadId;
    private InternalHandler mHandler;

    /**
     * Message codes carried in Message.what from the transfer callbacks to InternalHandler; only
     * failure, success and progress have a case there, and any other code falls to the default
     * branch and does nothing.
     */
    private static final int MESSAGE_DOWNLOAD_BEGIN = 0;
    private static final int MESSAGE_DOWNLOAD_FAILED = 1;
    private static final int MESSAGE_DOWNLOAD_SUCCESSFULLY = 2;
    private static final int MESSAGE_UPDATE_PROGRESS = 3;

    /**
     * Progress dialog for the current download, or null when none is showing; showProgressDialog
     * builds one only while this is null, so a second confirmed download reuses the open dialog.
     */
    private ProgressDialog mDialog;

    public JeDownloadListener(Context context) {
        mContext = context;
        mHandler = new InternalHandler();
        mDownloadId = UUID.randomUUID().toString();
    }

    @Override
    public void onDownloadStart(final String url, String userAgent, String contentDisposition, final String mimeType, long contentLength) {
        Log.d(TAG, "onDownloadStart url: " + url + "   userAgent: " + userAgent + "     contentDisposition: " + contentDisposition
                + "    mimeType:" + mimeType + "   contentLength: " + contentLength);
        // This name from URLUtil is used for the file during transfer; after success it may be
        // replaced by one parsed from the response's Content-Disposition.
        final String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);

        // Only OK has a listener; the cancel listener is null, so declining starts nothing.
        JMDialogs.showCommonDialog(mContext,
                mContext.getString(R.string.tip),
                mContext.getString(R.string.confirm_download_file),
                mContext.getString(R.string.ok),
                mContext.getString(R.string.cancel),
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        showProgressDialog();
                        downloadFile(url, fileName, mimeType);
                    }
                }, null);
    }

    /**
     * Derives a file name from a Content-Disposition value, or from the URL path when that value
     * is null or empty, and keeps unknownFile.bin if parsing throws. Example: attachment;
     * filename="report%20v1.pdf" splits into a part " filename=..." where filename= sits at index
     * 1. substring(10) takes the quoted, percent-encoded name, decoding turns %20 into a space,
     * and stripping the quotes gives report v1.pdf.
     */
    private String guessFileName(String url, String contentDisposition) {
        String fileName = "unknownFile.bin";
        if (contentDisposition == null || contentDisposition.length() < 1) {
            try {
                URL aURL = new URL(url);
                fileName = aURL.getFile();
                int start = fileName.lastIndexOf("/");
                int end = fileName.indexOf("?", start);
                if (end == -1) {
                    end = fileName.indexOf("&", start);
                }
                if (end != -1) {
                    fileName = fileName.substring(start + 1, end);
                } else {
                    fileName = fileName.substring(start + 1);
                }
            } catch (Exception e) {
                Log.e(TAG, "CAN NOT PARSE URL, USE DEFAULT FILE NAME:" + url);
            }
        } else {
            try {
                String[] contentDispositionAttributes = contentDisposition.split(";");

                for (String attribute : contentDispositionAttributes) {
                    // Only the attribute name is matched without case; the file name keeps its own.
                    int index = attribute.toLowerCase().indexOf("filename=");
                    if (index >= 0) {
                        fileName = URLDecoder.decode(attribute.substring(index + 9), "UTF-8");
                        break;
                    }
                }
                fileName = fileName.replaceAll("\"", "");
            } catch (Exception e) {
                Log.e(TAG, "CAN NOT DECODE FILE NAME, USE DEFAULT FILE NAME:" + contentDisposition);
            }
        }

        // Only the last path segment survives, so the result has no / or \ and is never . or ..,
        // and new File(dir, name) names a direct child of dir.
        return lastPathSegment(fileName, "unknownFile.bin");
    }

    /**
     * Returns the trimmed text after the last / or \, or fallback when name is null or that text
     * is empty, . or ..; ../../x.apk gives x.apk and docs/ gives the fallback.
     */
    private static String lastPathSegment(String name, String fallback) {
        if (name == null) {
            return fallback;
        }
        int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String segment = name.substring(sep + 1).trim();
        if (segment.isEmpty() || ".".equals(segment) || "..".equals(segment)) {
            return fallback;
        }
        return segment;
    }

    /**
     * Downloads url to dir/fileName; every callback below only posts a message, so progress and
     * results reach the UI through the main-looper handler.
     */
    private void downloadFile(final String url, final String fileName, final String mimeType) {
        final File dir = AppDirectory.getFileDirectory();
        final File downloadFile = new File(dir, fileName);

        OkHttpUtils.downloadFile(url, downloadFile.getAbsolutePath(), new ITransferListener() {
            @Override
            public void onStart() {
                mHandler.obtainMessage(MESSAGE_DOWNLOAD_BEGIN).sendToTarget();
            }

            @Override
            public void onProgress(int progress) {
                // The progress int is boxed into msg.obj and unboxed by the handler's Integer
                // cast.
                mHandler.obtainMessage(MESSAGE_UPDATE_PROGRESS, progress).sendToTarget();
            }

            @Override
            public void onSuccess(Response response, final File retFile) {
                // When the response names the file, the finished file is renamed to that name; if
                // the rename fails or throws, the original File is reported.
                String disposition = response.header("Content-Disposition");
                File resultFile = retFile;
                if (!TextUtils.isEmpty(disposition)) {
                    try {
                        String realName = guessFileName(url, disposition);
                        File newFile = new File(dir, realName);
                        boolean rename = downloadFile.renameTo(newFile);
                        if (rename) {
                            resultFile = newFile;
                        }
                    } catch (Exception e) {
                    }
                }

                mHandler.obtainMessage(MESSAGE_DOWNLOAD_SUCCESSFULLY, resultFile).sendToTarget();
            }

            @Override
            public void onFailed(Exception e) {
                mHandler.obtainMessage(MESSAGE_DOWNLOAD_FAILED).sendToTarget();
            }
        });
    }

    private void onDownloadFailed() {
        closeProgressDialog();
        GzbToastUtils.show(mContext, mContext.getResources().getString(R.string.cannot_open_link), Toast.LENGTH_LONG);
    }

    /**
     * Any exception while FileManageUtils opens the file becomes a toast instead of propagating.
     */
    private void onDownloadSuccessful(File file) {
        closeProgressDialog();

        try {
            FileManageUtils.openFileByType(mContext, file);
        } catch (Exception e) {
            GzbToastUtils.show(mContext, mContext.getResources().getString(R.string.cannot_find_open), Toast.LENGTH_LONG);
        }
    }

    private void onUpdateProgress(int progress) {
        if (mDialog != null) {
            // Progress 42 fills the string's format argument as 42%; nothing happens once the
            // dialog is gone.
            String progressMsg = mContext.getResources().getString(R.string.downloading_file, progress + "%");
            mDialog.setMessage(progressMsg);
        }
    }

    private void showProgressDialog() {
        if (mDialog == null) {
            String message = String.format(mContext.getResources().getString(R.string.downloading_file), "0%");
            mDialog = new ProgressDialog(mContext);
            mDialog.setTitle(mContext.getResources().getString(R.string.tip));
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialog.setMessage(message);
            mDialog.setIndeterminate(false);
            // Back and outside touches can't close it, so it stays until a success or failure
            // message closes it.
            mDialog.setCancelable(false);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Clearing the field on every dismissal lets the next download create a fresh
                    // dialog.
                    mDialog = null;
                }
            });

            mDialog.show();
        }
    }

    /**
     * dismiss can throw IllegalArgumentException when the dialog's window is already detached;
     * that is printed and ignored.
     */
    private void closeProgressDialog() {
        try {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
                mDialog = null;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private class InternalHandler extends Handler {
        public InternalHandler() {
            // Bound to the main looper so dialog and toast work runs on the UI thread, whichever
            // thread the transfer callbacks use.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_DOWNLOAD_FAILED:
                    onDownloadFailed();
                    break;
                case MESSAGE_DOWNLOAD_SUCCESSFULLY:
                    onDownloadSuccessful((File) msg.obj);
                    break;
                case MESSAGE_UPDATE_PROGRESS:
                    onUpdateProgress((Integer) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }
}
