// Substituto da API Velocity: com.velocitypowered.api.command.SimpleCommand.
package com.velocitypowered.api.command;

import java.util.List;

public interface SimpleCommand extends Command {

    void execute(Invocation invocation);

    default List<String> suggest(Invocation invocation) {
        return List.of();
    }

    default boolean hasPermission(Invocation invocation) {
        return true;
    }

    /** Quem rodou o comando e os argumentos, sem o alias. */
    interface Invocation {

        CommandSource source();

        String[] arguments();
    }
}
