// Stand-in for SAL's plugin settings: one properties file in the host's data folder.
package standin;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.Properties;

public class FilePluginSettings implements PluginSettingsFactory, PluginSettings {
    private final File file;
    private final Properties properties = new Properties();

    public FilePluginSettings(File dataDir) throws IOException {
        file = new File(dataDir, "plugin-settings.properties");
        if (file.exists()) {
            try (FileReader reader = new FileReader(file)) {
                properties.load(reader);
            }
        }
    }

    @Override
    public PluginSettings createGlobalSettings() {
        return this;
    }

    @Override
    public synchronized Object get(String key) {
        return properties.getProperty(key);
    }

    @Override
    public synchronized Object put(String key, Object value) {
        // Only String values are kept; SAL's PluginSettings also takes lists, maps and Properties,
        // which fail the cast here.
        Object old = properties.setProperty(key, (String) value);
        try (Writer writer = new FileWriter(file)) {
            properties.store(writer, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return old;
    }
}
