// Substituto da API Bukkit: org.bukkit.plugin.InvalidPluginException (jar de plugin que nao carrega).
package org.bukkit.plugin;

public class InvalidPluginException extends Exception {

    public InvalidPluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
