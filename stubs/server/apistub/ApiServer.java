// Stand-in for the network's API server behind hb_api_endpoint, which can't be had here: it keeps
// the registered device tokens in memory. Run: java stubs/server/apistub/ApiServer.java [port]
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ApiServer {

    public static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 3000);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/device_tokens", ApiServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        int status = 404;
        if (method.equals("POST") && path.equals("/api/device_tokens")) {
            status = 401;
            String cookies = exchange.getRequestHeaders().getFirst("Cookie");
            if (cookies != null && (";" + cookies.replace(" ", "")).contains(";remember_user_token=")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                status = 422;
                for (String field : body.split("&")) {
                    if (field.startsWith("device_token=")) {
                        String token = URLDecoder.decode(field.substring(13), StandardCharsets.UTF_8);
                        TOKENS.add(token);
                        System.out.println("registered " + token);
                        status = 201;
                    }
                }
            }
        } else if (method.equals("DELETE") && path.startsWith("/api/device_tokens/")) {
            String token = URLDecoder.decode(path.substring(19), StandardCharsets.UTF_8);
            if (TOKENS.remove(token)) {
                System.out.println("removed " + token);
                status = 204;
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
