// Stand-in for the Bukkit API: the values of a config.yml, read with SnakeYAML.
package org.bukkit.configuration.file;

import java.util.Map;

public class FileConfiguration {
    private final Map<String, Object> values;

    public FileConfiguration(Map<String, Object> values) { this.values = values; }
    public String getString(String path, String def) { Object v = values.get(path); return v == null ? def : v.toString(); }
    public boolean getBoolean(String path, boolean def) { return values.get(path) instanceof Boolean b ? b : def; }
    public long getLong(String path, long def) { return values.get(path) instanceof Number n ? n.longValue() : def; }
}
