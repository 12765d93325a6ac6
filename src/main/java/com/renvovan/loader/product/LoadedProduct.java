/*
 * Bundles what loading one product produced: its parsed plugin.yml description, the StarPlugin
 * instance, the ProductClassLoader and in-memory jar it came from, a licensed version string, and
 * the command map and permission list handed to it. Every field is final and set only by the
 * constructor, and each getter returns the stored reference unchanged.
 */
package com.renvovan.loader.product;

import com.renvovan.platform.StarPlugin;

import java.util.List;
import java.util.Map;

import org.bukkit.command.PluginCommand;
import org.bukkit.permissions.Permission;

/**
 * Um produto carregado e instanciado.
 */
public final class LoadedProduct {

    private final ProductDescription description;
    private final StarPlugin instance;
    private final ProductClassLoader classLoader;
    private final ProductJar jar;
    private final String licensedVersion;
    private final Map<String, PluginCommand> commands;
    private final List<Permission> permissions;

    public LoadedProduct(ProductDescription description, StarPlugin instance,
                         ProductClassLoader classLoader, ProductJar jar,
                         String licensedVersion, Map<String, PluginCommand> commands,
                         List<Permission> permissions) {
        this.description = description;
        this.instance = instance;
        this.classLoader = classLoader;
        this.jar = jar;
        this.licensedVersion = licensedVersion;
        // The map and list are kept by reference, not copied, so later changes by whoever passed
        // them in show through the getters.
        this.commands = commands;
        this.permissions = permissions;
    }

    public Map<String, PluginCommand> getCommands() { return commands; }
    public List<Permission> getPermissions() { return permissions; }
    public ProductDescription getDescription() { return description; }
    public StarPlugin getInstance() { return instance; }
    public ProductClassLoader getClassLoader() { return classLoader; }
    public ProductJar getJar() { return jar; }
    /**
     * Delegates to the description, so it throws if the description is null.
     */
    public String getName() { return description.getName(); }
    public String getLicensedVersion() { return licensedVersion; }
}
