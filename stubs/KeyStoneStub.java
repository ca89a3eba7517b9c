// Stand-in for the KeyStone web application, the outside server that the KeyScript IDE's
// ProxyServlet forwards to and that cannot be had here. Run it with: java stubs/KeyStoneStub.java [port]
// A path ending in /RunScript gets a small page whose script holds the placeholder that the IDE
// replaces; every other request gets an echo of what it sent.
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class KeyStoneStub
{
    /** The port of KeyStoneWebAppURL in src/main/webapp/keyscript.cfg. */
    private static final int DEFAULT_PORT = 4792;

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", KeyStoneStub::answer);
        server.start();
        System.out.println("KeyStone stand-in listening on http://localhost:" + port + "/");
    }

    private static void answer(HttpExchange exchange) throws IOException
    {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String contentType;
        StringBuilder text = new StringBuilder();
        if (exchange.getRequestURI().getPath().endsWith("/RunScript")) {
            contentType = "text/html";
            text.append("<!DOCTYPE html>\n<html><body><script>\n'KEYSCRIPT_IDE_SCRIPT_CONTENTS'\n</script></body></html>\n");
        }
        else {
            contentType = "text/plain";
            text.append(exchange.getRequestMethod()).append(' ').append(exchange.getRequestURI()).append('\n');
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet())
                for (String value : header.getValue())
                    text.append(header.getKey()).append(": ").append(value).append('\n');
            text.append('\n').append(body);
        }
        byte[] answer = text.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
