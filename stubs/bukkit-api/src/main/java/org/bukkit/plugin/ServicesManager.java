// Substituto da API Bukkit: org.bukkit.plugin.ServicesManager (consulta de servicos, ex.: economia).
package org.bukkit.plugin;

import java.util.Collection;

public interface ServicesManager {

    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);

    <T> Collection<RegisteredServiceProvider<T>> getRegistrations(Class<T> service);

    Collection<Class<?>> getKnownServices();
}
