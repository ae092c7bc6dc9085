// A small working replacement of the support gateway that Report a problem posts to (a server that
// can't be had): a plain HTTP server on this machine's loopback address that takes the form post
// (application/x-www-form-urlencoded), decodes the Base64 FileContents and keeps each report, its
// fields with the file, answering 202 Accepted, which ReportProblemActivity reads as a success.
// The app posts to it when the system property support.gateway.url is set to url().
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SupportGateway {
    private static final String PATH = "/gateway-ws/GatewayServlet";

    /** A report as it was received: its form fields (FileContents taken out) and the file. */
    public static final class Report {
        public final Map<String, String> fields;
        public final byte[] file;

        Report(Map<String, String> fields, byte[] file) {
            this.fields = fields;
            this.file = file;
        }
    }

    private final HttpServer mServer;
    private final List<Report> mReports = new CopyOnWriteArrayList<Report>();

    /** Starts the gateway on a free port of the loopback address. */
    public SupportGateway() {
        try {
            mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        mServer.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(receive(exchange), -1);
                exchange.close();
            }
        });
        mServer.start();
    }

    public String url() {
        InetSocketAddress address = mServer.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + PATH;
    }

    public List<Report> reports() {
        return mReports;
    }

    private int receive(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            return 405;
        }
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (String pair : new String(readAll(exchange.getRequestBody()), StandardCharsets.US_ASCII).split("&")) {
            int eq = pair.indexOf('=');
            fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String contents = fields.remove("FileContents");
        if (contents == null) {
            return 400;
        }
        try {
            mReports.add(new Report(fields, Base64.getDecoder().decode(contents)));
        } catch (IllegalArgumentException e) {
            return 400;
        }
        return 202;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
