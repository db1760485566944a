/*
 * Renders a repository's GitHub issues, filtered by the query parameter, as a Confluence block
 * macro. execute passes the inherited license check and reads the user, repo, query and token
 * parameters. It then gives getMacroData a lambda that calls getIssuesContext only after the issue
 * resources are required. A failed call is therefore caught there and rendered as an error box
 * instead of propagating.
 */
package com.raldaro.confluence.macro.github.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.raldaro.confluence.macro.github.GithubService;
import com.raldaro.confluence.macro.github.LicenseManager;

import java.util.Map;

import javax.inject.Inject;

public class GithubIssueList extends GithubMacro {
    private static final String TEMPLATE_KEY = "com.raldaro.confluence.macro.github.raldaro-github-macros:github-issues-macro-template";
    private static final String RESOURCE_KEY = "com.raldaro.confluence.macro.github.raldaro-github-macros:github-issues-resources";
    private static final String TEMPLATE = "raldaro.github.macros.githubIssues";

    @Inject
    public GithubIssueList(@ComponentImport SoyTemplateRenderer soyTemplateRenderer,
                           @ComponentImport PageBuilderService pageBuilderService,
                           LicenseManager licenseManager,
                           @ComponentImport I18nResolver i18nResolver,
                           GithubService githubService) {
        super(soyTemplateRenderer, pageBuilderService, licenseManager, i18nResolver, githubService);
    }

    @Override
    public String execute(Map<String, String> map, String body, ConversionContext conversionContext) throws MacroExecutionException {
        // The return value is ignored. The call matters because it throws MacroExecutionException
        // when the license is not valid, stopping before any GitHub request.
        super.execute(map, body, conversionContext);
        final String user = map.get("user");
        final String repo = map.get("repo");
        final String query = map.get("query");
        final String tokenParam = map.get("token");
        // A missing token gives null; a non-integer token throws NumberFormatException from
        // parseInt.
        final Integer tokenRequired = tokenParam == null ? null : Integer.parseInt(tokenParam);

        return super.getMacroData(RESOURCE_KEY, TEMPLATE_KEY, TEMPLATE, () -> githubService.getIssuesContext(user, repo, query, tokenRequired));
    }
}
