/*
 * Shared base for the GitHub macros: it holds the injected Confluence services, gates rendering on
 * a license check and turns data loading into rendered HTML or an error box. Subclasses call
 * execute first for the license check. They then call getMacroData with their own resource and
 * template keys and a MacroSupplier that does the GitHub call. Every macro takes no body and
 * renders as a block.
 */
package com.raldaro.confluence.macro.github.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonSyntaxException;
import com.raldaro.confluence.macro.github.GithubService;
import com.raldaro.confluence.macro.github.LicenseManager;
import com.raldaro.confluence.macro.github.exception.GithubBadResponseException;
import com.raldaro.confluence.macro.github.exception.GithubTokenNotFoundException;

import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.egit.github.core.client.RequestException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GithubMacro implements Macro {

    private static final String ERROR_TEMPLATE_KEY = "com.raldaro.confluence.macro.github.raldaro-github-macros:github-macro-errors";
    private static final String ERROR_TEMPLATE = "raldaro.github.macros.error";
    private static final String WARNING_TEMPLATE = "raldaro.github.macros.inputerror";
    private static final Logger log = LoggerFactory.getLogger(GithubMacro.class);

    /**
     * Package-private so subclasses in this package can use the service inside their suppliers.
     */
    final GithubService githubService;
    private final SoyTemplateRenderer soyTemplateRenderer;
    private final LicenseManager licenseManager;
    private final I18nResolver i18nResolver;
    private final PageBuilderService pageBuilderService;

    public GithubMacro(@ComponentImport SoyTemplateRenderer soyTemplateRenderer,
                       @ComponentImport PageBuilderService pageBuilderService,
                       LicenseManager licenseManager,
                       @ComponentImport I18nResolver i18nResolver,
                       GithubService githubService) {
        this.soyTemplateRenderer = soyTemplateRenderer;
        this.pageBuilderService = pageBuilderService;
        this.licenseManager = licenseManager;
        this.i18nResolver = i18nResolver;
        this.githubService = githubService;
    }

    /**
     * Returns null when the license is valid; subclasses ignore the value and rely on the
     * exception, whose message is the localized license-expired text.
     */
    public String execute(Map<String, String> map, String body, ConversionContext conversionContext) throws MacroExecutionException {
        if (licenseManager.validLicense()) {
            return null;
        } else {
            throw new MacroExecutionException(i18nResolver.getText("github.macro.error.license.expired"));
        }
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }

    /**
     * The supplier runs inside the try, so an exception from the GitHub call, the resource
     * requirement or the rendering lands in the one catch. The checks run in order. A
     * RequestException as direct cause gives the input-warning template with a parameter hint. A
     * JsonSyntaxException anywhere in the cause chain gives a warning pointing at the instance
     * URL. Any other exception with a cause gives the full error template with a stack trace. One
     * without a cause gives a warning with a localized title. Checking RequestException first
     * keeps parameter mistakes from showing a stack trace.
     */
    public String getMacroData(String resourceKey, String templateKey, String template, MacroSupplier<Map<String, Object>> issueFunction) {
        try {
            pageBuilderService.assembler().resources().requireWebResource(resourceKey);
            return soyTemplateRenderer.render(templateKey, template, issueFunction.accept());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            if (e.getCause() instanceof RequestException) {
                return soyTemplateRenderer.render(ERROR_TEMPLATE_KEY, WARNING_TEMPLATE, ImmutableMap.of("error", "Error when communicating with Github. Check your parameters to make sure they're correct.", "details", e.getCause().getMessage()));
            }
            // indexOfThrowable walks the cause chain, matching the exact class only, and returns
            // -1 when it is absent.
            if (ExceptionUtils.indexOfThrowable(e, JsonSyntaxException.class) != -1) {
                return soyTemplateRenderer.render(ERROR_TEMPLATE_KEY, WARNING_TEMPLATE, ImmutableMap.of("error", "Error when communicating with Github. Check that the URL you have set for your Github instance is valid.", "details", e.getCause().getMessage()));
            }
            if (e.getCause() != null) {
                return soyTemplateRenderer.render(ERROR_TEMPLATE_KEY, ERROR_TEMPLATE, ImmutableMap.of("error", e.getMessage(), "details", e.getCause().getMessage(), "stacktrace", ExceptionUtils.getStackTrace(e)));
            } else {
                return soyTemplateRenderer.render(ERROR_TEMPLATE_KEY, WARNING_TEMPLATE, ImmutableMap.of("error", i18nResolver.getText("github.macro.config.validation.url.error.tile"), "details", e.getMessage()));
            }
        }
    }

    @FunctionalInterface
    public interface MacroSupplier<T> {
        /**
         * Unlike java.util.function.Supplier, accept may throw these two checked exceptions, so
         * the subclass lambdas can call service methods that throw them.
         */
        T accept() throws GithubTokenNotFoundException, GithubBadResponseException;
    }
}
