package com.raldaro.confluence.macro.github.model;

import com.atlassian.activeobjects.tx.Transactional;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

/**
 * Entity class representing table GMTokens in active objects db. Used to persist the tokens.
 * 
 */
@Table("GMTokens")
@Transactional
@Preload
public interface GithubToken extends Entity {

    String getToken();
    void setToken(String token);

    String getName();
    void setName(String name);

    String getUrl();
    void setUrl(String url);
}
