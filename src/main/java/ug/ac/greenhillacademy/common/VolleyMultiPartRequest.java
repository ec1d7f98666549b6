/*
 * Collects string fields with addParam and, when Volley asks for the body, writes them as
 * multipart/form-data parts separated by a boundary built from the creation time. The reply bytes
 * are decoded with the charset named in the response headers and delivered to the listener as a
 * string.
 */
package ug.ac.greenhillacademy.common;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * A Volley request that sends its params (getParams) as multipart/form-data, one part each, and
 * hands the reply on as text.
 */
public class VolleyMultiPartRequest extends Request<String> {
    private final String boundary = "volley-" + System.currentTimeMillis();
    private final Response.Listener<String> listener;
    /**
     * A repeated key replaces the earlier value, and parts are written in HashMap order, not in
     * insertion order.
     */
    private final Map<String, String> params = new HashMap<String, String>();

    public VolleyMultiPartRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.listener = listener;
    }

    public void addParam(String key, String value) {
        params.put(key, value);
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // For one param a=b and boundary volley-123, the body is --volley-123, the
        // Content-Disposition line naming a, a blank line, b, then the closing --volley-123--,
        // with each line ending in CRLF.
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> param : getParams().entrySet()) {
            body.append("--").append(boundary).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"").append(param.getKey()).append("\"\r\n\r\n")
                    .append(param.getValue()).append("\r\n");
        }
        body.append("--").append(boundary).append("--\r\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] bytes = body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
        return out.toByteArray();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String text;
        try {
            text = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset if the named one is not supported.
            text = new String(response.data);
        }
        return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        // Volley calls this on its delivery thread, which is the main thread by default.
        listener.onResponse(response);
    }
}
