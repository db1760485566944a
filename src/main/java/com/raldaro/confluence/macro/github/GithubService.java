/*
 * Fetches content from GitHub, or from a host named by a stored token, and turns it into maps of
 * values for rendering. The public methods return rendered Markdown HTML, a file's text with an
 * optional line window, or issue and pull request lists with open and closed counts. Each public
 * method first builds a client through createClient, which looks up the integer token in
 * ActiveObjects and applies Confluence's HTTP timeouts. Markdown HTML then passes through
 * processLinks, which rewrites relative links (and, when enabled, private ones) via processLink
 * and then cleans the HTML with a safelist. buildUrl forms the browser links and swaps the base
 * for the token's own host.
 */
package com.raldaro.confluence.macro.github;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.util.http.ConfluenceHttpParameters;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.gson.JsonParser;
import com.raldaro.confluence.macro.github.exception.GithubBadResponseException;
import com.raldaro.confluence.macro.github.exception.GithubTokenNotFoundException;
import com.raldaro.confluence.macro.github.model.GithubToken;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Named;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.UrlValidator;
import org.eclipse.egit.github.core.IRepositoryIdProvider;
import org.eclipse.egit.github.core.Issue;
import org.eclipse.egit.github.core.RepositoryContents;
import org.eclipse.egit.github.core.RepositoryId;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.client.GitHubRequest;
import org.eclipse.egit.github.core.service.ContentsService;
import org.eclipse.egit.github.core.service.IssueService;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Safelist;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class GithubService {

    /**
     * Public keys shared with callers; REF_PARAM is also the query parameter that
     * createMarkdownRequest sends for any branch other than MASTER.
     */
    public static final String TOKEN_PARAM = "token";
    public static final String USER_PARAM = "user";
    public static final String REPO_PARAM = "repo";
    public static final String PATH_PARAM = "path";
    public static final String QUERY_PARAM = "query";
    public static final String BRANCH_PARAM = "branch";
    public static final String REF_PARAM = "ref";
    public static final String MASTER = "master";

    /**
     * I18n keys resolved through i18nResolver for the messages of GithubBadResponseException and
     * GithubTokenNotFoundException.
     */
    private static final String LINE_RANGE_EXCEEDS_ERROR = "github.macro.config.validation.url.error.linesrange";
    private static final String LINE_FORMAT_INVALID_ERROR = "github.macro.config.validation.url.error.linesformat";
    private static final String ACCESS_TOKEN_NOT_FOUND = "github.macro.config.token.not.error";

    private static final String LINE_SEP = "line.separator";

    /**
     * Default web base and raw-content base, used both to build links and to decide in processLink
     * whether a URL points at GitHub.
     */
    private static final String GITHUB_URL = "https://github.com";
    private static final String GITHUB_CONTENT_URL = "https://raw.githubusercontent.com/";

    private static final Pattern FILE_URL_PATTERN = Pattern.compile("https://(?<host>[^/]*)/(?<user>[^/]*)/(?<repo>[^/]*)(?<type>/raw|/blob)?/(?<branch>[^/]*)/(?<path>.*)");

    private static final String FILE_URL_TEMPLATE = "%s/%s/%s/blob/%s/%s"; // https://github.com/:user/:repo/blob/:branch/:path
    /**
     * Same order of arguments as FILE_URL_TEMPLATE but without the "blob" segment, for image
     * sources on the raw-content host.
     */
    private static final String FILE_RAW_URL_TEMPLATE = "%s/%s/%s/%s/%s";
    /**
     * The user's query is inserted as is, and a fixed q filter limits the web search to issues;
     * PR_QUERY_URL_TEMPLATE does the same for pull requests.
     */
    private static final String ISSUE_QUERY_URL_TEMPLATE = "%s/%s/%s/issues?%s&q=is:issue";
    private static final String PR_QUERY_URL_TEMPLATE = "%s/%s/%s/issues?%s&q=is:pr";

    /**
     * Put into "hide_lines" when line numbers are to be hidden, otherwise an empty string is used.
     */
    private static final String NO_LINE_NUMBER_CSS_CLASS = "nohljsln";

    /**
     * Holds the GithubToken records that every method looks up by the integer token id.
     */
    private final ActiveObjects activeObjects;
    private final SettingsManager settingsManager;
    private final SettingsService settingsService;
    private final I18nResolver i18nResolver;

    private static final Logger log = LoggerFactory.getLogger(GithubService.class);

    @Inject
    public GithubService(@ComponentImport ActiveObjects activeObjects, @ComponentImport SettingsManager settingsManager,
                         @ComponentImport I18nResolver i18nResolver, SettingsService settingsService) {
        this.activeObjects = activeObjects;
        this.settingsManager = settingsManager;
        this.settingsService = settingsService;
        this.i18nResolver = i18nResolver;
    }

    /**
     * Asks the contents endpoint for the HTML rendering of a file, so GitHub does the Markdown
     * conversion and this method only post-processes links. For user "a", repo "b" and path
     * "docs/README.md" the URI becomes "/repos/a/b/contents/docs/README.md", since generateId
     * joins owner and name with "/". A path that already starts with "/" gets no extra slash, and
     * an empty or null path leaves the URI at the repository's contents root. Read failures become
     * GithubBadResponseException.
     */
    public Map<String, Object> getMarkdown(String user, String branch, String repo, String path, Integer token) throws GithubTokenNotFoundException, GithubBadResponseException {

        MohamiGitHubClient client = createClient(token);
        // The html+json media type makes GitHub return rendered HTML instead of JSON with base64
        // content.
        client.setHeaderAccept("application/vnd.github.v3.html+json");
        IRepositoryIdProvider repository = new RepositoryId(user, repo);
        String id = repository.generateId();
        StringBuilder uri = new StringBuilder("/repos");
        uri.append('/').append(id);
        uri.append("/contents");
        if (path != null && path.length() > 0) {
            if (path.charAt(0) != '/') {
                uri.append('/');
            }
            uri.append(path);
        }
        GitHubRequest request = createMarkdownRequest(uri.toString(), branch);
        String renderedMarkdown;
        try (InputStream stream = client.getStream(request)) {
            renderedMarkdown = IOUtils.toString(stream, StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("Error trying to get markdown from Github");
            throw new GithubBadResponseException("Error trying to get markdown from Github", e);
        }
        Map<String, Object> data = new HashMap<>();
        // processLinks needs the same client, token and file coordinates, because relative links
        // are resolved against this file's location.
        data.put("body", processLinks(client, token, user, repo, path, branch, renderedMarkdown));
        data.put("path", path);
        return data;
    }

    /**
     * Sends a ref parameter only when the trimmed branch is not "master", so "master" and " master
     * " both use the repository default without naming a ref.
     */
    GitHubRequest createMarkdownRequest(String uri, String branch) {
        GitHubRequest request = new GitHubRequest();
        request.setUri(uri);
        branch = StringUtils.trim(branch);
        if (!MASTER.equals(branch)) {
            HashMap<String, String> params = new HashMap<>();
            params.put(REF_PARAM, branch);
            request.setParams(params);
        }
        return request;
    }

    /**
     * Decodes a file's base64 content and can cut it to a window of lines taken from linesParam
     * or, if that is empty, from the global limit. The map carries the text, the first shown line
     * number, the name, a line count, a readable size, the CSS class for hidden numbers and the
     * browser URL.
     */
    public Map<String, Object> getFileContext(String user, String branch, String repo, String path, Integer token, String linesParam, boolean hideLines)
            throws GithubTokenNotFoundException, GithubBadResponseException {

        GitHubClient client = createClient(token);
        Map<String, Object> data = new HashMap<>();
        ContentsService contentService = new ContentsService(client);

        IRepositoryIdProvider repository = new RepositoryId(user, repo);
        List<RepositoryContents> contents;
        try {
            contents = contentService.getContents(repository, path, branch);
        } catch (IOException e) {
            log.error("Error trying to get file from Github");
            throw new GithubBadResponseException("Error trying to get file from Github", e);
        }
        // Only the first entry of the returned list is used as the file.
        RepositoryContents fileEntry = contents.get(0);

        String content = "";
        String linesStartNum = "1";
        log.info("linesParam =" + linesParam);
        if (StringUtils.isEmpty(linesParam)) { // if macro param is not exist consider global limit lines config value
            // A stored global limit of "0" means no limit, so it is turned into null and the whole
            // file is kept.
            linesParam = settingsService.getGlobalLimitLines();
            if(linesParam.equalsIgnoreCase("0"))
                linesParam = null;
            log.info("Lines macro param is empty, so consider global limit lines config " + linesParam);
        }

        if (StringUtils.isNotEmpty(linesParam)) { // check if macro lines param exists

            // pre-processing lines parameter before get subset of content
            if (!isLinesParamValid(linesParam))
                throw new GithubBadResponseException(i18nResolver.getText(LINE_FORMAT_INVALID_ERROR));

            // Java's split drops trailing empty strings, so "340-" gives [340] just as "340" does,
            // and the branches below use contains("-") to tell the two apart.
            List<Integer> lineIndices = getLinesRangeList(linesParam);

            int start_index = lineIndices.get(0);
            int end_index = (lineIndices.size() > 1) ? lineIndices.get(1) : 0;

            content = new String(DatatypeConverter.parseBase64Binary(fileEntry.getContent()), StandardCharsets.UTF_8);
            List<String> linesList = getFileLinesList(content);

            if (start_index <= linesList.size() && lineIndices.size() == 1 && linesParam.contains("-")) {
                // Ex. [340-]
                linesList = linesList.subList(start_index - 1, linesList.size());
                linesStartNum = String.valueOf(start_index);
            } else if (lineIndices.size() == 1 && !linesParam.contains("-")) {
                // Ex. [230]
                linesList = linesList.subList(0, start_index <= linesList.size() ? start_index : linesList.size());
            } else if (start_index < linesList.size() && lineIndices.size() > 1) {
                // Ex. [240-345]
                linesList = linesList.subList(start_index - 1, (end_index <= linesList.size()) ? end_index :
                        linesList.size());
                linesStartNum = String.valueOf(start_index);
            } else {
                throw new GithubBadResponseException(i18nResolver.getText(LINE_RANGE_EXCEEDS_ERROR));
            }

            // Lines are joined with the platform separator, so the result can differ from the
            // original line endings.
            content = String.join(System.getProperty(LINE_SEP), linesList);

        } else
            content = new String(DatatypeConverter.parseBase64Binary(fileEntry.getContent()), StandardCharsets.UTF_8);

        data.put("content", content);
        data.put("lines_start_num", linesStartNum);
        data.put("path", fileEntry.getName());
        // The count comes from splitting the final text on "\n", so for a window it counts only
        // the lines that are kept.
        data.put("linecount", content.split("\n").length);
        data.put("filesize", readableFileSize(fileEntry.getSize()));
        data.put("hide_lines", hideLines ? NO_LINE_NUMBER_CSS_CLASS : "");
        data.put("url", buildUrl(FILE_URL_TEMPLATE, token, GITHUB_URL, user, repo, branch, path));
        return data;
    }

    /**
     * Lists the issues that match a query string of key=value pairs and counts how many are open.
     * Any state other than "open" counts as closed, because closed is the total minus open.
     */
    public Map<String, Object> getIssuesContext(String user, String repo, String query, Integer token) throws GithubTokenNotFoundException, GithubBadResponseException {
        GitHubClient client = createClient(token);
        IssueService issueService = new IssueService(client);
        // A null or empty query yields an empty filter map, so the request is sent without
        // filters.
        Map<String, String> filterData = getParameterMap(query);
        List<Issue> issues;
        try {
            issues = issueService.getIssues(user, repo, filterData);
        } catch (IOException e) {
            log.error("Bad response from Github when trying to get issues.");
            throw new GithubBadResponseException("Bad response from Github when trying to get issues.", e);
        }

        // filters the issue on pull requests, as github section consider the pull requests as issue
        List<Issue> realIssues = issues.stream().filter(issue -> issue.getPullRequest() == null).collect(Collectors.toList());
        // Counted from the filtered list, so pull requests are left out of the counts too.
        long open = realIssues.stream().filter(issue -> "open".equals(issue.getState())).count();
        // The URL is built before the check below but is added to the map only when a query is
        // present.
        String queryUrl = buildUrl(ISSUE_QUERY_URL_TEMPLATE, token, GITHUB_URL, user, repo, query);
        Map<String, Object> data = new HashMap<>();
        data.put("open", open);
        data.put("closed", realIssues.size() - open);
        if (StringUtils.isNotEmpty(query)) {
            data.put("query", query);
            data.put("query_url", queryUrl);
        }
        data.put("issues", realIssues);
        return data;
    }

    /**
     * Lists pull requests through the issues endpoint, with "all" as the default state. The extra
     * states "merged" and "closed, unmerged" are not sent to GitHub; they are served by asking for
     * closed items and then filtering on the merge time.
     */
    public Map<String, Object> getPullRequestsContext(String user, String repo, String query, Integer token) throws GithubTokenNotFoundException, GithubBadResponseException {
        GitHubClient client = createClient(token);
        IssueService issueService = new IssueService(client);
        // Copied into a HashMap because getParameterMap may return an immutable empty map, and
        // entries are written here.
        Map<String, String> params = new HashMap<>(getParameterMap(query));
        String state = params.get("state");
        if (state == null || state.isEmpty()) { // set default state filter
            state = "all";
            params.put("state", state);
        }

        // Pseudo-states matched without regard to case, so "Merged" also selects the merged
        // filter.
        String[] stateList = {"merged", "closed, unmerged"};

        if (Arrays.stream(stateList).anyMatch(state::equalsIgnoreCase))
            params.put("state", "closed"); // query closed ones; merged or unmerged are filtered below

        List<Issue> pullRequests;
        try {
            pullRequests = issueService.getIssues(user, repo, params);
        } catch (IOException e) {
            log.error("Bad response from Github when trying to get pull requests.");
            throw new GithubBadResponseException("Bad response from Github when trying to get pull requests.", e);
        }
        // A merged pull request has a merge time; a closed one that was not merged has none.
        if (state != null && Arrays.stream(stateList).anyMatch(state::equalsIgnoreCase)) {
            if (state.equalsIgnoreCase("merged")) {
                pullRequests = pullRequests.stream().filter(i -> i.getPullRequest() != null
                        && i.getPullRequest().getMergedAt() != null).collect(Collectors.toList());
            } else if (state.equalsIgnoreCase("closed, unmerged")) {
                pullRequests = pullRequests.stream().filter(i -> i.getPullRequest() != null
                        && i.getPullRequest().getMergedAt() == null).collect(Collectors.toList());
            }
        } else // only include pull requests in the list
            pullRequests = pullRequests.stream().filter(i -> i.getPullRequest() != null).collect(Collectors.toList());

        // Counted after filtering, so the counts cover only pull requests of the chosen kind.
        long open = pullRequests.stream().filter(pullRequest -> "open".equals(pullRequest.getState())).count();
        Map<String, Object> data = new HashMap<>();
        data.put("open", open);
        data.put("closed", pullRequests.size() - open);
        if (StringUtils.isNotEmpty(query)) {
            String queryUrl = buildUrl(PR_QUERY_URL_TEMPLATE, token, GITHUB_URL, user, repo, query);
            data.put("query", query);
            data.put("query_url", queryUrl);
        }
        data.put("issues", pullRequests);
        return data;
    }

    private String processLink(MohamiGitHubClient client, Integer token, String user, String repo, String path, String branch, String src, boolean isImage) {
        String result = src;
        if (src.startsWith("mailto:") || src.startsWith("#")) {
            return result;
        }

        boolean isRelative = !UrlValidator.getInstance().isValid(src);
        try {
            if (isRelative) {
                String defaultUrl = buildUrl(isImage ? FILE_RAW_URL_TEMPLATE : FILE_URL_TEMPLATE, token, isImage ? GITHUB_CONTENT_URL : GITHUB_URL, user, repo, branch, path);
                // The leading "/" is removed so the source resolves against the file's directory
                // and not the host root.
                src = StringUtils.removeStart(src, "/");
                result = new URI(defaultUrl).resolve(src).toString();
            }

            String ghubURL = getGithubUrl(token);
            // The token's URL takes part in the match too, so links to a token's own host are also
            // resolved.
            boolean isURLMatch = StringUtils.startsWithAny(result, GITHUB_URL, GITHUB_CONTENT_URL, StringUtils.isEmpty(ghubURL) ? GITHUB_URL : ghubURL);

            if (settingsService.getResolvePrivateUrls() && token != null && isURLMatch) {
                if (!isRelative) {
                    // For an absolute URL the coordinates are taken from the URL itself; if it
                    // does not match the pattern, the current file's coordinates remain.
                    Matcher matcher = FILE_URL_PATTERN.matcher(src);
                    if (matcher.matches()) {
                        user = matcher.group("user");
                        repo = matcher.group("repo");
                        branch = matcher.group("branch");
                        path = matcher.group("path");
                    }
                }

                String apiUrl = "/repos/" + user + '/' + repo + "/contents" + '/' + path;

                if (isRelative) {
                    // A relative source is resolved against the API path of the current file, so
                    // "img/x.png" next to "docs/README.md" becomes ".../contents/docs/img/x.png".
                    apiUrl = new URI(apiUrl).resolve(src).toString();
                }

                GitHubRequest request = createMarkdownRequest(apiUrl, branch);
                client.setHeaderAccept("application/vnd.github.v3.text+json");//To get the raw data download_url
                String content;
                try (InputStream stream = client.getStream(request)) {
                    content = IOUtils.toString(stream, StandardCharsets.UTF_8);//content is the json api response after private url resolved
                }
                result = JsonParser.parseString(content).getAsJsonObject().get("download_url").getAsString();//parse the content and get the download_url to download the image
            }
        } catch (Exception e) {
            log.debug(String.format("Failed to resolve link %s: %s", src, e.getMessage()));
        }

        return result;
    }

    /**
     * Parses the rendered HTML and rewrites each img src and each a href through processLink. The
     * map is keyed by the raw attribute value, so a repeated value is resolved only once. The body
     * is then cleaned against markdownSafelist with GITHUB_URL as the base URI, and the cleaned
     * HTML is returned.
     */
    private String processLinks(MohamiGitHubClient client, Integer token, String user, String repo, String path, String branch, String renderedMarkdown) {
        Document doc = Jsoup.parse(renderedMarkdown);
        Map<String, String> relativeUrlMap = new HashMap<>();

        Elements imgs = doc.select("img");
        for (Element img : imgs) {
            String src = img.attr("src");
            relativeUrlMap.computeIfAbsent(src, download_url -> processLink(client, token, user, repo, path, branch, src, true));
            img.attr("src", relativeUrlMap.get(src));
        }

        Elements aTags = doc.select("a");
        for (Element a : aTags) {
            // Every anchor is set to open in the parent frame, so plain and fragment links leave
            // the frame instead of loading inside it.
            a.attr("target", "_parent"); // prevent from running in the iframe (escape iframe)

            String href = a.attr("href");
            relativeUrlMap.computeIfAbsent(href, download_url -> processLink(client, token, user, repo, path, branch, href, false));
            if (!href.equals(relativeUrlMap.get(href))) {
                a.attr("href", relativeUrlMap.get(href));
                a.attr("target", "_blank"); // only change when the link was rewritten
            }
        }

        return Jsoup.clean(doc.body().html(), GITHUB_URL, markdownSafelist());
    }

    /**
     * Extends the relaxed safelist with the class, id, align, target, rel, name and lang
     * attributes used in rendered Markdown. Relative links are kept instead of being removed
     * during cleaning.
     */
    private static Safelist markdownSafelist() {
        return Safelist.relaxed()
                .addAttributes(":all", "class", "id", "align")
                .addAttributes("a", "target", "rel", "name")
                .addAttributes("pre", "lang")
                .preserveRelativeLinks(true);
    }

    /**
     * When the token has a URL other than "github.com", it replaces the given base, including the
     * raw content base.
     */
    private String buildUrl(String template, Integer token, String githubUrl, String... args) {
        if (token != null) {
            GithubToken githubToken = activeObjects.get(GithubToken.class, token);
            if (!StringUtils.isEmpty(githubToken.getUrl()) && !githubToken.getUrl().equals("github.com")) {
                githubUrl = githubToken.getUrl();
            }
        }

        List<Object> params = new ArrayList<>();
        params.add(githubUrl);
        params.addAll(Arrays.asList(args));
        return String.format(template, params.toArray());
    }

    /**
     * A null token gives an anonymous client for the default host. Otherwise the stored record
     * must exist, or GithubTokenNotFoundException is thrown. A URL other than "github.com"
     * supplies host, port and protocol for the client, and the record's token is set as the OAuth2
     * token. Every client gets the connection and socket timeouts from Confluence's global HTTP
     * settings.
     */
    private MohamiGitHubClient createClient(Integer token) throws GithubTokenNotFoundException {
        MohamiGitHubClient client;

        if (token == null) {
            client = new MohamiGitHubClient();
        } else {
            GithubToken githubToken = activeObjects.get(GithubToken.class, token);

            if (githubToken == null)
                throw new GithubTokenNotFoundException("Access token " + token + " not found");

            String githubUrl = githubToken.getUrl();

            if (StringUtils.isNotEmpty(githubUrl) && !githubUrl.equals("github.com")) {
                URL url;
                try {
                    url = new URL(githubUrl);
                } catch (MalformedURLException e) {
                    // This should not happen
                    log.error("URL is malformed. This shouldn't happen so we're going to fail right here.");
                    throw new RuntimeException("URL is malformed. This shouldn't happen so we're going to fail right " +
                            "here.");
                }
                client = new MohamiGitHubClient(url.getHost(), url.getPort(), url.getProtocol()); // custom host from the token's URL
            } else {
                client = new MohamiGitHubClient();
            }

            client.setOAuth2Token(githubToken.getToken());
        }

        ConfluenceHttpParameters confluenceHttpParameters = settingsManager.getGlobalSettings()
                .getConfluenceHttpParameters();
        client.setConnectTimeout(confluenceHttpParameters.getConnectionTimeout());
        client.setReadTimeout(confluenceHttpParameters.getSocketTimeout());
        return client;
    }

    /**
     * Parses "key=value&key=value" into a map. Pieces that do not split into exactly two parts are
     * skipped, and a repeated key joins its values with "|", so "labels=bug&labels=ui" gives
     * labels "bug|ui".
     */
    private Map<String, String> getParameterMap(String query) {
        if (StringUtils.isEmpty(query)) {
            return Collections.emptyMap();
        }
        Map<String, String> result = new HashMap<>();
        String[] paramsAndValues = query.split("&");
        for (String paramAndValue : paramsAndValues) {
            String[] pair = paramAndValue.split("=");
            if (pair.length == 2) {
                result.merge(pair[0], pair[1], (v1, v2) -> v1 + "|" + v2);
            }
        }
        return result;
    }

    /**
     * Chooses the unit from the base-1024 logarithm of the size. For example, 1536 gives log 1.06,
     * which is truncated to 1, so 1536/1024 prints as "1.5 kB". A size of zero or less prints "0".
     */
    private String readableFileSize(long size) {
        if (size <= 0) return "0";
        final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }


    /**
     * The whole text must be digits, optionally followed by "-" and more digits.
     */
    private boolean isLinesParamValid(String linesParam) {
        // regex match against following formats
        // ex. [12-45]  OR [4030-]  OR [230]
        Pattern paramPattern = Pattern.compile("^\\d+(-\\d*)?$");
        Predicate<String> predicate = paramPattern.asPredicate();

        return predicate.test(linesParam);
    }

    /**
     * Each piece must be digits, which isLinesParamValid checks first; otherwise Integer.valueOf
     * would throw.
     */
    private List<Integer> getLinesRangeList(String linesParam) {
        // split start number and end number with the delimiter '-'
       return Arrays.asList(linesParam.split("-")).stream().map(Integer::valueOf).collect(Collectors.toList());
    }

    private List<String> getFileLinesList(String content) {
        // split the content into its lines
        Pattern pattern =  Pattern.compile("\\R");
        Stream<String> lines = pattern.splitAsStream(content);

        return lines.collect(Collectors.toList());
    }

    /**
     * Throws when the token id has no record; otherwise returns the stored URL, which may be
     * empty.
     */
    private String getGithubUrl(Integer token) throws GithubTokenNotFoundException {
        GithubToken githubToken = activeObjects.get(GithubToken.class, token);

        if (githubToken == null)
            throw new GithubTokenNotFoundException(i18nResolver.getText(ACCESS_TOKEN_NOT_FOUND));

        return githubToken.getUrl();
    }

}
