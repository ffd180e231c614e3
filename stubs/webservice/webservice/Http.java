// A stand-in for the university's REST web service that the app se.hj.jumobile calls.
// This file: the request (path, query and form parameters) and reply types, and the handled error
// (status 401 or 420..450 with a plain-text body that the app shows).
package webservice;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Http {

    private Http() {
    }

    /** One request: method, path segments after the optional "test/" prefix, and parameters. */
    static final class Request {
        final String method;
        final List<String> segments;
        /** Query parameters first, then form parameters (a form value wins on the same key). */
        final Map<String, String> params = new LinkedHashMap<>();

        Request(String method, String path, String rawQuery, byte[] body, String contentType) {
            this.method = method.toUpperCase(Locale.ROOT);
            String p = path.startsWith("/") ? path.substring(1) : path;
            List<String> segs = new ArrayList<>(Arrays.asList(p.split("/", -1)));
            if (!segs.isEmpty() && segs.get(0).equals("test")) {
                segs.remove(0); // the test-mode base URL is the same service
            }
            this.segments = segs;
            parse(rawQuery, StandardCharsets.UTF_8);
            if (body != null && body.length > 0
                    && (contentType == null || contentType.toLowerCase(Locale.ROOT).contains("x-www-form-urlencoded"))) {
                parse(new String(body, StandardCharsets.ISO_8859_1), charsetOf(contentType));
            }
        }

        static Request from(HttpExchange ex) throws IOException {
            byte[] body = ex.getRequestBody().readAllBytes();
            return new Request(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(),
                    body, ex.getRequestHeaders().getFirst("Content-Type"));
        }

        private void parse(String encoded, Charset charset) {
            if (encoded == null || encoded.isEmpty()) {
                return;
            }
            for (String pair : encoded.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(decode(k, charset), decode(v, charset));
            }
        }

        private static String decode(String s, Charset charset) {
            try {
                return URLDecoder.decode(s, charset);
            } catch (IllegalArgumentException e) {
                return s;
            }
        }

        private static Charset charsetOf(String contentType) {
            if (contentType != null) {
                for (String part : contentType.split(";")) {
                    String t = part.trim();
                    if (t.toLowerCase(Locale.ROOT).startsWith("charset=")) {
                        try {
                            return Charset.forName(t.substring(8).replace("\"", "").trim());
                        } catch (RuntimeException e) {
                            break;
                        }
                    }
                }
            }
            return StandardCharsets.UTF_8;
        }

        /** A parameter, or "" if absent. */
        String p(String key) {
            String v = params.get(key);
            return v == null ? "" : v;
        }

        boolean has(String key) {
            return params.containsKey(key);
        }

        /** The path segment at index i, or null. */
        String seg(int i) {
            return i < segments.size() ? segments.get(i) : null;
        }

        String path() {
            return String.join("/", segments);
        }
    }

    /** What is sent back: always a status and a body. */
    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(JsonElement json) {
            String s = new GsonBuilder().serializeNulls().disableHtmlEscaping().create().toJson(json);
            return new Reply(200, "application/json; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Reply bytes(String contentType, byte[] body) {
            return new Reply(200, contentType, body);
        }
    }

    /** A refusal the app shows: 401 or 420..450 with a plain-text message. */
    static final class HandledError extends RuntimeException {
        private static final long serialVersionUID = 1L;

        final int status;

        HandledError(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
