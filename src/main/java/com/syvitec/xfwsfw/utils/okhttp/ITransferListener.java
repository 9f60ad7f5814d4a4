/*
 * Callbacks for a file transfer's start, percent progress, success with its response and file, or
 * failure.
 */
package com.syvitec.xfwsfw.utils.okhttp;

import java.io.File;

import okhttp3.Response;

public interface ITransferListener {

    void onProgress(int percent);

    void onSuccess(Response response, File file);

    void onFailed(Exception e);

    void onStart();
}
