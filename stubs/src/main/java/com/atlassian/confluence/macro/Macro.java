// Stand-in for Confluence's API: only the members the plugin calls.
package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import java.util.Map;

public interface Macro {
    enum BodyType { NONE }

    enum OutputType { BLOCK }

    String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException;

    BodyType getBodyType();

    OutputType getOutputType();
}
