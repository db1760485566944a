// Stand-in for Confluence's API: only the members the plugin calls.
package com.atlassian.plugin.spring.scanner.annotation.imports;

public @interface ComponentImport {
}
