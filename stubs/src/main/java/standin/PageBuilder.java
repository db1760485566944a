// Stand-in for Confluence's web resource page builder: records, for the request being served, the web
// resources that the plugin requires, so that the host can put them into the page.
package standin;

import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.atlassian.webresource.api.assembler.RequiredResources;
import com.atlassian.webresource.api.assembler.WebResourceAssembler;

import java.util.LinkedHashSet;
import java.util.Set;

public class PageBuilder implements PageBuilderService, WebResourceAssembler, RequiredResources {
    private final ThreadLocal<Set<String>> required = ThreadLocal.withInitial(LinkedHashSet::new);

    @Override
    public WebResourceAssembler assembler() {
        return this;
    }

    @Override
    public RequiredResources resources() {
        return this;
    }

    @Override
    public RequiredResources requireWebResource(String moduleCompleteKey) {
        required.get().add(moduleCompleteKey);
        return this;
    }

    /** The keys required since the last call. */
    public Set<String> drain() {
        Set<String> keys = required.get();
        required.remove();
        return keys;
    }
}
