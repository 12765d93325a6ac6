// Substituto da API Bukkit: org.bukkit.command.CommandException (falha ao executar um comando).
package org.bukkit.command;

public class CommandException extends RuntimeException {

    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
