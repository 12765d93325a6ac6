// Proxy substituto: os eventos. Entrega cada evento, na thread de quem dispara, aos metodos @Subscribe
// publicos de um parametro que o aceita.
package com.renvovan.proxy;

import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.plugin.PluginContainer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class Eventos implements EventManager {

    private static final Logger LOG = LoggerFactory.getLogger("proxy");

    private record Ouvinte(PluginContainer dono, Object objeto) {
    }

    private final List<Ouvinte> ouvintes = new CopyOnWriteArrayList<>();
    private final Plugins plugins;

    Eventos(Plugins plugins) {
        this.plugins = plugins;
    }

    @Override
    public void register(Object plugin, Object listener) {
        ouvintes.add(new Ouvinte(plugins.dono(plugin), listener));
    }

    /**
     * Unlike Velocity, handlers run synchronously before an already completed future is returned.
     * Subscribe order is ignored, and listeners run in registration order.
     */
    @Override
    public <E> CompletableFuture<E> fire(E event) {
        // Percorre uma foto da lista: quem entra durante o evento nao o recebe; quem saiu nao o recebe mais.
        for (Ouvinte ouvinte : ouvintes) {
            if (!ouvintes.contains(ouvinte)) {
                continue;
            }
            for (Method metodo : ouvinte.objeto().getClass().getMethods()) {
                if (metodo.isAnnotationPresent(Subscribe.class) && metodo.getParameterCount() == 1
                        && metodo.getParameterTypes()[0].isInstance(event)) {
                    try {
                        metodo.invoke(ouvinte.objeto(), event);
                    } catch (InvocationTargetException erro) {
                        LOG.error("Erro em " + metodo + " com " + event.getClass().getSimpleName(), erro.getCause());
                    } catch (IllegalAccessException erro) {
                        LOG.error("Sem acesso a " + metodo, erro);
                    }
                }
            }
        }
        return CompletableFuture.completedFuture(event);
    }

    @Override
    public void unregisterListeners(Object plugin) {
        PluginContainer dono = plugins.dono(plugin);
        ouvintes.removeIf(o -> o.dono() == dono);
    }

    @Override
    public void unregisterListener(Object plugin, Object listener) {
        PluginContainer dono = plugins.dono(plugin);
        ouvintes.removeIf(o -> o.dono() == dono && o.objeto() == listener);
    }
}
