/*
 * Builds once per JVM, in its static initializer, the fixture that all the test classes share.
 * That is a repository tree in a temporary folder, a GithubApi built over it, a ConfluenceHost
 * whose set holds "admin", and one token pointing at the GithubApi's url. The helpers send HTTP
 * requests to that host as a given user with Basic authentication. Because the host, its settings
 * and its tokens are shared, tests that change them must put them back.
 */
package com.raldaro.confluence.macro.github;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Set;

import standin.ConfluenceHost;
import standin.GithubApi;

/**
 * One GitHub API stand-in serving a repository made here, and one Confluence stand-in host with a
 * token pointing at it, shared by the tests of one run.
 */
final class TestEnvironment {
    static final GithubApi GITHUB;
    static final ConfluenceHost HOST;
    static final String TOKEN_ID;

    static {
        try {
            // Branch folders and issues.json go under the owner and repository folders, and
            // GithubApi gets the temporary root two levels up.
            File repo = Files.createTempDirectory("github").resolve("alice/demo").toFile();
            // Five lines, each ending in a newline, for 49 bytes. The line and size assertions
            // depend on this exact text.
            write(new File(repo, "master/hello.txt"), "line one\nline two\nline three\nline four\nline five\n");
            write(new File(repo, "master/docs/README.md"), "# Guide\n\nSee [setup](setup.md) and ![logo](img/logo.png).\n\n"
                    + "| a | b |\n|---|---|\n| 1 | 2 |\n");
            write(new File(repo, "master/docs/img/logo.png"), "png");
            write(new File(repo, "dev/hello.txt"), "dev branch\n");
            // Issues 1 and 2 have no pull_request key. Entries 3, 4 and 5 do, with merged_at null
            // on 3 and 5 and set on 4.
            write(new File(repo, "issues.json"), "[" + issue(1, "Crash on start", "open", null)
                    + "," + issue(2, "Old typo", "closed", null) + "," + issue(3, "Add dark mode", "open", "null")
                    + "," + issue(4, "Fix typo", "closed", "\"2026-11-02T10:00:00Z\"")
                    + "," + issue(5, "Rejected idea", "closed", "null") + "]");
            GITHUB = new GithubApi(0, repo.getParentFile().getParentFile());
            HOST = new ConfluenceHost(0, Files.createTempDirectory("host").toFile(), Set.of("admin"));
            // The token is added over REST, so the host must already be running.
            TOKEN_ID = addToken(GITHUB.url());
        } catch (Exception e) {
            // A failure here fails class initialization, and any later use of the class in the
            // same JVM throws NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    private TestEnvironment() {
    }

    static <T> T bean(Class<T> type) {
        return HOST.context.getBean(type);
    }

    /** Stores a token through the REST resource and answers its id. */
    static String addToken(String url) throws IOException {
        http("POST", "/rest/github-macros/1.0/token", "admin", "{\"name\":\"n\",\"token\":\"secret\",\"url\":\"" + url + "\"}");
        String tokens = http("GET", "/rest/github-macros/1.0/token", "admin", null);
        // The greedy .* before "id" matches the last id in the listing.
        return tokens.replaceAll("(?s).*\"id\":(\\d+),.*", "$1");
    }

    /** The status code, a space and the body or the redirect target. */
    static String call(String method, String path, String user, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + HOST.port() + path).openConnection();
        connection.setRequestMethod(method);
        // Redirects are not followed, so tests can assert the 3xx status and its Location.
        connection.setInstanceFollowRedirects(false);
        if (user != null) {
            // Every user uses the password "pw", and only the name varies.
            connection.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((user + ":pw").getBytes(StandardCharsets.UTF_8)));
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        if (status / 100 == 3) {
            return status + " " + connection.getHeaderField("Location");
        }
        // Answers of 400 and above are read from the error stream, and a null stream gives an
        // empty body.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return status + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The body of a call that must answer 2xx. */
    static String http(String method, String path, String user, String body) throws IOException {
        String answer = call(method, path, user, body);
        if (!answer.startsWith("2")) {
            throw new IOException(method + " " + path + ": " + answer);
        }
        // Drops the three-digit status and its space.
        return answer.substring(4);
    }

    private static String issue(int number, String title, String state, String mergedAt) {
        // %1$d reuses the number for html_url and the login. mergedAt is written as raw JSON, so
        // the text "null" gives a JSON null, while a Java null leaves out pull_request entirely.
        return String.format("{\"number\":%d,\"title\":\"%s\",\"state\":\"%s\",\"html_url\":\"https://github.com/alice/demo/issues/%1$d\","
                + "\"user\":{\"login\":\"user%1$d\"}%s}", number, title, state,
                mergedAt == null ? "" : ",\"pull_request\":{\"merged_at\":" + mergedAt + "}");
    }

    private static void write(File file, String content) throws IOException {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
    }
}
