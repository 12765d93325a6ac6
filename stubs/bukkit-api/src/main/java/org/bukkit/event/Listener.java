// Substituto da API Bukkit: org.bukkit.event.Listener.
package org.bukkit.event;

public interface Listener {
}
