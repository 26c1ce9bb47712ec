/*
 * Sends a multipart/form-data POST that carries an optional file and string form fields, and
 * returns the response body as text. upload adds the file part, then one text part per String
 * value and one per element of any ArrayList value. It wraps the body in ProgressRequestBody when
 * a task is given, then executes the request synchronously on the app's shared HTTP client. Any
 * failure is logged and turned into a null result.
 */
package com.norrelia.mytrails.util;

import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.account.UploadTask;
import com.norrelia.mytrails.compat.DocumentFileUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import androidx.documentfile.provider.DocumentFile;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpMultipartUpload {

    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");
    private static final MediaType TEXT_PLAIN = MediaType.parse("text/plain; charset=utf-8");

    /**
     * A null filename makes this a plain form field rather than a file part; the value is sent as
     * UTF-8 text.
     */
    private static void addPart(MultipartBody.Builder multipartBuilder, String name, String value) {
        multipartBuilder.addPart(MultipartBody.Part.createFormData(name, null, RequestBody.create(TEXT_PLAIN, value)));
    }

    public static String upload(URL url, DocumentFile file, String filenameField, Map<String, ?> data, UploadTask task) {
        Logger.debug("MyTrails", "HttpMultipartUpload: upload " + url);

        Request.Builder httpRequestBuilder = new Request.Builder();
        httpRequestBuilder.url(url);

        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        multipartBuilder.setType(MediaType.parse("multipart/form-data"));

        if (file != null) {
            // Non-ASCII characters in the filename become underscores; for example, "café.gpx" is
            // sent as "caf_.gpx".
            multipartBuilder.addFormDataPart(filenameField, file.getName().replaceAll("[^\\x00-\\x7F]", "_"), DocumentFileUtil.requestBody(OCTET_STREAM, file));
        }

        if (data != null) {
            for (Map.Entry<String, ?> entry : data.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // Null values are skipped, and values that are neither a String nor an ArrayList
                // are dropped silently.
                if (value == null) {
                    continue;
                }
                if (value instanceof String) {
                    addPart(multipartBuilder, key, (String) value);
                } else if (value instanceof ArrayList) {
                    for (String item : (ArrayList<String>) value) {
                        addPart(multipartBuilder, key, item);
                    }
                }
            }
        }

        RequestBody postFormData = multipartBuilder.build();
        httpRequestBuilder.post(task != null ? new ProgressRequestBody(postFormData, task) : postFormData);
        Response httpResponse = null;
        try {
            // execute() blocks the calling thread until the response arrives.
            httpResponse = MyTrailsApp.getBaseHttpClient().newCall(httpRequestBuilder.build()).execute();
            // The body is returned whatever the status code, so error responses come back as text
            // too; the code appears only in the log.
            String result = httpResponse.body().string();
            Logger.debug("MyTrails", "HttpMultipartUpload: getResponse status: " + httpResponse.code() + " - " + result);
            return result;
        } catch (Throwable e) {
            Logger.errorWithThrowable("MyTrails", "HttpMultipartUpload: upload", e);
            return null;
        } finally {
            // The response, once obtained, is closed whether reading the body succeeded or threw.
            AppUtil.closeQuietly(httpResponse);
        }
    }

}
