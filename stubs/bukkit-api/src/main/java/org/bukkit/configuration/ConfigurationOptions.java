// Substituto da API Bukkit: org.bukkit.configuration.ConfigurationOptions (copyDefaults, pathSeparator).
package org.bukkit.configuration;

public class ConfigurationOptions {

    private boolean copyDefaults;
    private char pathSeparator = '.';

    /**
     * Ignores its argument, while Bukkit keeps the configuration for configuration().
     */
    protected ConfigurationOptions(Configuration configuration) {
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }

    public ConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }

    public char pathSeparator() {
        return pathSeparator;
    }

    public ConfigurationOptions pathSeparator(char value) {
        this.pathSeparator = value;
        return this;
    }
}
