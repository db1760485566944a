// Stand-in for Confluence's API: only the members the plugin calls.
package com.atlassian.migration.app.listener;

import com.atlassian.migration.app.AccessScope;
import com.atlassian.migration.app.gateway.AppCloudForgeMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import java.util.Set;
import java.util.UUID;

public interface DiscoverableForgeListener {
    String getCloudAppKey();

    Set<AccessScope> getDataAccessScopes();

    UUID getForgeAppId();

    String getForgeEnvironmentName();

    void onStartAppMigration(AppCloudForgeMigrationGateway gateway, MigrationDetailsV1 migrationDetails);
}
