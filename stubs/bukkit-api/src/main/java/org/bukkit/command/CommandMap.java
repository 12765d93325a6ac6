// Substituto da API Bukkit: org.bukkit.command.CommandMap (getKnownCommands e da Paper).
package org.bukkit.command;

import java.util.Map;

public interface CommandMap {

    boolean register(String fallbackPrefix, Command command);

    boolean register(String label, String fallbackPrefix, Command command);

    boolean dispatch(CommandSender sender, String commandLine) throws CommandException;

    Command getCommand(String name);

    /** Paper: o mapa vivo de rotulo para comando. */
    Map<String, Command> getKnownCommands();
}
