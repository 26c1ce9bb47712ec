package com.norrelia.mytrails.util;

import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.account.UploadTask;
import com.norrelia.mytrails.compat.DocumentFileUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds a multipart/form-data POST with an optional file part and text fields.
 */
public class HttpMultipartUpload {

    private static final j.u OCTET_STREAM = j.u.d("application/octet-stream");
    private static final j.u TEXT_PLAIN = j.u.d("text/plain; charset=utf-8");

    private static void addPart(j.v.a multipartBuilder, String name, String value) {
        multipartBuilder.c(j.v.b.c(name, null, j.a0.d(TEXT_PLAIN, value)));
    }

    /**
     * Returns the response body whatever the HTTP status (the status is only logged), or null on
     * any Throwable. Null values in data are skipped, and values that are neither a String nor an
     * ArrayList are ignored.
     */
    public static String upload(URL url, d.i.a.a file, String filenameField, HashMap<String, Object> data, UploadTask task) {
        Logger.debug("MyTrails", "HttpMultipartUpload: upload " + url);

        j.z.a httpRequestBuilder = new j.z.a();
        httpRequestBuilder.k(url);

        j.v.a multipartBuilder = new j.v.a();
        multipartBuilder.e(j.u.d("multipart/form-data"));

        if (file != null) {
            // Every character outside 0x00–0x7F becomes "_", so "Été.gpx" is sent as "_t_.gpx".
            multipartBuilder.b(filenameField, file.i().replaceAll("[^\\x00-\\x7F]", "_"), DocumentFileUtil.requestBody(OCTET_STREAM, file));
        }

        if (data != null) {
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (value == null) {
                    continue;
                }
                if (value instanceof String) {
                    addPart(multipartBuilder, key, (String) value);
                } else if (value instanceof ArrayList) {
                    // Each list element becomes its own part under the same key. The elements must
                    // be Strings.
                    for (String item : (ArrayList<String>) value) {
                        addPart(multipartBuilder, key, item);
                    }
                }
            }
        }

        j.a0 postFormData = multipartBuilder.d();
        // Upload progress is reported only when a task is given.
        httpRequestBuilder.h(task != null ? new ProgressRequestBody(postFormData, task) : postFormData);
        j.b0 httpResponse = null;
        try {
            httpResponse = MyTrailsApp.getBaseHttpClient().t(httpRequestBuilder.b()).b();
            String result = httpResponse.b().U();
            Logger.debug("MyTrails", "HttpMultipartUpload: getResponse status: " + httpResponse.o() + " - " + result);
            return result;
        } catch (Throwable e) {
            Logger.errorWithThrowable("MyTrails", "HttpMultipartUpload: upload", e);
            return null;
        } finally {
            // Runs on both the success and failure paths. httpResponse is still null if the call
            // failed before a response arrived.
            AppUtil.closeQuietly(httpResponse);
        }
    }

}
