// Substituto da API Velocity: com.velocitypowered.api.plugin.PluginContainer.
package com.velocitypowered.api.plugin;

import java.util.Optional;
import java.util.concurrent.ExecutorService;

public interface PluginContainer {

    PluginDescription getDescription();

    Optional<?> getInstance();

    ExecutorService getExecutorService();
}
