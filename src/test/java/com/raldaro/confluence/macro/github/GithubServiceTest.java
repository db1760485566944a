/*
 * Calls GithubService's context builders directly as beans of the shared host and checks the maps
 * the macros render from: line ranges, file facts, issue and pull request filtering with counts,
 * and Markdown link rewriting. The data is the repository and issue list written by
 * TestEnvironment. SettingsService is the same bean that HostJobsTest changes over REST, so
 * resetSettings restores the global limit and URL resolving after each test here.
 */
package com.raldaro.confluence.macro.github;

import static com.raldaro.confluence.macro.github.TestEnvironment.GITHUB;
import static com.raldaro.confluence.macro.github.TestEnvironment.TOKEN_ID;
import static com.raldaro.confluence.macro.github.TestEnvironment.bean;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.raldaro.confluence.macro.github.exception.GithubBadResponseException;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.egit.github.core.Issue;
import org.junit.After;
import org.junit.Test;

/** The rules that the macros' data rests on, against the GitHub API stand-in. */
public class GithubServiceTest {
    private final GithubService service = bean(GithubService.class);
    private final SettingsService settings = bean(SettingsService.class);
    /**
     * getFileContext and the other context methods take the token id as a number, while
     * TestEnvironment keeps the id as the text parsed from the REST listing.
     */
    private final int token = Integer.parseInt(TOKEN_ID);

    @After
    public void resetSettings() {
        // "0" is the no-limit value, as globalLimitAppliesOnlyWithoutLinesAndZeroMeansNone shows,
        // and resolving private URLs is on by default.
        settings.setGlobalLimitLines("0");
        settings.setResolvePrivateUrls(true);
    }

    private Map<String, Object> file(String lines) throws Exception {
        // The last argument is false here; branchAndFileFacts passes true and gets a hide_lines
        // entry back.
        return service.getFileContext("alice", "master", "demo", "hello.txt", token, lines, false);
    }

    @Test
    public void linesSelectARangeAndNumberItFromItsStart() throws Exception {
        // hello.txt has five lines. "2-3" keeps lines two and three, lines_start_num is the text
        // "2", and linecount is the Integer 2.
        Map<String, Object> range = file("2-3");
        assertEquals("line two\nline three", range.get("content"));
        assertEquals("2", range.get("lines_start_num"));
        assertEquals(2, range.get("linecount"));
        Map<String, Object> fromLine = file("4-");
        assertEquals("line four\nline five", fromLine.get("content"));
        assertEquals("4", fromLine.get("lines_start_num"));
        assertEquals("line one\nline two", file("2").get("content"));
        assertEquals("line one\nline two\nline three\nline four\nline five", file("9").get("content"));
        // An end beyond the last line is cut off, so "4-99" gives the same two lines as "4-".
        assertEquals("line four\nline five", file("4-99").get("content"));
    }

    @Test
    public void globalLimitAppliesOnlyWithoutLinesAndZeroMeansNone() throws Exception {
        // With no lines value and a limit of 0, all five lines come back.
        assertEquals(5, file(null).get("linecount"));
        settings.setGlobalLimitLines("3");
        // An empty lines value is treated like null, so the limit of 3 applies. An explicit range
        // such as "5-" ignores the limit.
        assertEquals("line one\nline two\nline three", file("").get("content"));
        assertEquals("line five", file("5-").get("content"));
    }

    @Test
    public void badOrOutOfRangeLinesAreRefused() {
        // MacroTest expects these same texts inside the error template.
        assertEquals("The lines parameter must be N, N- or N-M, for example 10, 10- or 10-20.",
                assertThrows(GithubBadResponseException.class, () -> file("abc")).getMessage());
        // The range "6-" starts after the fifth and last line.
        assertEquals("The lines parameter is outside the file.",
                assertThrows(GithubBadResponseException.class, () -> file("6-")).getMessage());
        assertThrows(GithubBadResponseException.class, () -> file("5-9"));
    }

    @Test
    public void branchAndFileFacts() throws Exception {
        // On the dev branch hello.txt holds "dev branch\n", which is 10 characters plus a newline,
        // hence filesize "11 B". The url uses the blob path for the dev branch.
        Map<String, Object> dev = service.getFileContext("alice", "dev", "demo", "hello.txt", token, null, true);
        assertEquals("dev branch\n", dev.get("content"));
        assertEquals("nohljsln", dev.get("hide_lines"));
        assertEquals("11 B", dev.get("filesize"));
        assertEquals(GITHUB.url() + "/alice/demo/blob/dev/hello.txt", dev.get("url"));
    }

