// Stands in for the member portal the app talks to: its pages, images, charts, documents and
// uploads under /files/. Not part of the app.
package portal;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * GET /files/eula.html, /files/help.html, /files/img/NAME.png, /files/chart/..., /files/card/
 * USER/PLAN.pdf (and -front.png / -back.png), /files/doc/USER/ID.html or .pdf, /files/upload/ID, /files/authorize?state=... (the
 * tracker-app consent step of linkExternalApp/), /files/sso?client=NAME (a client's own sign-in page),
 * /files/video/NAME (a placeholder for each video the data names).
 */
final class PortalFiles {

    private static final Map<String, byte[]> uploads = new HashMap<String, byte[]>();

    private PortalFiles() {
    }

    static synchronized String store(PortalServer s, byte[] content) {
        String id = s.newKey().substring(0, 16);
        uploads.put(id, content);
        return id;
    }

    static void serve(PortalServer s, HttpExchange ex, String path) throws Exception {
        String query = ex.getRequestURI().getRawQuery();
        if (path.equals("eula.html") || path.equals("help.html") || path.equals("privacy.html")) {
            String key = path.substring(0, path.indexOf('.')) + "HTML";
            html(ex, 200, s.settings().optString(key, "<p>" + path + "</p>"));
        } else if (path.startsWith("img/") || path.endsWith(".png")) {
            PortalServer.send(ex, 200, "image/png", png(path), null);
        } else if (path.startsWith("chart/")) {
            html(ex, 200, "<html><body><h3>" + path.substring(6).replace('/', ' ') + "</h3></body></html>");
        } else if (path.startsWith("card/") && path.endsWith(".pdf")) {
            PortalServer.send(ex, 200, "application/pdf", pdf("ID card " + path.substring(5, path.length() - 4)), null);
        } else if (path.startsWith("doc/")) {
            PortalBenefits.serveDocument(s, ex, path.substring(4));
        } else if (path.startsWith("upload/")) {
            byte[] b;
            synchronized (PortalFiles.class) {
                b = uploads.get(path.substring(7));
            }
            if (b == null) {
                html(ex, 404, "not found");
            } else {
                PortalServer.send(ex, 200, "application/octet-stream", b, null);
            }
        } else if (path.startsWith("video/") && namedInData(s, "/files/" + path)) {
            // a plain placeholder: the device's media player only loads it
            PortalServer.send(ex, 200, "video/mp4", ("placeholder video " + path).getBytes(StandardCharsets.UTF_8), null);
        } else if (path.equals("authorize")) {
            authorize(s, ex, query);
        } else if (path.equals("sso")) {
            signIn(s, ex);
        } else {
            html(ex, 404, "not found");
        }
    }

    /** Whether some string of the portal's data names the address (as {base}/files/...). */
    private static boolean namedInData(PortalServer s, String address) {
        synchronized (s.state()) {
            return names(s.state(), "{base}" + address);
        }
    }

    private static boolean names(Object value, String text) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                if (names(object.opt(keys.next()), text)) {
                    return true;
                }
            }
        } else if (value instanceof org.json.JSONArray) {
            org.json.JSONArray array = (org.json.JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                if (names(array.opt(i), text)) {
                    return true;
                }
            }
        }
        return text.equals(value);
    }

    /** Links the app of a pending linkExternalApp/ and redirects to its callback URI. */
    private static void authorize(PortalServer s, HttpExchange ex, String query) throws Exception {
        String state = "";
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("state=")) {
                state = URLDecoder.decode(pair.substring(6), "UTF-8");
            }
        }
        String callback;
        synchronized (s.state()) {
            JSONObject pending = PortalServer.area(s.state(), "pendingAppLinks");
            JSONObject link = pending.optJSONObject(state);
            if (link == null) {
                html(ex, 400, "<p>This link request has expired.</p>");
                return;
            }
            pending.remove(state);
            JSONObject member = s.findMember(link.getString("username"));
            JSONObject app = member == null ? null
                    : PortalServer.byId(member.optJSONArray("externalApps"), "appID", link.getString("appID"));
            boolean ok = app != null;
            if (ok) {
                app.put("linked", true);
                app.put("linkedDate", PortalServer.today());
                app.put("linkErrorMessage", "");
            }
            callback = link.getString("callbackURI");
            callback += (callback.contains("?") ? "&" : "?") + "success=" + ok;
        }
        redirect(ex, callback);
    }

    /**
     * A client's own sign-in page, its clientLoginURL: GET shows the form; a POST with a member's
     * username and password issues a one-time auth code (authCodes, used by globalLogin/ auth=)
     * and sends the browser on to com.obberex://Home/?auth=CODE, the app's sign-in link.
     */
    private static void signIn(PortalServer s, HttpExchange ex) throws Exception {
        Map<String, String> form = new HashMap<String, String>();
        String message = "";
        if (ex.getRequestMethod().equals("POST")) {
            PortalServer.parseForm(new String(PortalServer.readAll(ex.getRequestBody()), StandardCharsets.UTF_8), form);
            String code = null;
            synchronized (s.state()) {
                JSONObject member = s.findMember(form.get("username"));
                if (member != null && !member.optBoolean("accountLocked", false)
                        && member.optString("password").equals(form.get("password"))) {
                    code = "code-" + s.newKey().substring(0, 16);
                    PortalServer.area(s.state(), "authCodes").put(code, member.getString("username"));
                }
            }
            if (code != null) {
                redirect(ex, "com.obberex://Home/?auth=" + code);
                return;
            }
            message = "<p>The username or password is incorrect.</p>";
        }
        html(ex, 200, "<html><body><h2>Sign in</h2>" + message + "<form method=\"post\"><input name=\"username\"><input name=\"password\" type=\"password\">"
                + "<button>Sign in</button></form></body></html>");
    }

    /** Sends the browser on to link. */
    private static void redirect(HttpExchange ex, String link) throws IOException {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Location", link);
        PortalServer.send(ex, 302, "text/html", ("<a href=\"" + link + "\">continue</a>").getBytes(StandardCharsets.UTF_8), headers);
    }

    private static void html(HttpExchange ex, int code, String body) throws IOException {
        PortalServer.send(ex, code, "text/html;charset=UTF-8", body.getBytes(StandardCharsets.UTF_8), null);
    }

    /** A small solid PNG whose colour comes from the name. */
    static byte[] png(String name) throws IOException {
        int w = 64;
        int h = 64;
        int hash = name.hashCode();
        byte r = (byte) (hash >> 16);
        byte g = (byte) (hash >> 8);
        byte b = (byte) hash;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                raw.write(r);
                raw.write(g);
                raw.write(b);
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw.toByteArray());
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) {
            z.write(buf, 0, d.deflate(buf));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        writeInt(ihdr, w);
        writeInt(ihdr, h);
        ihdr.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    /** A one-page PDF showing the text. */
    static byte[] pdf(String text) {
        String safe = text.replace("\\", "").replace("(", "").replace(")", "");
        String stream = "BT /F1 18 Tf 72 720 Td (" + safe + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = sb.length();
            sb.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) {
            sb.append(String.format("%010d 00000 n \n", off));
        }
        sb.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Splits a multipart/form-data body into text parameters and file parts. */
    static void parseMultipart(byte[] body, String contentType, PortalServer.Request request) throws IOException {
        int bi = contentType.indexOf("boundary=");
        if (bi < 0) {
            return;
        }
        String boundary = contentType.substring(bi + 9).trim();
        if (boundary.startsWith("\"")) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.ISO_8859_1);
            int contentStart = headerEnd + 4;
            int contentEnd = next - 2; // CRLF before the delimiter
            byte[] content = new byte[Math.max(0, contentEnd - contentStart)];
            System.arraycopy(body, contentStart, content, 0, content.length);
            String name = attr(headers, "name");
            String fileName = attr(headers, "filename");
            if (fileName == null) {
                fileName = attr(headers, "fileName");
            }
            if (name != null) {
                if (fileName != null) {
                    request.files.put(name, content);
                    request.params.put(name + "_fileName", fileName);
                } else {
                    request.params.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String attr(String headers, String key) {
        String k = "; " + key + "=\"";
        int i = headers.indexOf(k);
        if (i < 0) {
            return null;
        }
        int end = headers.indexOf('"', i + k.length());
        return headers.substring(i + k.length(), end);
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
