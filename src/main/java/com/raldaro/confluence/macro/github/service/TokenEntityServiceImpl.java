/*
 * Spring component that fulfils the token service by querying ActiveObjects for GithubToken rows.
 * The ActiveObjects instance comes from the host through constructor injection, and each call runs
 * inside a transaction.
 */
package com.raldaro.confluence.macro.github.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.raldaro.confluence.macro.github.model.GithubToken;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class TokenEntityServiceImpl implements TokenEntityService {

	@ComponentImport
	private final ActiveObjects activeObjects;

	@Autowired
	public TokenEntityServiceImpl(final ActiveObjects activeObjects) {
		this.activeObjects = activeObjects;
	}

	@Transactional
	@Override
	public List<GithubToken> getTokens() {
		// A find with no query loads every GithubToken row, so the result grows with the table and
		// is empty when none are stored.
		final GithubToken[] tokens = activeObjects.find(GithubToken.class);
		// Arrays.asList wraps the array in a fixed-size list, so callers cannot add or remove
		// elements.
		return Arrays.asList(tokens);

	}

}
