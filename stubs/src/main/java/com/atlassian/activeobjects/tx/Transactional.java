// Stand-in for Confluence's API: only the members the plugin calls.
package com.atlassian.activeobjects.tx;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Transactional {
}
