/*
 * Renders a Markdown file from a GitHub repository as a Confluence block macro. execute passes the
 * inherited license check and reads user, branch, repo, path and token. getMacroData then requires
 * the markdown resources and renders the map returned by getMarkdown through the markdown
 * template. Failures are turned into an error box.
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

public class GithubMarkdown extends GithubMacro {


    private static final String TEMPLATE_KEY = "com.raldaro.confluence.macro.github.raldaro-github-macros:github-markdown-macro-template";
    private static final String RESOURCE_KEY = "com.raldaro.confluence.macro.github.raldaro-github-macros:github-markdown-resources";
    private static final String TEMPLATE = "raldaro.github.macros.markdown";

    @Inject
    public GithubMarkdown(GithubService githubService,
                          LicenseManager licenseManager,
                          @ComponentImport PageBuilderService pageBuilderService,
                          @ComponentImport I18nResolver i18nResolver,
                          SoyTemplateRenderer soyTemplateRenderer) {
        super(soyTemplateRenderer, pageBuilderService, licenseManager, i18nResolver, githubService);
    }

    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
        // Called only for its license check: it throws MacroExecutionException when the license is
        // invalid, so no parameters are read and no request is made.
        super.execute(parameters, body, conversionContext);

        final String user = parameters.get("user");
        // An absent branch key defaults to "master".
        final String branch = parameters.getOrDefault("branch", "master");
        final String repo = parameters.get("repo");
        final String path = parameters.get("path");
        final String tokenParam = parameters.get("token");
        // Null when no token parameter is given; a non-integer value throws NumberFormatException
        // before getMacroData can render an error.
        final Integer tokenRequired = tokenParam == null ? null : Integer.parseInt(tokenParam);

        return super.getMacroData(RESOURCE_KEY, TEMPLATE_KEY, TEMPLATE, () -> githubService.getMarkdown(user, branch, repo, path, tokenRequired));
    }
}
