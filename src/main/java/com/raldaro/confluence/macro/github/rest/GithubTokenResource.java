/*
 * Serves the REST endpoints under "token": it lists stored GitHub tokens, adds, updates and
 * deletes them, and probes a URL to report whether it answers. The listing reads through
 * tokenService, while the write endpoints work on Active Objects directly inside
 * executeInTransaction. Every endpoint except the listing first calls enforcePermissions, which
 * throws unless the current user is a Confluence administrator. Add and update pass the URL
 * through sanitizeUrl before storing it. URL probing flows from validateToken, which adds a
 * missing protocol and opens the connection, into checkConnection, which turns the HTTP status or
 * failure into a UrlValidationResponse.
 */
package com.raldaro.confluence.macro.github.rest;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.user.User;
import com.google.common.collect.ImmutableMap;
import com.raldaro.confluence.macro.github.model.GithubToken;
import com.raldaro.confluence.macro.github.service.TokenEntityService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.net.ssl.SSLException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST resource for listing, adding, updating and deleting GitHub tokens,
 * and for validating GitHub URLs.
 * 
 */
@Path("token")
public class GithubTokenResource {

    private static final Logger log = LoggerFactory.getLogger(GithubTokenResource.class);
    private final TokenEntityService tokenService;
    /**
     * Exact host compared in sanitizeUrl, and also the value stored in place of any URL on that
     * host.
     */
    private static final String GITHUB_COM = "github.com";
    /**
     * validateToken accepts these as prefixes already present; a URL with neither gets the http
     * one added.
     */
    private static final String PROTOCOL_HTTP = "http://";
    private static final String PROTOCOL_HTTPS = "https://";

    /**
     * Result of a URL probe, serialised from its fields: valid is true only for a status below
     * 300, suggestion carries a redirect's Location header, and error holds a localised or
     * server-supplied message.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class UrlValidationResponse {

        private final boolean valid;
        private final String suggestion;
        private final String error;

        public UrlValidationResponse(boolean valid, String suggestion, String error) {
            this.valid = valid;
            this.suggestion = suggestion;
            this.error = error;
        }

        public boolean isValid() {
            return valid;
        }

        public String getError() {
            return error;
        }

        public String getSuggestion() {
            return suggestion;
        }
    }

    /**
     * JSON shape of a token for the REST calls; the no-argument constructor and setters let a
     * request body be bound into it for add and update.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class GithubTokenDto {

        private Integer id;
        private String name;
        private String token;
        private String url;

        public GithubTokenDto() {
        }

        public GithubTokenDto(Integer id, String name, String token, String url) {
            this.id = id;
            this.name = name;
            this.token = token;
            this.url = url;
        }

        public Integer getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getToken() {
            return token;
        }

        public String getUrl() {
            return url;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    /**
     * Message keys resolved through I18nResolver to build the error text of a failed probe.
     */
    static final String TEMPLATE_ERROR_INVALID = "github.macro.config.validation.url.error.invalid";
    static final String TEMPLATE_ERROR_UNKNOWN = "github.macro.config.validation.url.error.unknown";
    static final String TEMPLATE_ERROR_CERT = "github.macro.config.validation.url.error.cert";
    static final String TEMPLATE_ERROR_TIMEOUT = "github.macro.config.validation.url.error.timeout";
    
    /**
     * Used directly for create, update and delete, whereas the listing reads through tokenService.
     */
    private final ActiveObjects activeObjects;
    private final PermissionManager permissionManager;
    private final I18nResolver i18nResolver;

