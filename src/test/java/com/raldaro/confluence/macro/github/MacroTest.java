/*
 * Renders each macro class through Macro.execute and its templates. Each macro is built in a child
 * bean factory over the shared host's, so a valid licence manager can be registered without
 * changing the shared context. Every call starts from the user, repo and token of
 * TestEnvironment's repository, and extra name and value pairs override them. The last test goes
 * over HTTP to the shared host instead, without that licence.
 */
package com.raldaro.confluence.macro.github;

import static com.raldaro.confluence.macro.github.TestEnvironment.GITHUB;
import static com.raldaro.confluence.macro.github.TestEnvironment.HOST;
import static com.raldaro.confluence.macro.github.TestEnvironment.TOKEN_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.macro.Macro;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.raldaro.confluence.macro.github.macro.GithubFile;
import com.raldaro.confluence.macro.github.macro.GithubIssueList;
import com.raldaro.confluence.macro.github.macro.GithubMarkdown;
import com.raldaro.confluence.macro.github.macro.GithubPullRequestList;

import io.atlassian.fugue.Option;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

/** Each macro rendered through its templates, with a licence that this test alone hands in. */
public class MacroTest {

    private static String render(Class<? extends Macro> type, String... parameters) throws Exception {
        DefaultListableBeanFactory licensed = new DefaultListableBeanFactory(HOST.context.getBeanFactory());
        // Implements the single getError method returning none, which is what makes this licence
        // count as valid.
        PluginLicense validLicense = Option::none;
        // The LicenseManager is registered in the child factory only, so the shared host's beans
        // keep their own.
        licensed.registerSingleton("licenseManager", new LicenseManager((PluginLicenseManager) () -> Option.some(validLicense)));
        // Constructor autowiring builds a new macro on each call, taking its other dependencies
        // from the parent factory.
        Macro macro = (Macro) licensed.autowire(type, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
        Map<String, String> map = new HashMap<>(Map.of("user", "alice", "repo", "demo", "token", TOKEN_ID));
        // Parameters are read in name and value pairs, so an odd count throws on parameters[i +
        // 1].
        for (int i = 0; i < parameters.length; i += 2) {
            map.put(parameters[i], parameters[i + 1]);
        }
        return macro.execute(map, "", null);
    }

    @Test
    public void fileMacroShowsTheLineRangeWithItsFacts() throws Exception {
        String html = render(GithubFile.class, "path", "hello.txt", "lines", "2-3");
        // data-start is the start of the range. The 49 B is the whole file: 9 + 9 + 11 + 10 + 10
        // bytes for the five lines with their newlines, while "2 lines" counts only the range.
        assertTrue(html, html.contains("<pre class=\"github-file-content \" data-start=\"2\">line two\nline three</pre>"));
        assertTrue(html, html.contains("<a href=\"" + GITHUB.url() + "/alice/demo/blob/master/hello.txt\" target=\"_blank\">hello.txt</a> 2 lines, 49 B"));
    }

    @Test
    public void markdownMacroShowsTheRenderedFile() throws Exception {
        String html = render(GithubMarkdown.class, "path", "docs/README.md");
        assertTrue(html, html.contains("<h1>Guide</h1>"));
        assertTrue(html, html.contains("src=\"" + GITHUB.url() + "/alice/demo/raw/master/docs/img/logo.png\""));
    }

    @Test
    public void issueListMacroShowsIssuesCountsAndQuery() throws Exception {
        String html = render(GithubIssueList.class, "query", "state=all");
        // In the href the & of the query link is escaped as &amp;, and the raw query is the link
        // text.
        assertTrue(html, html.contains("1 open, 1 closed - <a class=\"github-query\" href=\"" + GITHUB.url()
                + "/alice/demo/issues?state=all&amp;q=is:issue\" target=\"_blank\">state=all</a>"));
        // Issue links come from html_url in the issue data, so they point at github.com and not at
        // the local server.
        assertTrue(html, html.contains("<td><a href=\"https://github.com/alice/demo/issues/2\" target=\"_blank\">#2</a></td>"
                + "<td>Old typo</td><td>closed</td><td>user2</td>"));
        assertFalse(html, html.contains("#3"));
    }

    @Test
    public void pullRequestListMacroShowsMergedOnes() throws Exception {
        String html = render(GithubPullRequestList.class, "query", "state=merged");
        assertTrue(html, html.contains("0 open, 1 closed"));
        // The "<" after #1 keeps the check from matching longer numbers that start with 1.
        assertTrue(html, html.contains("#4") && !html.contains("#5") && !html.contains("#1<"));
    }

    @Test
    public void mistakesAreShownWithTheErrorTemplates() throws Exception {
        // An unknown token id turns the whole output into the warning block and nothing else.
        assertEquals("<div class=\"github-macro-warning\"><p><strong>The macro could not be shown</strong></p>"
                + "<p>Access token 999 not found</p></div>", render(GithubFile.class, "path", "hello.txt", "token", "999"));
        assertTrue(render(GithubFile.class, "path", "hello.txt", "lines", "x").contains("<p>The lines parameter must be N"));
        assertTrue(render(GithubFile.class, "path", "hello.txt", "lines", "7-").contains("<p>The lines parameter is outside the file.</p>"));
        // A missing file shows the general communication error, followed by the API's status text.
        String missing = render(GithubMarkdown.class, "path", "nothing.md");
        assertTrue(missing, missing.contains("<strong>Error when communicating with Github. Check your parameters")
                && missing.contains("<p>Not Found (404)</p>"));
    }

    @Test
    public void withoutALicenceEveryMacroRefuses() throws Exception {
        for (String macro : new String[]{"github-file", "github-markdown", "github-issues", "github-pull-requests"}) {
            // Each call also uses the unknown token 999, yet the licence message appears, so the
            // licence is checked before the token is looked up.
            assertEquals("200 <html><head></head><body><div class=\"error\">Error rendering macro '" + macro + "' : "
                            + "The GitHub macros have no valid licence. Ask your administrator to renew it.</div></body></html>",
                    TestEnvironment.call("GET", "/macro/" + macro + "?user=alice&repo=demo&path=hello.txt&token=999", "admin", null));
        }
    }
}
