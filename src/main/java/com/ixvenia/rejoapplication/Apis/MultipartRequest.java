/*
 * Builds a multipart/form-data POST body in memory: getBody writes one text part per usable entry
 * of getParams(), then the file part, then the closing delimiter. Every delimiter uses the same
 * boundary that getBodyContentType puts in the header. parseNetworkResponse decodes the reply
 * bytes with the charset from the response headers. deliverResponse passes the result to the
 * listener unless cancel has cleared it first; both read or clear the listener under mLock, so a
 * cancel is seen by the delivery.
 */
package com.ixvenia.rejoapplication.Apis;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

/**
 * POSTs one file as multipart/form-data, together with the text fields of getParams(), and
 * delivers the reply body as a String.
 */
public class MultipartRequest extends Request<String> {

    // kind of the uploaded file
    private static final int KIND_FILE = 0;
    private static final int KIND_MODEL = 1;

    private static final String FILE_FIELD = "file";
    private static final String LINE_END = "\r\n";

    private final Object mLock = new Object();
    private Response.Listener<String> mListener;
    private final File mFile;
    private final int mKind;
    /**
     * Made once per request, so the header and every delimiter in the body agree; the random part
     * makes it unlikely to occur inside the file bytes.
     */
    private final String mBoundary = "----RejoBoundary" + UUID.randomUUID().toString().replace("-", "");

    public MultipartRequest(String url, Response.ErrorListener errorListener, Response.Listener<String> listener, File file) {
        this(url, errorListener, listener, file, KIND_FILE);
    }

    /**
     * kind 1 sends the file as application/octet-stream (a model database); kind 0
     * takes the content type from the file name.
     */
    public MultipartRequest(String url, Response.ErrorListener errorListener, Response.Listener<String> listener, File file, int kind) {
        super(Method.POST, url, errorListener);
        this.mListener = listener;
        this.mFile = file;
        this.mKind = kind;
        // uploads take longer than the default 2.5 s and must not be sent twice
        setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    @Override
    public void cancel() {
        super.cancel();
        synchronized (mLock) {
            mListener = null;
        }
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + mBoundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // Parts with a null key or value are skipped rather than written as the text
                    // "null".
                    if (entry.getKey() == null || entry.getValue() == null) {
                        continue;
                    }
                    // Each part opens with "--" plus the boundary, and the blank line after its
                    // Content-Type header ends the part headers.
                    write(out, "--" + mBoundary + LINE_END);
                    write(out, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END);
                    write(out, "Content-Type: text/plain; charset=UTF-8" + LINE_END + LINE_END);
                    write(out, entry.getValue() + LINE_END);
                }
            }
            // With a null file the body holds only the text parts and the closing delimiter.
            if (mFile != null) {
                write(out, "--" + mBoundary + LINE_END);
                write(out, "Content-Disposition: form-data; name=\"" + FILE_FIELD + "\"; filename=\"" + mFile.getName() + "\"" + LINE_END);
                write(out, "Content-Type: " + fileContentType() + LINE_END + LINE_END);
                // The whole file is copied into the in-memory body, so memory use grows with the
                // file size.
                InputStream in = new FileInputStream(mFile);
                try {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    in.close();
                }
                // This CRLF separates the file bytes from the next delimiter and is not part of
                // the file content.
                write(out, LINE_END);
            }
            // The closing delimiter has "--" after the boundary, which ends the multipart body.
            write(out, "--" + mBoundary + "--" + LINE_END);
        } catch (IOException e) {
            // reported to the error listener by Volley
            throw new AuthFailureError("Cannot read upload file: " + e.getMessage());
        }
        return out.toByteArray();
    }

    private String fileContentType() {
        if (mKind == KIND_MODEL) {
            return "application/octet-stream";
        }
        // Guessed from the extension, for example "a.png" gives image/png; an unknown extension
        // falls back to octet-stream.
        String type = URLConnection.guessContentTypeFromName(mFile.getName());
        return type == null ? "application/octet-stream" : type;
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String body;
        try {
            body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // An unsupported charset name in the headers falls back to UTF-8.
            body = new String(response.data, StandardCharsets.UTF_8);
        }
        return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        Response.Listener<String> listener;
        synchronized (mLock) {
            listener = mListener;
        }
        // Null after cancel, so a cancelled request delivers nothing.
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
