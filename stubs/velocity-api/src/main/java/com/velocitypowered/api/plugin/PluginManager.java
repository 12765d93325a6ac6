// Substituto da API Velocity: com.velocitypowered.api.plugin.PluginManager.
package com.velocitypowered.api.plugin;

import java.util.Optional;

public interface PluginManager {

    /** O container do plugin dono desta instancia (ou o proprio container, se for um). */
    Optional<PluginContainer> fromInstance(Object instance);
}
