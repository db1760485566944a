/*
 * Drives the plugin over HTTP on the shared host: the token and settings REST resources, the
 * config and getting-started servlets and the migration export. The upgrade task is checked on
 * hosts of its own. call returns the status and the body or redirect target, and http also
 * requires a 2xx. Requests as admin succeed. Another user name is refused, with 500 from REST and
 * 404 from the servlets and the export. Changed settings are set back because the host is shared
 * with the other test classes.
 */
package com.raldaro.confluence.macro.github;

import static com.raldaro.confluence.macro.github.TestEnvironment.GITHUB;
import static com.raldaro.confluence.macro.github.TestEnvironment.HOST;
import static com.raldaro.confluence.macro.github.TestEnvironment.bean;
import static com.raldaro.confluence.macro.github.TestEnvironment.call;
import static com.raldaro.confluence.macro.github.TestEnvironment.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raldaro.confluence.macro.github.model.GithubToken;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import org.junit.Test;

import standin.ConfluenceHost;

/** The REST resources, servlets, upgrade task and export, as the Confluence stand-in serves them. */
public class HostJobsTest {
    private static final String TOKENS = "/rest/github-macros/1.0/token";
    private static final String SETTINGS = "/rest/github-macros/1.0/settings";

    @Test
    public void administratorsManageTokensWhoseValuesAreNeverListed() throws Exception {
        String id = TestEnvironment.addToken("https://github.com/some/where");
        // The listing works without a user and always shows token as null. A full github.com
        // address is listed as just "github.com".
        assertTrue(http("GET", TOKENS, null, null).contains("{\"id\":" + id + ",\"name\":\"n\",\"token\":null,\"url\":\"github.com\"}"));
        // The PUT body has no token field. The name and the non-github.com url are stored as
        // given.
        http("PUT", TOKENS, "admin", "{\"id\":" + id + ",\"name\":\"renamed\",\"url\":\"https://ghe.example\"}");
        assertTrue(http("GET", TOKENS, null, null).contains("{\"id\":" + id + ",\"name\":\"renamed\",\"token\":null,\"url\":\"https://ghe.example\"}"));
        // Neither a non-administrator DELETE nor an anonymous POST is allowed; both answer 500.
        assertTrue(call("DELETE", TOKENS + "?id=" + id, "bob", null).startsWith("500"));
        assertTrue(call("POST", TOKENS, null, "{\"name\":\"x\",\"token\":\"y\",\"url\":\"z\"}").startsWith("500"));
        http("DELETE", TOKENS + "?id=" + id, "admin", null);
        // The trailing comma after the id keeps, for example, id 1 from matching id 12.
        assertFalse(http("GET", TOKENS, null, null).contains("\"id\":" + id + ","));
    }

    @Test
    public void urlCheckAnswersValidRedirectOrError() throws Exception {
        String check = TOKENS + "/validate-url?url=";
        // A URL that answers directly is valid, with no suggestion or error.
        assertEquals("{\"valid\":true,\"suggestion\":null,\"error\":null}", http("GET", check + GITHUB.url() + "/alice/demo/raw/master/hello.txt", "admin", null));
        // The getting-started servlet redirects, so the check answers not valid and offers the
        // redirect target as the suggestion.
        assertEquals("{\"valid\":false,\"suggestion\":\"https://docs.vendor.example/doc\",\"error\":null}",
                http("GET", check + "localhost:" + HOST.port() + "/plugins/servlet/github-macros/getting-started", "admin", null));
        // A host name that cannot be resolved gives the error text instead.
        assertEquals("{\"valid\":false,\"suggestion\":null,\"error\":\"This host is unknown.\"}", http("GET", check + "no-such-host.invalid", "admin", null));
        assertTrue(call("GET", check + GITHUB.url() + "/alice/demo/raw/master/hello.txt", "bob", null).startsWith("500"));
    }

    @Test
    public void settingsChangeThroughRest() throws Exception {
        SettingsService settings = bean(SettingsService.class);
        // DELETE turns the setting off and PUT turns it on. Reading the bean shows the REST
        // resource writes the same settings that GithubService reads.
        http("DELETE", SETTINGS + "/resolve-private-urls", "admin", null);
        assertFalse(settings.getResolvePrivateUrls());
        http("PUT", SETTINGS + "/resolve-private-urls", "admin", null);
        assertTrue(settings.getResolvePrivateUrls());
        http("PUT", SETTINGS + "/global-limit-lines/25", "admin", null);
        assertEquals("25", settings.getGlobalLimitLines());
        assertTrue(call("PUT", SETTINGS + "/global-limit-lines/1", "bob", null).startsWith("500"));
        // This puts the limit back to 0, which the other tests assume.
        http("PUT", SETTINGS + "/global-limit-lines/0", "admin", null);
    }

