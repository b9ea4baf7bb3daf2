// Stand-in for Dropbox's API servers, which can't be reached here. With -Djava.protocol.handler.pkgs=dropbox
// every https URL opens a plain connection to a small server on 127.0.0.1 that answers the Dropbox calls the
// mod makes, storing the Dropbox path /a/b as the file a/b under -Ddropbox.dir and accepting only the bearer
// token -Ddropbox.token.
package dropbox.https;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.Executors;

public class Handler extends URLStreamHandler {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    private static final String ACCOUNT = "{\"account_id\":\"dbid:AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA\","
            + "\"name\":{\"given_name\":\"Local\",\"surname\":\"User\",\"familiar_name\":\"Local\","
            + "\"display_name\":\"Local User\",\"abbreviated_name\":\"LU\"},\"email\":\"user@localhost\","
            + "\"email_verified\":true,\"disabled\":false,\"locale\":\"en\",\"referral_link\":\"http://localhost/\","
            + "\"is_paired\":false,\"account_type\":{\".tag\":\"basic\"},"
            + "\"root_info\":{\".tag\":\"user\",\"root_namespace_id\":\"1\",\"home_namespace_id\":\"1\"}}";
    private static final String ERROR = "{\"error_summary\":\"%1$s/%2$s/\",\"error\":{\".tag\":\"%1$s\",\"%1$s\":{\".tag\":\"%2$s\"%3$s}}}";
    private static HttpServer server;

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return openConnection(url, Proxy.NO_PROXY);
    }

    @Override
    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        return new URL("http", "127.0.0.1", port(), url.getFile()).openConnection(Proxy.NO_PROXY);
    }

    private static synchronized int port() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", Handler::serve);
            server.setExecutor(Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task);
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        }
        return server.getAddress().getPort();
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath();
        File root = new File(System.getProperty("dropbox.dir", "dropbox"));
        int status = 200;
        String answer;
        // Only the one token in the dropbox.token property is accepted, while Dropbox checks each
        // token against its accounts.
        if (!("Bearer " + System.getProperty("dropbox.token")).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            answer = "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}";
        } else if (call.equals("/2/users/get_current_account")) {
            answer = ACCOUNT;
        } else {
            boolean upload = call.equals("/2/files/upload");
            // The path is lowercased for the local file, so path_display is lowercase too, while
            // Dropbox keeps the given case.
            String path = (upload ? JSON.readTree(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg"))
                    : JSON.readTree(exchange.getRequestBody())).path("path").asText().toLowerCase();
            File file = new File(root, path);
            String lookup = call.equals("/2/files/delete_v2") ? "path_lookup" : "path";
            if (upload) {
                file.getParentFile().mkdirs();
                // An existing file is overwritten whatever mode the upload asks for, while
                // Dropbox's default add mode reports a conflict without autorename.
                Files.copy(exchange.getRequestBody(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                answer = metadata(root, file).toString();
            } else if (call.equals("/2/files/create_folder_v2")) {
                status = file.exists() ? 409 : 200;
                answer = file.mkdirs() ? "{\"metadata\":" + metadata(root, file) + "}"
                        : String.format(ERROR, "path", "conflict", ",\"conflict\":{\".tag\":\"folder\"}");
            } else if (!file.exists()) {
                status = 409;
                answer = String.format(ERROR, lookup, "not_found", "");
            } else if (call.equals("/2/files/list_folder")) {
                StringBuilder entries = new StringBuilder();
                for (File entry : file.listFiles()) {
                    entries.append(entries.length() == 0 ? "" : ",").append(metadata(root, entry));
                }
                // Everything comes back in one page with has_more false, while Dropbox may split a
                // large folder over several calls.
                answer = "{\"entries\":[" + entries + "],\"cursor\":\"" + path + "\",\"has_more\":false}";
            } else if (call.equals("/2/files/delete_v2")) {
                answer = "{\"metadata\":" + metadata(root, file) + "}";
                // Files.delete removes only a file or an empty folder, while Dropbox deletes a
                // folder with everything in it.
                Files.delete(file.toPath());
            } else {
                status = 400;
                answer = "Unsupported call " + call;
            }
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static ObjectNode metadata(File root, File file) {
        String path = "/" + root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
        ObjectNode metadata = JSON.createObjectNode().put(".tag", file.isDirectory() ? "folder" : "file")
                .put("name", file.getName()).put("id", "id:" + Integer.toHexString(path.hashCode()))
                .put("path_lower", path).put("path_display", path);
        if (file.isFile()) {
            String modified = TIME.format(Instant.ofEpochMilli(file.lastModified()));
            metadata.put("client_modified", modified).put("server_modified", modified)
                    .put("rev", String.format("%09x", file.lastModified())).put("size", file.length());
        }
        return metadata;
    }
}
