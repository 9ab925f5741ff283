/*
 * Builds a Volley request whose body is multipart/form-data. Text fields from getParams come
 * first, then file parts from getByteData, which a subclass overrides, and a closing boundary ends
 * the body. The listener receives the raw NetworkResponse, so callers read the status and bytes
 * themselves.
 */
package com.example.mimuni;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

// Petición Volley con cuerpo multipart/form-data: un campo por cada getParams() y un archivo por cada getByteData()
public class VolleyMultipartRequest extends Request<NetworkResponse> {

    /**
     * The boundary is fixed per instance, so the content type header and the body built later use
     * the same value.
     */
    private final String limite = "volley" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> listener;

    public VolleyMultipartRequest(int method, String url,
                                  Response.Listener<NetworkResponse> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    /**
     * By default there are no files; getBody treats null as no file parts.
     */
    protected Map<String, DataPart> getByteData() {
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + limite;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream cuerpo = new ByteArrayOutputStream();
        // Volley's Request.getParams returns null unless overridden, and then only the closing
        // boundary is written.
        Map<String, String> params = getParams();
        if (params != null) {
            for (Map.Entry<String, String> campo : params.entrySet()) {
                // Example: with boundary volley123 and field patente=ABC123 this writes
                // --volley123, CRLF, Content-Disposition: form-data; name="patente", a blank line,
                // then ABC123 and CRLF.
                escribir(cuerpo, "--" + limite + "\r\nContent-Disposition: form-data; name=\""
                        + campo.getKey() + "\"\r\n\r\n" + campo.getValue() + "\r\n");
            }
        }
        Map<String, DataPart> archivos = getByteData();
        if (archivos != null) {
            for (Map.Entry<String, DataPart> archivo : archivos.entrySet()) {
                DataPart parte = archivo.getValue();
                escribir(cuerpo, "--" + limite + "\r\nContent-Disposition: form-data; name=\""
                        + archivo.getKey() + "\"; filename=\"" + parte.fileName + "\"\r\nContent-Type: "
                        + parte.type + "\r\n\r\n");
                // File bytes are copied as they are, under the content type given in the DataPart;
                // the CRLF after them ends the part before the next boundary.
                cuerpo.write(parte.content, 0, parte.content.length);
                escribir(cuerpo, "\r\n");
            }
        }
        // The final boundary ends in "--"; with no fields and no files the body is this line
        // alone.
        escribir(cuerpo, "--" + limite + "--\r\n");
        return cuerpo.toByteArray();
    }

    private static void escribir(ByteArrayOutputStream salida, String texto) {
        // All headers and field values are encoded as UTF-8.
        byte[] bytes = texto.getBytes(StandardCharsets.UTF_8);
        salida.write(bytes, 0, bytes.length);
    }

    /**
     * Cache headers are parsed from the reply for Volley's cache, and the response itself is
     * passed on unchanged.
     */
    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        listener.onResponse(response);
    }

    public static class DataPart {
        /**
         * The outer class reads these private fields directly, which nesting allows.
         */
        private final String fileName;
        private final byte[] content;
        private final String type;

        public DataPart(String fileName, byte[] content, String type) {
            this.fileName = fileName;
            this.content = content;
            this.type = type;
        }
    }
}
