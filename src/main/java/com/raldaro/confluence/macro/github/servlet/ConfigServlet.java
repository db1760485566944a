/*
 * Serves the plugin's admin configuration page. A GET first passes a permission gate that either
 * lets the request through or writes a redirect or error itself. It then reads two settings from
 * SettingsService into a map, asks the page builder to include the page's web resources, and
 * renders a Soy template with that map straight into the response writer. Render failures are
 * rethrown as the servlet's own checked exceptions.
 */
package com.raldaro.confluence.macro.github.servlet;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.soy.renderer.SoyException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.user.User;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.raldaro.confluence.macro.github.SettingsService;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConfigServlet extends HttpServlet {
	private static final String TEMPLATE_KEY = "com.raldaro.confluence.macro.github.raldaro-github-macros:config-page";
	private static final String TEMPLATE = "raldaro.github.macros.config";

	private final SoyTemplateRenderer soyTemplateRenderer;
	private final LoginUriProvider loginUriProvider;
	private final PermissionManager permissionManager;
	private final PageBuilderService pageBuilderService;
	private final SettingsService settingsService;

	@Inject
	public ConfigServlet(
		@ComponentImport SoyTemplateRenderer soyTemplateRenderer,
		@ComponentImport LoginUriProvider loginUriProvider,
		@ComponentImport PermissionManager permissionManager,
		@ComponentImport PageBuilderService pageBuilderService,
		SettingsService settingsService
	) {
		this.soyTemplateRenderer = soyTemplateRenderer;
		this.loginUriProvider = loginUriProvider;
		this.permissionManager = permissionManager;
		this.pageBuilderService = pageBuilderService;
		this.settingsService = settingsService;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// When the gate fails, the response has already been committed with a redirect or an
		// error, so nothing more may be written.
		if (!enforcePermissions(req, resp)) {
			return;
		}

		Map<String, Object> data = new HashMap<String, Object>();

		// The map keys must match the parameter names the Soy template reads.
		data.put("resolvePrivateUrls", settingsService.getResolvePrivateUrls());
		data.put("globalLimitLines", settingsService.getGlobalLimitLines());

		// The content type and charset must be set before getWriter is called, or the writer will
		// not use UTF-8.
		resp.setContentType("text/html;charset=UTF-8");
		try {
			// The resources are required before rendering so the assembled page includes them.
			pageBuilderService
				.assembler()
				.resources()
				.requireWebResource("com.raldaro.confluence.macro.github.raldaro-github-macros:config-resources");

			soyTemplateRenderer.render(resp.getWriter(), TEMPLATE_KEY, TEMPLATE, data);
		} catch (SoyException e) {
			// An IOException wrapped by the renderer, such as a failed write to the client, is
			// rethrown unwrapped. Any other cause becomes a ServletException.
			Throwable cause = e.getCause();
			if (cause instanceof IOException) {
				throw (IOException) cause;
			}
			throw new ServletException(e);
		}
	}

	/**
	 * Returns true only for a logged-in Confluence administrator. In every other case it writes
	 * the response itself and returns false.
	 */
	private boolean enforcePermissions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		User user = AuthenticatedUserThreadLocal.get();

		if (user == null) {
			// Anonymous users are sent to login with the full current request URL, so they can
			// come back here afterwards.
			resp.sendRedirect(loginUriProvider.getLoginUri(URI.create(req.getRequestURL().toString())).toASCIIString());
			return false;
		}

		if (!permissionManager.isConfluenceAdministrator(user)) {
			// Logged-in non-administrators get 404 rather than 403.
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return false;
		}

		return true;
	}
}
