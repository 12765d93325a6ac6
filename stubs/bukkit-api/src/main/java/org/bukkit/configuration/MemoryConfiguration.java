// Substituto da API Bukkit: org.bukkit.configuration.MemoryConfiguration (raiz em memoria com padroes).
package org.bukkit.configuration;

public class MemoryConfiguration extends MemorySection implements Configuration {

    protected Configuration defaults;
    protected ConfigurationOptions options;

    public MemoryConfiguration() {
    }

    @Override
    public void addDefault(String path, Object value) {
        if (defaults == null) {
            defaults = new MemoryConfiguration();
        }
        defaults.set(path, value);
    }

    @Override
    public void setDefaults(Configuration defaults) {
        // A null argument is accepted here and clears the defaults, while Bukkit rejects it.
        this.defaults = defaults;
    }

    @Override
    public Configuration getDefaults() {
        return defaults;
    }

    @Override
    public ConfigurationOptions options() {
        if (options == null) {
            options = new ConfigurationOptions(this);
        }
        return options;
    }
}
