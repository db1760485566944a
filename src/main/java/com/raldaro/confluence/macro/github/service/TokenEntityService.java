/*
 * Declares read access, run within a transaction, to every stored GithubToken entity, returned as
 * one list.
 */
package com.raldaro.confluence.macro.github.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.raldaro.confluence.macro.github.model.GithubToken;

import java.util.List;

@Transactional
public interface TokenEntityService {
    List<GithubToken> getTokens();
}
