// Substituto da API Bukkit: org.bukkit.plugin.RegisteredServiceProvider (um servico registrado).
package org.bukkit.plugin;

public class RegisteredServiceProvider<T> {

    private final T provider;

    /**
     * Keeps only the provider, unlike Bukkit, which also stores service, priority and plugin and
     * has getters for them.
     */
    public RegisteredServiceProvider(Class<T> service, T provider, ServicePriority priority, Plugin plugin) {
        this.provider = provider;
    }

    public T getProvider() { return provider; }
}
