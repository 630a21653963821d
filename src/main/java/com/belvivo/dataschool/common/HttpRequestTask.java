/*
 * Sends a JSON string by POST on a background thread and hands the response text back through the
 * caller's Handler. The caller builds a Message and runs the task with the URL and the JSON as its
 * two parameters. requestMode chooses either a gzip-compressed request or a plain one, and both
 * decode a gzip response when the server marks it that way. When the request finishes, the
 * response string, or null after a network or read failure, goes into the Message's Bundle under
 * "response" and the Message is sent to the Handler. A plain request whose Message has what 38
 * also gets the server's Date header, as epoch milliseconds, in the same Bundle.
 */
package com.belvivo.dataschool.common;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.belvivo.dataschool.utils.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class HttpRequestTask extends AsyncTask<String, Void, String> {
    private static final String TAG = HttpRequestTask.class.getSimpleName();
    private Handler handler = null;
    private Message message = null;
    /**
     * Used only as the OkHttp connect timeout, so read and write timeouts stay at OkHttp's
     * defaults.
     */
    private long timeoutSeconds;
    private int requestMode;//0代表 gzip请求,1代表普通请求
    public static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    public HttpRequestTask(Handler handler, Message message, int requestMode, long timeoutSeconds) {
        this.handler = handler;
        this.message = message;
        this.requestMode = requestMode;
        this.timeoutSeconds = timeoutSeconds;
    }

    /**
     * Reads the whole body through a GZIPInputStream into one string; it returns null if
     * decompression or reading throws.
     */
    private String readGzipResponse(Response response) {
        Logger.logInfo(TAG, "decompressGzip()");
        InputStream inputStream = null;
        BufferedReader reader = null;
        try {
            inputStream = response.body().byteStream();
            inputStream = new GZIPInputStream(inputStream);
            reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder builder = new StringBuilder();
            String line;
            // readLine strips the line terminators, so a multi-line body comes back as a single
            // line with its lines run together.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            return builder.toString();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Builds a new client for each call, posts the JSON uncompressed and returns the body text, or
     * null on IOException.
     */
    private String doHttpPost(String url, String json) {
        Logger.logInfo(TAG, "doHttpPost, " + url + ", " + json);
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .build();
        RequestBody body = RequestBody.create(JSON_TYPE, json);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        String httpResponse = null;
        try {
            Response response = client.newCall(request).execute();
            // The header defaults to "" so that a response without Content-Encoding takes the
            // plain branch.
            if ("gzip".equals(response.header("Content-Encoding", ""))) {
                httpResponse = readGzipResponse(response);
            } else {
                httpResponse = response.body().string();
                // request 38 only reads the server time from the Date header
                if (message.what == 38) {
                    // For request 38 the body just read is discarded. If the Date header is
                    // missing or fails to parse, this placeholder with errorCode 0 is what the
                    // caller receives.
                    httpResponse = "{\"head\":{\"errorCode\":0}}";
                    String date = response.header("Date", "");
                    if (!TextUtils.isEmpty(date)) {
                        Logger.logWarn(TAG, "Date = " + response.header("Date", ""));
                        // The pattern matches the HTTP date format. Locale.US lets the English day
                        // and month names parse whatever the device locale is.
                        SimpleDateFormat formatLocal = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
                        try {
                            Date newDate = formatLocal.parse(date);
                            Bundle data = message.getData();
                            // The parsed time has to be in the same Message that onPostExecute
                            // later sends, so it is added to that Message's Bundle, creating the
                            // Bundle if needed.
                            if (data == null) {
                                data = new Bundle();
                                data.putLong("Date", newDate.getTime());
                                message.setData(data);
                            } else {
                                data.putLong("Date", newDate.getTime());
                            }
                            // The code is changed to 10000, which ServerResponse treats as
                            // success, only after the date has been stored.
                            httpResponse = "{\"head\":{\"errorCode\":10000,\"msg\":\"success\"}}";
                            // This format is used only for the log line and uses the device's
                            // default locale and time zone.
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Logger.logWarn(TAG, format.format(newDate));
                        } catch (ParseException ex) {
                            Logger.logErrorMessage(TAG, ex.toString());
                        }
                    }
                }
            }
            Logger.logInfo(TAG, "doHttpPost: responseString=" + httpResponse);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return httpResponse;
    }

    /**
     * Same flow as doHttpPost without the request-38 handling, except that the body is
     * gzip-compressed and the headers declare gzip for both directions.
     */
    private String doGzipPost(String url, String json) {
        Logger.logInfo(TAG, "doGzipPost, " + url + ", " + json);
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .build();
        RequestBody body = RequestBody.create(JSON_TYPE, compressGzip(json));
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .addHeader("Accept-Encoding", "gzip")
                .addHeader("Content-Encoding", "gzip")
                .addHeader("Accept", "text/plain")
                .build();
        String responseString = null;
        try {
            Response response = client.newCall(request).execute();
            if ("gzip".equals(response.header("Content-Encoding", ""))) {
                responseString = readGzipResponse(response);
            } else {
                responseString = response.body().string();
            }
            Logger.logWarn(TAG, "doGzipPost: responseString=" + responseString);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return responseString;
    }

    private byte[] compressGzip(String body) {
        try {
            ByteArrayOutputStream rstBao = new ByteArrayOutputStream();
            // The string is encoded with the platform default charset before compression.
            rstBao.write(body.getBytes(Charset.defaultCharset()));

            ByteArrayOutputStream zipBao = new ByteArrayOutputStream();
            GZIPOutputStream zos;
            zos = new GZIPOutputStream(zipBao);
            rstBao.writeTo(zos);
            // close() writes the gzip trailer into zipBao and releases the deflater; reading the
            // bytes before this would give a truncated stream.
            zos.close();
            return zipBao.toByteArray();
        } catch (IOException e) {
            Logger.logErrorMessage(TAG, e.toString());
            e.printStackTrace();
        }
        // Returns null when writing to the gzip stream throws.
        return null;
    }

    @Override
    protected String doInBackground(String... params) {
        // AsyncTask worker threads usually run at background priority; this raises the thread to
        // default priority for the request.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
        // Any requestMode other than 0 sends a plain request. params[0] must be the URL and
        // params[1] the JSON body.
        if (requestMode == 0) {
            return doGzipPost(params[0], params[1]);
        } else {
            return doHttpPost(params[0], params[1]);
        }
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);

        // Runs on the main thread. The "response" entry shares the Bundle with the "Date" entry
        // that doInBackground may have added for request 38.
        if (handler != null) {
            Bundle data = message.getData();
            if (data == null) {
                data = new Bundle();
                data.putString("response", response);
                message.setData(data);
            } else {
                data.putString("response", response);
            }
            handler.sendMessage(message);
        } else {
            // With no Handler the Message is never sent and only its what value is logged.
            Logger.logTrace(TAG, "mHandler == null, what = " + message.what);
        }
    }
}
