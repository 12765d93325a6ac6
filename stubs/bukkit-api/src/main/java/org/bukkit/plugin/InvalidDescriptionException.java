// Substituto da API Bukkit: org.bukkit.plugin.InvalidDescriptionException (plugin.yml invalido).
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {

    public InvalidDescriptionException(String message) {
        super(message);
    }

    public InvalidDescriptionException(Throwable cause, String message) {
        super(message, cause);
    }
}
