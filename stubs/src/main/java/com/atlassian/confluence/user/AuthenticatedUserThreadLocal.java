// Stand-in for Confluence's API: only the members the plugin calls.
package com.atlassian.confluence.user;

import com.atlassian.user.User;

/** The user of the request being served; null when anonymous. */
public class AuthenticatedUserThreadLocal {
    private static final ThreadLocal<User> USER = new ThreadLocal<>();

    public static User get() {
        return USER.get();
    }

    public static void set(User user) {
        USER.set(user);
    }
}
