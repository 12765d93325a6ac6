// Substituto da API Velocity: com.velocitypowered.api.event.EventManager.
package com.velocitypowered.api.event;

import java.util.concurrent.CompletableFuture;

public interface EventManager {

    void register(Object plugin, Object listener);

    <E> CompletableFuture<E> fire(E event);

    void unregisterListeners(Object plugin);

    void unregisterListener(Object plugin, Object listener);
}
