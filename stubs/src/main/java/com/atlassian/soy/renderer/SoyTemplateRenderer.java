// Stand-in for Confluence's API: only the members the plugin calls.
package com.atlassian.soy.renderer;

import java.util.Map;

public interface SoyTemplateRenderer {
    String render(String completeModuleKey, String templateName, Map<String, Object> data) throws SoyException;

    void render(Appendable appendable, String completeModuleKey, String templateName, Map<String, Object> data) throws SoyException;
}
