// Substituto da API Velocity: com.velocitypowered.api.command.InvocableCommand.
package com.velocitypowered.api.command;

import java.util.List;

public interface InvocableCommand<I extends CommandInvocation<?>> extends Command {

    void execute(I invocation);

    default List<String> suggest(I invocation) {
        return List.of();
    }

    default boolean hasPermission(I invocation) {
        return true;
    }
}
