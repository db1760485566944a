/*
 * Extends egit's GitHubClient so that each request it configures also gets the Accept header and
 * the timeouts held here. The setters only store values, so they must be called before the
 * requests they should affect, and a later call changes every request after it.
 */
package com.raldaro.confluence.macro.github;

import java.net.HttpURLConnection;

import org.eclipse.egit.github.core.client.GitHubClient;

/**
 * GitHubClient whose Accept header and timeouts reach every connection it opens. An unset Accept
 * header keeps egit's own.
 */
public class MohamiGitHubClient extends GitHubClient {

    private String headerAccept;
    /**
     * Both timeouts are in milliseconds and stay 0 until set, and HttpURLConnection treats 0 as
     * waiting without limit.
     */
    private int connectTimeout;
    private int readTimeout;

    public MohamiGitHubClient() {
        super();
    }

    public MohamiGitHubClient(String hostname, int port, String scheme) {
        super(hostname, port, scheme);
    }

    public void setHeaderAccept(String headerAccept) {
        this.headerAccept = headerAccept;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    @Override
    protected HttpURLConnection configureRequest(HttpURLConnection request) {
        // egit's setup runs first, so the Accept value below replaces egit's value instead of
        // being replaced by it.
        super.configureRequest(request);
        if (headerAccept != null) {
            request.setRequestProperty(HEADER_ACCEPT, headerAccept);
        }
        request.setConnectTimeout(connectTimeout);
        request.setReadTimeout(readTimeout);
        return request;
    }
}
