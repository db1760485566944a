// Stand-in for Confluence's API: only the members the plugin calls.
package com.atlassian.migration.app.gateway;

public class MigrationDetailsV1 {
    private final String migrationId;

    public MigrationDetailsV1(String migrationId) {
        this.migrationId = migrationId;
    }
}
