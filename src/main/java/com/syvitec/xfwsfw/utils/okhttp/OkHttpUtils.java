/*
 * Runs file downloads and multipart uploads on one shared OkHttp client, reporting start,
 * progress, success and failure to an ITransferListener. Both public methods build a request and a
 * ResponseHandler and pass them to enqueue, which checks the status, runs the handler and closes
 * the response in every case. Progress for both directions comes from the same copy loop: the
 * download copies the response body into the file, the upload copies the file into the request
 * while OkHttp writes it.
 */
package com.syvitec.xfwsfw.utils.okhttp;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Asynchronous file transfers. The listener is called on OkHttp's threads.
 */
public class OkHttpUtils {
    /**
     * One client for every call, so its connections and threads are shared.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static final int BUFFER_SIZE = 8192;

    /**
     * Fetches url into destPath; an HTTP error status is a failure.
     */
    public static Call downloadFile(String url, final String destPath, final ITransferListener listener) {
        return enqueue(new Request.Builder().url(url).build(), listener, new ResponseHandler() {
            @Override
            public File handle(Response response) throws IOException {
                ResponseBody body = response.body();
                File file = new File(destPath);
                BufferedSink sink = Okio.buffer(Okio.sink(file));
                try {
                    // contentLength is -1 when the server sends no length, and copy then reports
                    // no progress.
                    copy(body.source(), sink, body.contentLength(), listener);
                } finally {
                    // The file is closed before enqueue hands it to onSuccess.
                    sink.close();
                }
                return file;
            }
        });
    }

    /**
     * Posts the file as multipart form data under the field name; the listener's onSuccess gets
     * the open response.
     */
    public static Call uploadFileWithFormData(String url, String filePath, String name, final ITransferListener listener) {
        final File file = new File(filePath);
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(name, file.getName(), new ProgressFileBody(file, listener))
                .build();
        return enqueue(new Request.Builder().url(url).post(body).build(), listener, new ResponseHandler() {
            @Override
            public File handle(Response response) {
                // Nothing is read here; the response stays open only until onSuccess returns, so
                // the listener must read its body inside that call.
                return file;
            }
        });
    }

    private interface ResponseHandler {
        File handle(Response response) throws IOException;
    }

    private static Call enqueue(Request request, final ITransferListener listener, final ResponseHandler handler) {
        Call call = client.newCall(request);
        // onStart runs on the caller's thread, before the request is queued.
        listener.onStart();
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A status outside 200 to 299 becomes an IOException, so it reaches onFailed
                    // like a network error and the handler never runs.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " " + response.message());
                    }
                    File file = handler.handle(response);
                    listener.onSuccess(response, file);
                } catch (IOException e) {
                    listener.onFailed(e);
                } finally {
                    response.close();
                }
            }
        });
        return call;
    }

    /**
     * A file body that reports how much of it has been written.
     */
    private static class ProgressFileBody extends RequestBody {
        private final File file;
        private final ITransferListener listener;

        ProgressFileBody(File file, ITransferListener listener) {
            this.file = file;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return MediaType.get("application/octet-stream");
        }

        @Override
        public long contentLength() {
            return file.length();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            Source source = Okio.source(file);
            try {
                copy(source, sink, contentLength(), listener);
            } finally {
                source.close();
            }
        }
    }

    /**
     * Copies source into sink, reporting the percent done when the total is known.
     */
    private static void copy(Source source, BufferedSink sink, long total, ITransferListener listener) throws IOException {
        long done = 0;
        long read;
        // Each pass moves up to 8192 bytes into the sink's buffer and flushes them; read returns
        // -1 at the end of the source.
        while ((read = source.read(sink.buffer(), BUFFER_SIZE)) != -1) {
            sink.flush();
            done += read;
            // Example: 4096 of 10000 bytes done reports 40; a total of 0 or -1 reports nothing,
            // which also avoids dividing by zero.
            if (total > 0) {
                listener.onProgress((int) (done * 100 / total));
            }
        }
    }
}
