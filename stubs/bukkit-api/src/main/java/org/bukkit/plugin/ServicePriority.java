// Substituto da API Bukkit: org.bukkit.plugin.ServicePriority.
package org.bukkit.plugin;

public enum ServicePriority {
    /**
     * Only Normal here; Bukkit also has Lowest, Low, High and Highest.
     */
    Normal
}
