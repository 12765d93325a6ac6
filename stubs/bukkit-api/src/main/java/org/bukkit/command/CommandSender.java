// Substituto da API Bukkit: org.bukkit.command.CommandSender (quem manda um comando).
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    String getName();

    boolean hasPermission(String name);
}
