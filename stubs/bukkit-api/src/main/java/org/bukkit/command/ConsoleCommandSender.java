// Substituto da API Bukkit: org.bukkit.command.ConsoleCommandSender (o console do servidor).
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