    @Inject
    public GithubTokenResource(
    		@ComponentImport ActiveObjects activeObjects, 
    		@ComponentImport PermissionManager permissionManager, 
    		@ComponentImport I18nResolver i18nResolver,
    		TokenEntityService tokenService) {
    	
        this.tokenService = tokenService;
        this.activeObjects = activeObjects;
        this.permissionManager = permissionManager;
        this.i18nResolver = i18nResolver;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public List<GithubTokenDto> getTokens() {
    	
        log.info("Tokens : {}",tokenService.getTokens().size());
        System.out.println("Tokens : "+tokenService.getTokens().size());
        
        List<GithubTokenDto> tokens = new ArrayList<GithubTokenDto>();
        List<GithubToken> tokenEntityList = tokenService.getTokens();
        for(GithubToken githubToken : tokenEntityList) {
        	// The token value is left null in each DTO, so the listing returns only id, name and
        	// url.
        	tokens.add(new GithubTokenDto(githubToken.getID(), githubToken.getName(), null, githubToken.getUrl()));
        }

        return tokens;
    }

    /**
     * Validate URL - Test url and get redirect location where applicable
     *
     * @param urlParam the URL to test; http:// is prepended when no protocol is given
     * @return The Response containing a UrlValidationResponse
     */
    @GET
    @Path("validate-url")
    @Produces(MediaType.APPLICATION_JSON)
    public Response validateToken(@QueryParam("url") String urlParam) {
        enforcePermissions();
        String[] protocols = new String[]{
            PROTOCOL_HTTP,
            PROTOCOL_HTTPS
        };
        String urlStr = urlParam;

        if (!StringUtils.startsWithAny(urlStr, protocols)) {
            urlStr = PROTOCOL_HTTP + urlStr;
        }
        try {
            URL url = new URL(urlStr);
            // The prefix step makes the scheme http or https, so openConnection yields an
            // HttpURLConnection.
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            UrlValidationResponse result = checkConnection(connection);
            if (!result.isValid()) {
                log.info("Failed to validate url " + urlStr + ": " + result.getError());
            }
            // A failed probe still returns status 200; the outcome travels only in the body.
            return Response.ok(result).build();
        } catch (IOException e) {
            // Reached when the string cannot be parsed as a URL or the connection cannot be
            // opened; checkConnection catches its own I/O failures, so those do not land here.
            return Response.ok(new UrlValidationResponse(false, null, this.i18nResolver.getText(TEMPLATE_ERROR_INVALID))).build();
        }
    }

    UrlValidationResponse checkConnection(HttpURLConnection connection) {
        boolean valid = false;
        String suggestedUrl = null;
        String error = null;
        try {
            connection.connect();
            int code = connection.getResponseCode();
            if (code > 299) {
                if (code < 399) {
                    suggestedUrl = connection.getHeaderField("Location");
                } else {
                    error = connection.getResponseMessage();
                }
            } else {
                valid = true;
            }
        } catch (UnknownHostException e) {
            // Specific network failures map to localised messages; these subclasses must be caught
            // before the general IOException, which otherwise supplies its raw message.
            error = this.i18nResolver.getText(TEMPLATE_ERROR_UNKNOWN);
        } catch (SSLException e) {
            error = this.i18nResolver.getText(TEMPLATE_ERROR_CERT);
        } catch (SocketTimeoutException e) {
            error = this.i18nResolver.getText(TEMPLATE_ERROR_TIMEOUT);
        } catch (IOException ioe) {
            error = ioe.getMessage();
        } finally {
            // Runs on every path, so the connection is released whether or not the probe
            // succeeded.
            connection.disconnect();
        }
        return new UrlValidationResponse(valid, suggestedUrl, error);
    }

    @DELETE
    public void deleteToken(@QueryParam("id") final Integer id) {
        enforcePermissions();

        activeObjects.executeInTransaction(() -> {
                // Lookup and delete of the entity with the given primary key happen in one
                // transaction.
                GithubToken githubToken = activeObjects.get(GithubToken.class, id);
				activeObjects.delete(githubToken);
                return null;
            });
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    public void updateToken(final GithubTokenDto dto) throws Exception {
        enforcePermissions();
        activeObjects.executeInTransaction(() -> {
            // Only url and name change; the stored token value is kept whatever the DTO's token
            // field holds.
            GithubToken githubToken = activeObjects.get(GithubToken.class, dto.getId());
            githubToken.setUrl(sanitizeUrl(dto.getUrl()));
            githubToken.setName(dto.getName());
            githubToken.save();
            return null;
        });
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public void addToken(final GithubTokenDto dto) throws Exception {
        enforcePermissions();
        activeObjects.executeInTransaction(() -> {
            // The map keys are the entity's column names for its token, name and url properties,
            // and the URL is sanitised the same way as in update.
            GithubToken githubToken = activeObjects.create(GithubToken.class, new ImmutableMap.Builder<String, Object>()
                    .put("TOKEN", dto.getToken())
                    .put("NAME", dto.getName())
                    .put("URL", sanitizeUrl(dto.getUrl()))
                    .build());
            githubToken.save();
            return null;
        });
    }

    private void enforcePermissions() {
        // Reads the user bound to the request thread; a non-administrator gets a RuntimeException,
        // so the caller's work never starts.
        User user = AuthenticatedUserThreadLocal.get();
        if (!permissionManager.isConfluenceAdministrator(user)) {
            throw new RuntimeException("Invalid permissions");
        }
    }

    /**
     * Replaces any URL whose host is github.com with the bare "github.com".
     * Other hosts (e.g. GitHub Enterprise) are left alone.
     */
    private String sanitizeUrl(String stringUrl) {
        URL url;
        try {
            url = new URL(stringUrl);
        } catch (MalformedURLException e) {
            // A string that does not parse, such as "github.com" with no protocol, is returned
            // unchanged.
            return stringUrl;
        }
        String host = url.getHost();

        if (host.equals(GITHUB_COM)) {
            return GITHUB_COM;
        } else {
            return stringUrl;
        }
    }
}