    /**
     * The context map holds Object values, so the cast is unchecked. Both the issue and pull
     * request contexts keep their entries as egit Issue objects under "issues".
     */
    private static List<Integer> numbers(Map<String, Object> data) {
        @SuppressWarnings("unchecked")
        List<Issue> issues = (List<Issue>) data.get("issues");
        return issues.stream().map(Issue::getNumber).collect(Collectors.toList());
    }

    @Test
    public void issuesLeaveOutPullRequestsAlsoFromTheCounts() throws Exception {
        // A null query defaults to open issues only. Entry 3 is also open but carries pull_request
        // data, so it is left out, and the open count is the Long 1.
        Map<String, Object> open = service.getIssuesContext("alice", "demo", null, token);
        assertEquals(List.of(1), numbers(open));
        assertEquals(1L, open.get("open"));
        Map<String, Object> all = service.getIssuesContext("alice", "demo", "state=all", token);
        // With state=all only issues 1 and 2 are listed. The closed count of 1 is issue 2 alone,
        // with the closed pull requests 4 and 5 not counted.
        assertEquals(List.of(1, 2), numbers(all));
        assertEquals(1L, all.get("closed"));
        // The query link appends q=is:issue to the given query.
        assertEquals(GITHUB.url() + "/alice/demo/issues?state=all&q=is:issue", all.get("query_url"));
    }

    @Test
    public void pullRequestStateFilters() throws Exception {
        // For pull requests a null query lists 3, 4 and 5, both open and closed, and the closed
        // count of 2 is entries 4 and 5.
        Map<String, Object> all = service.getPullRequestsContext("alice", "demo", null, token);
        assertEquals(List.of(3, 4, 5), numbers(all));
        assertEquals(2L, all.get("closed"));
        // merged keeps only 4, the one pull request with a non-null merged_at. "closed, unmerged"
        // keeps 5, which is closed with a null merged_at.
        Map<String, Object> merged = service.getPullRequestsContext("alice", "demo", "state=merged", token);
        assertEquals(List.of(4), numbers(merged));
        assertEquals(1L, merged.get("closed"));
        assertEquals(List.of(5), numbers(service.getPullRequestsContext("alice", "demo", "state=closed, unmerged", token)));
    }

    @Test
    public void markdownLinksAndImagesAreRewrittenAndResolvedWhenTheSettingIsOn() throws Exception {
        // docs/README.md links to setup.md and img/logo.png relative to docs/. The link becomes a
        // blob URL and the image a raw URL, and the table renders as HTML.
        String body = (String) service.getMarkdown("alice", "master", "demo", "docs/README.md", token).get("body");
        assertTrue(body, body.contains("<th>a</th>"));
        assertTrue(body, body.contains("href=\"" + GITHUB.url() + "/alice/demo/blob/master/docs/setup.md\""));
        assertTrue(body, body.contains("src=\"" + GITHUB.url() + "/alice/demo/raw/master/docs/img/logo.png\""));
        // With resolving off, the image URL has no raw segment.
        settings.setResolvePrivateUrls(false);
        body = (String) service.getMarkdown("alice", "master", "demo", "docs/README.md", token).get("body");
        assertTrue(body, body.contains("src=\"" + GITHUB.url() + "/alice/demo/master/docs/img/logo.png\""));
    }

    @Test
    public void aGithubComTokenLinksToGithubCom() throws Exception {
        // This adds a second token to the shared host, with a github.com address.
        int githubCom = Integer.parseInt(TestEnvironment.addToken("https://github.com/alice"));
        // buildUrl is reached by reflection with setAccessible. The format gets the base URL and
        // then the four path parts in order.
        Method buildUrl = GithubService.class.getDeclaredMethod("buildUrl", String.class, Integer.class, String.class, String[].class);
        buildUrl.setAccessible(true);
        assertEquals("https://github.com/alice/demo/blob/master/a.txt", buildUrl.invoke(service,
                "%s/%s/%s/blob/%s/%s", githubCom, "https://github.com", new String[]{"alice", "demo", "master", "a.txt"}));
    }
}
