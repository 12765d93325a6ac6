// Substituto da API Bukkit: org.bukkit.plugin.IllegalPluginAccessException (plugin desligado usando o servidor).
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {

    public IllegalPluginAccessException(String msg) {
        super(msg);
    }
}
