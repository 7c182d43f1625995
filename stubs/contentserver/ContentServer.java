// Stand-in for the app's content server, which is not available here: a small HTTP server on this
// machine (R.string.network_address) that serves the tests list, the test archives, the audio list
// and their image and sound files from the data in stubs/contentserver.
package contentserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Requests are "/&lt;device id&gt;/&lt;endpoint&gt;?hash=md5(&lt;device id&gt;.&lt;endpoint&gt;)", refused with 403
 * when the hash is wrong, and "/files/&lt;name&gt;" for the images and sounds. In the data, "{base}"
 * stands for this server's address.
 */
public class ContentServer {
    public static final int PORT = 8089;
    public static final String BASE = "http://localhost:" + PORT + "/";
    private static final File DATA = new File("stubs/contentserver");

    /**
     * Where the running server is kept: the JVM's properties, which every class loader of a run
     * (Robolectric has one per sandbox) shares.
     */
    private static final String RUNNING = ContentServer.class.getName();

    /**
     * Starts the server unless it runs.
     */
    public static synchronized void start() throws IOException {
        if (System.getProperties().get(RUNNING) != null) {
            return;
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", ContentServer::handle);
        server.start();
        System.getProperties().put(RUNNING, server);
    }

    public static synchronized void stop() {
        HttpServer server = (HttpServer) System.getProperties().remove(RUNNING);
        if (server != null) {
            server.stop(0);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String query = exchange.getRequestURI().getQuery();
        int status = 200;
        byte[] body = null;
        if (path.length != 3) {
            status = 404;
        } else if (path[1].equals("files")) {
            File file = new File(DATA, "files/" + path[2]);
            if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            } else {
                status = 404;
            }
        } else if (query == null || !md5(path[1] + "." + path[2]).equals(parameter(query, "hash"))) {
            status = 403;
        } else if (path[2].equals("check")) {
            body = ("{\"updated\": " + updated() + "}").getBytes(StandardCharsets.UTF_8);
        } else if (path[2].equals("tests") || path[2].equals("audio")) {
            body = data(path[2] + ".json").getBytes(StandardCharsets.UTF_8);
        } else if (path[2].equals("archive")) {
            body = archive(parameter(query, "id"));
            if (body == null) {
                status = 404;
            }
        } else {
            status = 404;
        }
        if (body == null) {
            body = ("HTTP " + status).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String data(String name) throws IOException {
        return new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8)
                .replace("{base}", BASE);
    }

    private static JsonArray tests() throws IOException {
        return JsonParser.parseString(data("tests.json")).getAsJsonObject().getAsJsonArray("tests");
    }

    /**
     * The date of the data: the newest test's timestamp.
     */
    private static long updated() throws IOException {
        long updated = 0;
        for (JsonElement test : tests()) {
            updated = Math.max(updated, test.getAsJsonObject().get("timestamp").getAsLong());
        }
        return updated;
    }

    /**
     * A flat zip of the image files of test id, or null for an unknown test.
     */
    private static byte[] archive(String id) throws IOException {
        for (JsonElement element : tests()) {
            JsonObject test = element.getAsJsonObject();
            if (!test.get("id").getAsString().equals(id)) {
                continue;
            }
            Set<String> images = new LinkedHashSet<>();
            images.add(test.get("image").getAsString());
            images.add(test.get("icon").getAsString());
            for (JsonElement result : test.getAsJsonArray("results")) {
                if (result.getAsJsonObject().has("image")) {
                    images.add(result.getAsJsonObject().get("image").getAsString());
                }
            }
            for (JsonElement question : test.getAsJsonArray("questions")) {
                for (JsonElement answer : question.getAsJsonObject().getAsJsonArray("answers")) {
                    if (answer.getAsJsonObject().has("image")) {
                        images.add(answer.getAsJsonObject().get("image").getAsString());
                    }
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bytes);
            for (String image : images) {
                zip.putNextEntry(new ZipEntry(image));
                zip.write(Files.readAllBytes(new File(DATA, "files/" + image).toPath()));
                zip.closeEntry();
            }
            zip.close();
            return bytes.toByteArray();
        }
        return null;
    }

    private static String parameter(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
