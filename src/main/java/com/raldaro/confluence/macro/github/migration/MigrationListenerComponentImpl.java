/*
 * Exports this plugin's GitHub tokens and two global settings to a Forge cloud app during a
 * Migration Assistant run. The migration framework reads the identity getters to route the data
 * and check scopes. It then calls onStartAppMigration, which combines SettingsService values with
 * the token array from buildAppDataToMigrate into one JSON object. That object is written as a
 * single app-data stream under the gateway's transfer id, and completeExport is called afterwards.
 * Any exception is logged and swallowed, so completeExport is skipped when building or writing the
 * payload fails.
 */
package com.raldaro.confluence.macro.github.migration;

import com.atlassian.migration.app.AccessScope;
import com.atlassian.migration.app.gateway.AppCloudForgeMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.migration.app.listener.DiscoverableForgeListener;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.raldaro.confluence.macro.github.Constants;
import com.raldaro.confluence.macro.github.SettingsService;
import com.raldaro.confluence.macro.github.model.GithubToken;
import com.raldaro.confluence.macro.github.service.TokenEntityService;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@ExportAsService
@Slf4j
@Component
public class MigrationListenerComponentImpl implements DiscoverableForgeListener {

    /**
     * Serializes only the migration details for the log; the payloads use their own Gson
     * instances.
     */
    private final Gson gson = new Gson();  //generic gson object

    @Inject
    public MigrationListenerComponentImpl(TokenEntityService tokenEntityService, SettingsService settingsService){
        this.tokenEntityService = tokenEntityService;
        this.settingsService = settingsService;
    }
    private final TokenEntityService tokenEntityService;
    private final SettingsService settingsService;


    @Override
    public String getCloudAppKey() {
        log.info("getCloudAppKey : {}",Constants.PLUGIN_KEY);
        // The cloud app key reuses the server plugin key, so both sides share one identifier.
        return Constants.PLUGIN_KEY;  // Required  - This is the cloud app key
    }

    @Override
    public Set<AccessScope> getDataAccessScopes() {
        // Declares four scopes for the data this listener reads and sends, returned as a new
        // mutable set on each call.
        return Stream.of(AccessScope.APP_DATA_OTHER, AccessScope.PRODUCT_DATA_OTHER, AccessScope.MIGRATION_TRACING_IDENTITY, AccessScope.MIGRATION_TRACING_PRODUCT).collect(Collectors.toCollection(HashSet::new));
    }

    /* Returns Forge App's UUID.
     * */
    @Override
    public UUID getForgeAppId() {
        // UUID.fromString throws IllegalArgumentException if the constant is not a well-formed
        // UUID.
        return UUID.fromString(Constants.GMFC_CLOUD_APP_ID);
    }

    /* Returns the Forge Environment name.
        * */
    @Override
    public String getForgeEnvironmentName() {
         // The target environment is fixed, so exports always go to the production Forge
         // environment.
         return "production";
    }

    @Override
    public void onStartAppMigration(AppCloudForgeMigrationGateway forgeMigrationGateway, MigrationDetailsV1 migrationDetails) {

        /*
         * We log a migration context summary that can help with connecting logs related to the same migration.
         * */

        log.info( "GMFC data migration started. Migration context summary: " + gson.toJson(migrationDetails));

        try {
            // Collect the global settings and all tokens into one payload

            JsonObject tokensData = new JsonObject();
            /*
            * global configuration's value
            * */
            tokensData.addProperty("resolvePrivateUrls", settingsService.getResolvePrivateUrls());
            // The settings are read at export time, so the payload reflects the values current
            // when migration starts.
            tokensData.addProperty("globalLines", settingsService.getGlobalLimitLines());

            // The token array is stored as a JSON string property, so the receiver must parse the
            // tokens value a second time.
            tokensData.addProperty("tokens",buildAppDataToMigrate());
            String jsonPayload = new Gson().toJson(tokensData);

            // Create the app data
            try (OutputStream appDataStream = forgeMigrationGateway.createAppData(forgeMigrationGateway.getTransferId())) {
                appDataStream.write(jsonPayload.getBytes());
            }

            /*
             * Signal to Migration Assistant APIs that you've completed creating the Forge App data
             */
            forgeMigrationGateway.completeExport();
            log.info( "GMFC data migration completed from DC" );

        } catch (Exception e){
            // Exception messages can be null, so a placeholder keeps the log line readable.
            String errmsg = e.getMessage() != null ? e.getMessage() : "null or Unknown error";
            log.error("GMFC app data migration Exception: " + errmsg,e);
        }
    }

    /*
    * Fetch the stored tokens and serialize them as a JSON array
    * */
    public String buildAppDataToMigrate(){
        List<JsonObject> tokensData = new ArrayList<>();
        List<GithubToken> tokens = tokenEntityService.getTokens();
        // A null token list yields an empty array, serialized as "[]".
        if (tokens!=null){
            for(GithubToken token:tokens){
                JsonObject tokenData = new JsonObject();
                tokenData.addProperty("tokenName",token.getName());
                tokenData.addProperty("token",token.getToken());
                tokenData.addProperty("githubURL",token.getUrl());
                tokenData.addProperty("tokenId",token.getID());
                tokensData.add(tokenData);
            }
        }
        return new Gson().toJson(tokensData);
    }
}
