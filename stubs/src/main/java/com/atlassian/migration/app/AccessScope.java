// Stand-in for Confluence's API: only the members the plugin calls.
package com.atlassian.migration.app;

public enum AccessScope {
    APP_DATA_OTHER, PRODUCT_DATA_OTHER, MIGRATION_TRACING_IDENTITY, MIGRATION_TRACING_PRODUCT
}
