// Substituto da API Bukkit: org.bukkit.configuration.ConfigurationOptions (copyDefaults).
package org.bukkit.configuration;

public class ConfigurationOptions {

    private boolean copyDefaults;

    protected ConfigurationOptions(Configuration configuration) {
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }

    public ConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }
}
