// Substituto da API Velocity: com.velocitypowered.api.proxy.Player (so o que o faz uma origem de comando).
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

/**
 * Declares no methods, unlike Velocity's Player, which exposes getUsername and more.
 */
public interface Player extends CommandSource {
}
