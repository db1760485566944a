// Part of the Confluence stand-in: reads the plugin's atlassian-plugin.xml from the class path, as the
// plugin system does, so that the host serves the modules it declares.
package standin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PluginDescriptor {
    public final String key;
    private final Document document;

    public PluginDescriptor() throws Exception {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("atlassian-plugin.xml")) {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        key = document.getDocumentElement().getAttribute("key");
    }

    /** Every element of this tag name, at any depth. */
    public List<Element> elements(String tag) {
        return children(document.getDocumentElement(), tag);
    }

    public static List<Element> children(Element parent, String tag) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add((Element) nodes.item(i));
        }
        return result;
    }

    /** The resources of one module, by its complete key (pluginKey:moduleKey). */
    public List<Element> resources(String completeKey) {
        for (Element module : elements("web-resource")) {
            if ((key + ":" + module.getAttribute("key")).equals(completeKey)) {
                return children(module, "resource");
            }
        }
        return new ArrayList<>();
    }

    /** The text of the first element of this tag name inside parent. */
    public static String text(Element parent, String tag) {
        return children(parent, tag).get(0).getTextContent().trim();
    }
}
