// Stand-in for Confluence's API: only the members the plugin calls.
package com.atlassian.webresource.api.assembler;

public interface PageBuilderService {
    WebResourceAssembler assembler();
}
