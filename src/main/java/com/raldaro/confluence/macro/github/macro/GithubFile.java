/*
 * Renders a single file from a GitHub repository as a Confluence block macro. execute first runs
 * the inherited license check, which throws before anything else if the license is invalid. It
 * then reads the macro parameters and hands a deferred fetch to getMacroData. getMacroData loads
 * the file resources, runs the fetch and renders the result through the file template, or through
 * an error template on failure.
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

public class GithubFile extends GithubMacro {
    private static final String TEMPLATE_KEY = "com.raldaro.confluence.macro.github.raldaro-github-macros:github-file-macro-template";
    private static final String RESOURCE_KEY = "com.raldaro.confluence.macro.github.raldaro-github-macros:github-file-resources";
    private static final String TEMPLATE = "raldaro.github.macros.file";
    private static final String LINES = "lines";
    private static final String HIDE_LINES = "hideLines";

    @Inject
    public GithubFile(GithubService githubService,
                      LicenseManager licenseManager,
                      @ComponentImport PageBuilderService pageBuilderService,
                      @ComponentImport I18nResolver i18nResolver,
                      @ComponentImport SoyTemplateRenderer soyTemplateRenderer) {
        super(soyTemplateRenderer, pageBuilderService, licenseManager, i18nResolver, githubService);
    }

    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
        super.execute(parameters, body, conversionContext);

        final String user = parameters.get("user");
        // getOrDefault only covers a missing key: an absent branch becomes "master", but a key
        // mapped to null stays null.
        final String branch = parameters.getOrDefault("branch", "master");
        final String repo = parameters.get("repo");
        final String path = parameters.get("path");
        final String tokenParam = parameters.get("token");
        // An absent token passes null on. A present one must be an integer: "abc" makes parseInt
        // throw NumberFormatException here, outside getMacroData's catch.
        final Integer tokenRequired = tokenParam == null ? null : Integer.parseInt(tokenParam);
        String lines = parameters.get(LINES);
        // parseBoolean is true only for "true" in any letter case, so a missing or other value
        // gives false.
        boolean hideLines = Boolean.parseBoolean(parameters.get(HIDE_LINES));

        return super.getMacroData(RESOURCE_KEY, TEMPLATE_KEY, TEMPLATE, () -> this.githubService.getFileContext(user, branch, repo, path, tokenRequired, lines, hideLines));
    }
}
