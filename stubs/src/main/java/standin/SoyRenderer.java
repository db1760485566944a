// Stand-in for Confluence's soy template renderer: hands on to Google Closure Templates, reading the soy
// files of the module that the plugin descriptor names, and converting the data as Confluence does
// (Java beans by their getters, maps, lists).
package standin;

import com.atlassian.soy.renderer.SoyException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.google.template.soy.SoyFileSet;
import com.google.template.soy.tofu.SoyTofu;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

public class SoyRenderer implements SoyTemplateRenderer {
    /** How deep beans inside beans are converted. */
    private static final int MAX_DEPTH = 3;

    private final PluginDescriptor descriptor;
    private final Map<String, SoyTofu> compiled = new ConcurrentHashMap<>();

    public SoyRenderer(PluginDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public String render(String completeModuleKey, String templateName, Map<String, Object> data) {
        StringBuilder out = new StringBuilder();
        render(out, completeModuleKey, templateName, data);
        return out.toString();
    }

    @Override
    public void render(Appendable appendable, String completeModuleKey, String templateName, Map<String, Object> data) {
        try {
            SoyTofu tofu = compiled.computeIfAbsent(completeModuleKey, this::compile);
            @SuppressWarnings("unchecked")
            Map<String, ?> soyData = (Map<String, ?>) toSoy(data, 0);
            appendable.append(tofu.newRenderer(templateName).setData(soyData).render());
        } catch (Exception e) {
            throw new SoyException(e);
        }
    }

    private SoyTofu compile(String completeModuleKey) {
        SoyFileSet.Builder files = new SoyFileSet.Builder();
        for (Element resource : descriptor.resources(completeModuleKey)) {
            if ("soy".equals(resource.getAttribute("type"))) {
                files.add(getClass().getClassLoader().getResource(resource.getAttribute("location")));
            }
        }
        // Only the plain Closure Templates compiler is used, without Atlassian's soy functions
        // such as getText, so a template that calls them does not compile here.
        return files.build().compileToTofu();
    }

    private static Object toSoy(Object value, int depth) throws Exception {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            // Long is no soy type: whole numbers become ints, the rest doubles.
            Number number = (Number) value;
            // For example, 2L gives int 2 and 2.5 stays 2.5, while 5000000000L overflows intValue
            // and so comes out as the double 5.0E9.
            return number.doubleValue() == number.intValue() ? (Object) number.intValue() : (Object) number.doubleValue();
        }
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), toSoy(entry.getValue(), depth));
            }
            return map;
        }
        if (value instanceof Iterable) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Iterable<?>) value) {
                list.add(toSoy(item, depth));
            }
            return list;
        }
        if (value.getClass().getName().startsWith("java.") || value instanceof Enum) {
            return value.toString();
        }
        if (depth >= MAX_DEPTH) {
            return null;
        }
        Map<String, Object> bean = new HashMap<>();
        for (PropertyDescriptor property : Introspector.getBeanInfo(value.getClass(), Object.class).getPropertyDescriptors()) {
            if (property.getReadMethod() != null) {
                bean.put(property.getName(), toSoy(property.getReadMethod().invoke(value), depth + 1));
            }
        }
        return bean;
    }
}
