// Stand-in for the GitHub API, in GitHub Enterprise's layout under /api/v3: an HTTP server on localhost that
// computes its answers from a folder of plain files. <data>/<user>/<repo>/<branch>/<path> are the files of a
// branch (master is the default branch), <data>/<user>/<repo>/issues.json the repository's issues and pull
// requests in GitHub's issue JSON. Start: java standin.GithubApi PORT DATA_FOLDER
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.commonmark.ext.gfm.tables.TablesExtension;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

public class GithubApi {
    private static final Pattern CONTENTS = Pattern.compile("/api/v3/repos/([^/]+)/([^/]+)/contents/?(.*)");
    private static final Pattern ISSUES = Pattern.compile("/api/v3/repos/([^/]+)/([^/]+)/issues");
    private static final String JSON = "application/json; charset=utf-8";
    private static final List<org.commonmark.Extension> MARKDOWN = List.of(TablesExtension.create());

    private final File dataDir;
    private final HttpServer server;

    public GithubApi(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        GithubApi api = new GithubApi(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("GitHub API stand-in on " + api.url() + ", serving " + args[1]);
    }

    /** The URL that a token points at to use this stand-in. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Every request method is answered as a GET, and no token or authentication header is checked.
     */
    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        Matcher matcher;
        if ((matcher = CONTENTS.matcher(path)).matches()) {
            String user = matcher.group(1), repo = matcher.group(2), filePath = matcher.group(3);
            String branch = query.getOrDefault("ref", "master");
            File file = new File(dataDir, String.join("/", user, repo, branch, filePath));
            String accept = exchange.getRequestHeaders().getFirst("Accept");
            if (!file.exists()) {
                notFound(exchange);
            } else if (file.isDirectory()) {
                JsonArray entries = new JsonArray();
                for (File child : file.listFiles()) {
                    entries.add(entry(user, repo, branch, (filePath.isEmpty() ? "" : filePath + "/") + child.getName(), child));
                }
                send(exchange, 200, JSON, entries.toString().getBytes(StandardCharsets.UTF_8));
            } else if (accept != null && accept.contains("html")) {
                // Each file is parsed as CommonMark with only the tables extension, whatever its
                // type, so GitHub's other flavoured features such as strikethrough or task lists
                // are not rendered.
                String html = HtmlRenderer.builder().extensions(MARKDOWN).build()
                        .render(Parser.builder().extensions(MARKDOWN).build().parse(Files.readString(file.toPath())));
                send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            } else {
                // The entry lacks GitHub's sha, url, git_url and _links fields.
                JsonObject entry = entry(user, repo, branch, filePath, file);
                entry.addProperty("encoding", "base64");
                entry.addProperty("content", Base64.getMimeEncoder().encodeToString(Files.readAllBytes(file.toPath())));
                send(exchange, 200, JSON, entry.toString().getBytes(StandardCharsets.UTF_8));
            }
        } else if ((matcher = ISSUES.matcher(path)).matches()) {
            File file = new File(dataDir, matcher.group(1) + "/" + matcher.group(2) + "/issues.json");
            if (!file.isFile()) {
                notFound(exchange);
                return;
            }
            // Only state and labels are applied: paging, sorting, since and assignee are ignored,
            // and every match comes back in one answer, where GitHub pages its results.
            String state = query.getOrDefault("state", "open");
            JsonArray issues = new JsonArray();
            for (JsonElement issue : JsonParser.parseString(Files.readString(file.toPath())).getAsJsonArray()) {
                JsonObject object = issue.getAsJsonObject();
                if ((state.equals("all") || state.equals(object.get("state").getAsString())) && hasLabels(object, query.get("labels"))) {
                    issues.add(object);
                }
            }
            send(exchange, 200, JSON, issues.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            // The links handed out: <user>/<repo>/raw/<branch>/<path>, <user>/<repo>/blob/<branch>/<path>, and the raw
            // layout <user>/<repo>/<branch>/<path>; each serves the file's bytes.
            File file = new File(dataDir, path.replaceFirst("^/([^/]+/[^/]+)/(raw|blob)/", "/$1/"));
            if (file.isFile()) {
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            } else {
                notFound(exchange);
            }
        }
    }

    private JsonObject entry(String user, String repo, String branch, String filePath, File file) {
        String link = url() + "/" + user + "/" + repo + "/%s/" + branch + "/" + filePath;
        JsonObject entry = new JsonObject();
        entry.addProperty("type", file.isDirectory() ? "dir" : "file");
        entry.addProperty("name", file.getName());
        entry.addProperty("path", filePath);
        entry.addProperty("size", file.isDirectory() ? 0 : file.length());
        entry.addProperty("html_url", String.format(link, file.isDirectory() ? "tree" : "blob"));
        entry.addProperty("download_url", file.isDirectory() ? null : String.format(link, "raw"));
        return entry;
    }

    /** Whether the issue carries every label of the comma list; true when no list is given. */
    private static boolean hasLabels(JsonObject issue, String labels) {
        if (labels == null || labels.isEmpty()) {
            return true;
        }
        for (String label : labels.split(",")) {
            boolean found = false;
            for (JsonElement present : issue.has("labels") ? issue.getAsJsonArray("labels") : new JsonArray()) {
                found |= present.getAsJsonObject().get("name").getAsString().equals(label.trim());
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, JSON, "{\"message\":\"Not Found\"}".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
