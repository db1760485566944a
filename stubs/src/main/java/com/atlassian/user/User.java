// Stand-in for Confluence's API: only the members the plugin calls.
package com.atlassian.user;

public interface User {
    String getName();
}
