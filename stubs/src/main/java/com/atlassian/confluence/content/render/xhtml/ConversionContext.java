// Stand-in for Confluence's API: only the members the plugin calls.
package com.atlassian.confluence.content.render.xhtml;

public interface ConversionContext {
}
