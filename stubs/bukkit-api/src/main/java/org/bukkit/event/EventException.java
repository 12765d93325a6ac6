// Substituto da API Bukkit: org.bukkit.event.EventException (erro dentro de um handler).
package org.bukkit.event;

public class EventException extends Exception {

    public EventException(Throwable cause) {
        super(cause);
    }
}
