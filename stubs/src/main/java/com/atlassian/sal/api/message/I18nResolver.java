// Stand-in for Confluence's API: only the members the plugin calls.
package com.atlassian.sal.api.message;

public interface I18nResolver {
    String getText(String key);
}
