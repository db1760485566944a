// Stand-in for SAL's I18nResolver: the plugin's i18n properties, as the descriptor names them; a key that
// they lack is answered with the key itself.
package standin;

import com.atlassian.sal.api.message.I18nResolver;

import java.util.ResourceBundle;

public class PropertiesI18nResolver implements I18nResolver {
    private final ResourceBundle bundle;

    public PropertiesI18nResolver(String baseName) {
        bundle = ResourceBundle.getBundle(baseName);
    }

    @Override
    public String getText(String key) {
        return bundle.containsKey(key) ? bundle.getString(key) : key;
    }
}
