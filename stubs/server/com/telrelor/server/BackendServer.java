/*
 * The working replacement (stand-in) of handlogis's SOAP web-service backend, which cannot be had.
 * A plain Java program on the JDK alone (com.sun.net.httpserver). It answers the 20 methods the app
 * calls through com.telrelor.utils.SoapObjectUtils.getSoapList, from its own in-memory state (see
 * Backend) started from the seed file seed.txt next to this class.
 *
 * Wire format (SOAP 1.1, namespace urn:handlogis):
 *   POST /service, Content-Type text/xml, SOAPAction "urn:handlogis#<method>", body
 *     <soap:Envelope><soap:Body><method xmlns="urn:handlogis"><Key>value</Key>...</method></soap:Body></soap:Envelope>
 *   answer 200:
 *     <soap:Envelope><soap:Body><methodResponse xmlns="urn:handlogis"><row><KEY>value</KEY>...</row>...
 *   an unknown method or a broken request: HTTP 500 with a soap:Fault.
 *   GET /handlogis.apk serves a small generated package standing for the update APK.
 *
 * Tests start it in-process: HttpServer s = BackendServer.start(0);
 *   SoapObjectUtils.serverAddress = "http://localhost:" + s.getAddress().getPort(); ... s.stop(0);
 * Alone: java -cp <classes with seed.txt> com.telrelor.server.BackendServer [port, default 8086]
 */
package com.telrelor.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class BackendServer {

    static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String NAMESPACE = "urn:handlogis";

    /** The state of the server started last (what setConstValue changes). */
    private static volatile Backend last;

    private BackendServer() {
    }

    /** Starts a server with fresh state from the seed; port 0 picks a free port. */
    public static HttpServer start(int port) {
        try {
            Backend backend = new Backend(BackendServer.class.getResourceAsStream("seed.txt"));
            HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
            server.createContext("/service", ex -> soap(ex, backend));
            server.createContext("/handlogis.apk", BackendServer::apk);
            server.start();
            last = backend;
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Sets a constant (e.g. VERSION_ANDROID_PUBLIC to offer an update) on the server started last. */
    public static void setConstValue(String code, String value) {
        last.setConst(code, value);
    }

    public static void main(String[] args) {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8086);
        System.out.println("handlogis backend stand-in on http://localhost:" + server.getAddress().getPort() + "/service");
    }

    static void soap(HttpExchange ex, Backend backend) throws IOException {
        String out;
        int status = 200;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Document doc = f.newDocumentBuilder().parse(ex.getRequestBody());
            Element call = firstElement(doc.getElementsByTagNameNS(SOAP_ENV, "Body").item(0));
            if (call == null) throw new IllegalArgumentException("no method element in soap:Body");
            String method = call.getLocalName();
            Map<String, String> q = new LinkedHashMap<>();
            for (Element e = firstElement(call); e != null; e = nextElement(e)) q.put(e.getLocalName(), e.getTextContent());
            List<Map<String, String>> rows = backend.call(method, q);
            if (rows == null) throw new IllegalArgumentException("unknown method " + method);
            StringBuilder sb = new StringBuilder();
            sb.append('<').append(method).append("Response xmlns=\"").append(NAMESPACE).append("\">");
            for (Map<String, String> row : rows) {
                sb.append("<row>");
                row.forEach((k, v) -> sb.append('<').append(k).append('>').append(escape(v)).append("</").append(k).append('>'));
                sb.append("</row>");
            }
            out = sb.append("</").append(method).append("Response>").toString();
        } catch (Exception e) {
            status = 500;
            out = "<soap:Fault><faultcode>soap:" + (e instanceof IllegalArgumentException ? "Client" : "Server")
                    + "</faultcode><faultstring>" + escape(String.valueOf(e.getMessage())) + "</faultstring></soap:Fault>";
        }
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_ENV
                + "\"><soap:Body>" + out + "</soap:Body></soap:Envelope>";
        send(ex, status, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    /** The stand-in update package: a small zip, as an APK is one. */
    static void apk(HttpExchange ex) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("README.txt"));
            zip.write("Stand-in update package served by the handlogis backend stand-in.\n"
                    .getBytes(StandardCharsets.UTF_8));
        }
        send(ex, 200, "application/vnd.android.package-archive", bytes.toByteArray());
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    static Element firstElement(Node parent) {
        if (parent == null) return null;
        Node n = parent.getFirstChild();
        while (n != null && n.getNodeType() != Node.ELEMENT_NODE) n = n.getNextSibling();
        return (Element) n;
    }

    static Element nextElement(Node node) {
        Node n = node.getNextSibling();
        while (n != null && n.getNodeType() != Node.ELEMENT_NODE) n = n.getNextSibling();
        return (Element) n;
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
