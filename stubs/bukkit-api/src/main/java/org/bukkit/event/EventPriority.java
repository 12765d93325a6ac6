// Substituto da API Bukkit: org.bukkit.event.EventPriority (ordem em que os handlers rodam).
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
