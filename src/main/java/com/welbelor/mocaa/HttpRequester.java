/*
 * Runs each request on a shared pool of daemon threads. It writes the optional body, reads the
 * status and reply, decodes the reply when encoding was on, and posts the outcome to the main
 * thread through a Handler. The crypto flag is read when request is called, so a later change does
 * not affect a request already queued. The connection passed in must not have been sent yet, since
 * its output stream is written here.
 */
package com.welbelor.mocaa;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Sends one request on a background thread and answers on the main looper. The body goes out
 * encoded with PayloadCodec unless body crypto is turned off, and the reply of an encoded
 * request is decoded the same way.
 */
class HttpRequester {

    interface RequestCallback {
        /** httpStatus is 0 when no response arrived; e is then the transport error. */
        void onRequestResult(int httpStatus, String responseBody, Exception e);
    }

    /**
     * A cached pool starts a thread for each concurrent request and reuses idle ones. Daemon
     * threads do not keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "MocaaHttp");
            t.setDaemon(true);
            return t;
        }
    });

    private boolean ignoreBodyCrypto = false;

    public HttpRequester() {
    }

    void setIgnoreBodyCrypto(boolean ignore) {
        this.ignoreBodyCrypto = ignore;
    }

    /** Uses the given connection, so the caller can read its headers in the callback. */
    void request(final HttpURLConnection conn, final String body, final RequestCallback cb) {
        // Captured before the task runs, so the write and the decode of this request use the same
        // setting.
        final boolean encoded = !ignoreBodyCrypto;
        final Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                int status = 0;
                String reply = null;
                Exception error = null;
                try {
                    if (body != null) {
                        // The encoded text, not the raw body, is what becomes UTF-8 bytes. A null
                        // body sends nothing and goes straight to reading the response.
                        byte[] out = (encoded ? PayloadCodec.encode(body) : body).getBytes(StandardCharsets.UTF_8);
                        conn.setDoOutput(true);
                        OutputStream os = conn.getOutputStream();
                        os.write(out);
                        os.close();
                    }
                    status = conn.getResponseCode();
                    // For status 400 and above the error stream is read instead of the input
                    // stream. It may be null, which gives a null reply while the status is kept.
                    reply = read(status >= 400 ? conn.getErrorStream() : conn.getInputStream());
                    // Null and empty replies skip decoding.
                    if (encoded && reply != null && !reply.isEmpty()) {
                        try {
                            reply = PayloadCodec.decode(reply);
                        } catch (IllegalArgumentException notEncoded) {
                            // the server answered in plain text; keep it as it came
                        }
                    }
                } catch (IOException e) {
                    // Status stays 0 when the failure came before getResponseCode. If the failure
                    // came while reading, status keeps the code already read and the reply stays
                    // null.
                    error = e;
                }
                final int resultStatus = status;
                final String resultBody = reply;
                final Exception e = error;
                // The callback runs on the main looper, once per request, so it may touch views.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onRequestResult(resultStatus, resultBody, e);
                    }
                });
            }
        });
    }

    /**
     * Reads to the end of the stream in 4096-byte chunks and decodes the bytes as UTF-8. The
     * stream is closed even when reading fails.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
            }
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
