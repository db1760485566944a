/*
 * Exposes admin-only REST endpoints under "settings" that switch the resolving of private URLs on
 * and off and set a global line limit. Each endpoint delegates to SettingsService only after
 * enforcePermissions confirms that the current user is a Confluence administrator. The private-URL
 * switch uses one path, with PUT enabling it and DELETE disabling it.
 */
package com.raldaro.confluence.macro.github.rest;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.user.User;
import com.raldaro.confluence.macro.github.SettingsService;

import javax.inject.Inject;
import javax.ws.rs.DELETE;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Path("settings")
@Component
public class SettingsResource {
    private final PermissionManager permissionManager;
    private final SettingsService settingsService;
	private static final Logger log = LoggerFactory.getLogger(SettingsResource.class);

    @Inject
    public SettingsResource(PermissionManager permissionManager, SettingsService settingsService) {
        this.permissionManager = permissionManager;
        this.settingsService = settingsService;
    }

    /**
     * Throws RuntimeException for any non-administrator, which stops the endpoint before any
     * setting changes.
     */
    private void enforcePermissions() {
        User user = AuthenticatedUserThreadLocal.get();
        if (!permissionManager.isConfluenceAdministrator(user))
            throw new RuntimeException("Invalid permissions");
    }

    @PUT
    @Path("resolve-private-urls")
    public void enableResolvePrivateUrls(){
        enforcePermissions();
        settingsService.setResolvePrivateUrls(true);
    }

    @DELETE
    @Path("resolve-private-urls")
    public void disableResolvePrivateUrls(){
        enforcePermissions();
        settingsService.setResolvePrivateUrls(false);
    }

    @PUT
    @Path("global-limit-lines/{limit}")
    public void setGlobalLimitLines(@PathParam("limit") String limit){
        enforcePermissions();
        try{
			log.info("Setting limit "+limit);
    	    settingsService.setGlobalLimitLines(limit);
        } catch (NumberFormatException e) {
			log.error("Error setting limit "+limit+" : "+e.getMessage());
	        settingsService.setGlobalLimitLines("0");
        }
    }
    
}
