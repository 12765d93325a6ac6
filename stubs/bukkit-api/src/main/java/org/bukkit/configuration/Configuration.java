// Substituto da API Bukkit: org.bukkit.configuration.Configuration (a raiz, com os padroes).
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {

    void setDefaults(Configuration defaults);

    Configuration getDefaults();

    ConfigurationOptions options();
}
