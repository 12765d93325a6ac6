// Substituto da API Bukkit: org.bukkit.plugin.EventExecutor (chama o metodo do listener).
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.Listener;

public interface EventExecutor {

    void execute(Listener listener, Event event) throws EventException;
}
