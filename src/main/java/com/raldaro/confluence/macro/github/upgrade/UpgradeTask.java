/*
 * SAL plugin upgrade task, exported as a service so the plugin framework can find and run it. It
 * loads every stored GithubToken inside one ActiveObjects transaction and replaces each url with
 * its normalized form. Only urls whose parsed host is exactly github.com change.
 */
package com.raldaro.confluence.macro.github.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.raldaro.confluence.macro.github.model.GithubToken;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Rewrites stored token urls that point at github.com to just github.com.
 */
@Named
@ExportAsService
public class UpgradeTask implements PluginUpgradeTask {
	private final ActiveObjects ao;

	@Inject
	public UpgradeTask(@ComponentImport ActiveObjects ao) {
		this.ao = ao;
	}

	@Override
	public int getBuildNumber() {
		// SAL runs this task when the plugin's recorded build number is below 2.
		return 2;
	}

	@Override
	public String getShortDescription() {
		return "Converting github tokens to use proper github.com url.";
	}

	@Override
	public Collection<Message> doUpgrade() throws Exception {
		updateGithubTokens();

		// An empty message list reports that the upgrade finished without warnings.
		return Collections.emptyList();
	}

	@Override
	public String getPluginKey() {
		return "com.raldaro.confluence.macro.github.raldaro-github-macros";
	}

	private void updateGithubTokens() {
		// Running everything in one transaction makes all token saves commit or roll back
		// together.
		ao.executeInTransaction(() -> {
			GithubToken[] githubTokens = ao.find(GithubToken.class);

			for (GithubToken githubToken : githubTokens) {
				String url = githubToken.getUrl();

				// Every row is saved, even when its url is unchanged.
				githubToken.setUrl(sanitizeUrl(url));
				githubToken.save();
			}

			// The transaction callback must return a value, and nothing is needed here.
			return null;
		});
	}

	/**
	 * Returns "github.com" for urls whose host is github.com; any other or malformed url is returned unchanged.
	 */
	private String sanitizeUrl(String stringUrl) {
		URL url;
		try {
			url = new URL(stringUrl);
		} catch (MalformedURLException e) {
			return stringUrl;
		}

		String host = url.getHost();

		if (host.equals("github.com")) {
			return "github.com";
		}

		return stringUrl;
	}
}
