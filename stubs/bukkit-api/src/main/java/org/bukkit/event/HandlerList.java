// Substituto da API Bukkit: org.bukkit.event.HandlerList (os listeners de um tipo de evento, por prioridade).
package org.bukkit.event;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {

    private static final List<HandlerList> ALL_LISTS = new ArrayList<>();

    private final Map<EventPriority, List<RegisteredListener>> porPrioridade = new EnumMap<>(EventPriority.class);
    private volatile RegisteredListener[] handlers;

    public HandlerList() {
        for (EventPriority p : EventPriority.values()) {
            porPrioridade.put(p, new ArrayList<>());
        }
        synchronized (ALL_LISTS) {
            ALL_LISTS.add(this);
        }
    }

    public static ArrayList<HandlerList> getHandlerLists() {
        synchronized (ALL_LISTS) {
            return new ArrayList<>(ALL_LISTS);
        }
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList lista : getHandlerLists()) {
            lista.unregister(plugin);
        }
    }

    public synchronized void register(RegisteredListener listener) {
        // A listener registered twice is stored twice here and runs twice, while Bukkit throws
        // IllegalStateException when it is already registered at that priority.
        porPrioridade.get(listener.getPriority()).add(listener);
        handlers = null;
    }

    public synchronized void unregister(RegisteredListener listener) {
        if (porPrioridade.get(listener.getPriority()).remove(listener)) {
            handlers = null;
        }
    }

    public synchronized void unregister(Plugin plugin) {
        for (List<RegisteredListener> lista : porPrioridade.values()) {
            if (lista.removeIf(r -> r.getPlugin() == plugin)) {
                handlers = null;
            }
        }
    }

    /** Copia dos listeners, da prioridade mais baixa (LOWEST) para a mais alta (MONITOR). */
    public RegisteredListener[] getRegisteredListeners() {
        RegisteredListener[] atual = handlers;
        if (atual != null) {
            return atual;
        }
        synchronized (this) {
            List<RegisteredListener> todos = new ArrayList<>();
            porPrioridade.values().forEach(todos::addAll);
            handlers = todos.toArray(new RegisteredListener[0]);
            return handlers;
        }
    }
}
