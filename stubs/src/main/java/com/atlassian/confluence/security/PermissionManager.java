// Stand-in for Confluence's API: only the members the plugin calls.
package com.atlassian.confluence.security;

import com.atlassian.user.User;

public interface PermissionManager {
    boolean isConfluenceAdministrator(User user);
}