    @Test
    public void configPageIsForAdministratorsOnly() throws Exception {
        String page = http("GET", "/plugins/servlet/github-macros/config", "admin", null);
        // The page shows the current values, so this relies on the defaults having been restored
        // by the other tests.
        assertTrue(page, page.contains("id=\"resolve-private-urls\" checked>") && page.contains("id=\"global-limit-lines\" value=\"0\">"));
        assertTrue(page, page.endsWith("<script src=\"/download/resources/" + Constants.PLUGIN_KEY + ":config-resources/config.js\"></script>"));
        // An anonymous request is sent to the login page, with os_destination set to the
        // URL-encoded config address.
        assertEquals("302 http://localhost:" + HOST.port() + "/login.action?os_destination=http%3A%2F%2Flocalhost%3A" + HOST.port()
                + "%2Fplugins%2Fservlet%2Fgithub-macros%2Fconfig", call("GET", "/plugins/servlet/github-macros/config", null, null));
        // A signed-in non-administrator gets 404 rather than the login redirect.
        assertTrue(call("GET", "/plugins/servlet/github-macros/config", "bob", null).startsWith("404"));
    }

    @Test
    public void gettingStartedRedirectsToTheDocumentation() throws Exception {
        assertEquals("302 https://docs.vendor.example/doc", call("GET", "/plugins/servlet/github-macros/getting-started", null, null));
    }

    @Test
    public void upgradeTaskRewritesGithubComUrlsOnce() throws Exception {
        // Its own data directory keeps this host's database across stop and restart, apart from
        // the shared host.
        File data = Files.createTempDirectory("upgrade").toFile();
        ConfluenceHost host = new ConfluenceHost(0, data, Set.of());
        ActiveObjects ao = host.context.getBean(ActiveObjects.class);
        // The token is stored through ActiveObjects directly, bypassing REST, with a full
        // github.com address.
        GithubToken token = ao.create(GithubToken.class, ImmutableMap.of("TOKEN", "t", "NAME", "n", "URL", "https://github.com/alice"));
        int id = token.getID();
        // Stores build "1" under PLUGIN_KEY + ":build" before the restart, and after the restart
        // the url reads "github.com".
        host.context.getBean(PluginSettingsFactory.class).createGlobalSettings().put(Constants.PLUGIN_KEY + ":build", "1");
        host.stop();
        host = new ConfluenceHost(0, data, Set.of());
        ao = host.context.getBean(ActiveObjects.class);
        token = ao.get(GithubToken.class, id);
        assertEquals("github.com", token.getUrl());
        // After setting the long form again, a third start leaves it unchanged, so the rewrite did
        // not run a second time.
        token.setUrl("https://github.com/alice");
        token.save();
        host.stop();
        host = new ConfluenceHost(0, data, Set.of());
        assertEquals("https://github.com/alice", host.context.getBean(ActiveObjects.class).get(GithubToken.class, id).getUrl());
        host.stop();
    }

    @Test
    public void migrationExportWritesSettingsAndTokensThenCompletes() throws Exception {
        assertTrue(call("POST", "/admin/migration-export", "bob", null).startsWith("404"));
        String answer = http("POST", "/admin/migration-export", "admin", null);
        assertTrue(answer, answer.endsWith("export completed: true\n"));
        // Takes the file path printed after "app data in", up to the following comma.
        String file = answer.replaceAll("(?s).*app data in (\\S+),.*", "$1");
        JsonObject data = JsonParser.parseString(Files.readString(new File(file).toPath())).getAsJsonObject();
        assertTrue(data.get("resolvePrivateUrls").getAsBoolean());
        assertEquals("0", data.get("globalLines").getAsString());
        // Unlike the REST listing, the export includes the secret token value. The tokens entry is
        // itself a JSON string.
        assertTrue(data.get("tokens").getAsString().contains("{\"tokenName\":\"n\",\"token\":\"secret\",\"githubURL\":\"" + GITHUB.url()
                + "\",\"tokenId\":" + TestEnvironment.TOKEN_ID + "}"));
    }
}
