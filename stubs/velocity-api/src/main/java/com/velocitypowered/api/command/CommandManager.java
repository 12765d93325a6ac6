// Substituto da API Velocity: com.velocitypowered.api.command.CommandManager.
package com.velocitypowered.api.command;

import java.util.Collection;

public interface CommandManager {

    CommandMeta.Builder metaBuilder(String alias);

    void register(CommandMeta meta, Command command);

    void unregister(String alias);

    Collection<String> getAliases();
}
