// Stand-in for Confluence's API: only the members the plugin calls.
package com.atlassian.migration.app.gateway;

import java.io.OutputStream;

public interface AppCloudForgeMigrationGateway {
    String getTransferId();

    OutputStream createAppData(String label);

    void completeExport();
}
