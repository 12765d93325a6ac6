// Substituto da API Velocity: com.velocitypowered.api.proxy.ProxyServer.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.scheduler.Scheduler;

import java.net.InetSocketAddress;

/**
 * Only these accessors, unlike Velocity's ProxyServer, which also looks up players.
 */
public interface ProxyServer {

    PluginManager getPluginManager();

    EventManager getEventManager();

    CommandManager getCommandManager();

    Scheduler getScheduler();

    InetSocketAddress getBoundAddress();
}
