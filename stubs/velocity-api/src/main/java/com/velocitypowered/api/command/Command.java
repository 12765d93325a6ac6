// Substituto da API Velocity: com.velocitypowered.api.command.Command.
package com.velocitypowered.api.command;

public interface Command {
}
