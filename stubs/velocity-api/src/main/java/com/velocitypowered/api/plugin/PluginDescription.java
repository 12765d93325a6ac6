// Substituto da API Velocity: com.velocitypowered.api.plugin.PluginDescription.
package com.velocitypowered.api.plugin;

import java.util.List;
import java.util.Optional;

public interface PluginDescription {

    String getId();

    Optional<String> getName();

    Optional<String> getVersion();

    List<String> getAuthors();
}
