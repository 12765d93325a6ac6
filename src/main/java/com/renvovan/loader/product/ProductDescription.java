/*
 * Parses a product's plugin.yml straight from its in-memory jar into a value object whose fields
 * never change. read is the only way to build one: it parses the YAML, rejects a file without a
 * non-blank name or main, fills defaults for version and description, and copies each string list
 * into an unmodifiable list. getAllDependencies joins depend and softdepend for callers that need
 * every name the product relies on.
 */
package com.renvovan.loader.product;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * plugin.yml de um produto, lido direto do JAR do produto.
 */
public final class ProductDescription {

    private final String name;
    private final String version;
    private final String main;
    private final List<String> depend;
    private final List<String> softDepend;
    private final List<String> loadBefore;
    private final List<String> libraries;
    private final List<String> authors;
    private final String description;
    private final ConfigurationSection commands;
    private final ConfigurationSection permissions;

    private ProductDescription(String name, String version, String main,
                               List<String> depend, List<String> softDepend, List<String> loadBefore,
                               List<String> libraries, List<String> authors, String description,
                               ConfigurationSection commands, ConfigurationSection permissions) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.depend = depend;
        this.softDepend = softDepend;
        this.loadBefore = loadBefore;
        this.libraries = libraries;
        this.authors = authors;
        this.description = description;
        this.commands = commands;
        this.permissions = permissions;
    }

    public static ProductDescription read(ProductJar jar) throws IOException {
        // openEntry yields null when the jar has no such entry, and that case is turned into an
        // IOException here.
        InputStream entry = jar.openEntry("plugin.yml");
        if (entry == null) {
            throw new IOException("plugin.yml não encontrado em " + jar.getFileName());
        }
        YamlConfiguration yaml = new YamlConfiguration();
        // Nomes de permissao tem ponto ("loja.usar"): o ponto nao pode separar caminhos aqui.
        yaml.options().pathSeparator('\0');
        // The bytes are decoded as UTF-8, and try-with-resources closes the stream even if parsing
        // fails.
        try (InputStream in = entry) {
            yaml.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (InvalidConfigurationException e) {
            throw new IOException("plugin.yml invalido em " + jar.getFileName() + ": " + e.getMessage(), e);
        }
        String name = yaml.getString("name");
        String main = yaml.getString("main");
        // isBlank also rejects whitespace-only values, so name: "  " fails here just like a
        // missing name.
        if (name == null || name.isBlank()) {
            throw new IOException("plugin.yml sem 'name' em " + jar.getFileName());
        }
        if (main == null || main.isBlank()) {
            throw new IOException("plugin.yml sem 'main' em " + jar.getFileName());
        }
        return new ProductDescription(
                name,
                yaml.getString("version", "desconhecida"),
                main,
                List.copyOf(yaml.getStringList("depend")),
                List.copyOf(yaml.getStringList("softdepend")),
                List.copyOf(yaml.getStringList("loadbefore")),
                List.copyOf(yaml.getStringList("libraries")),
                List.copyOf(yaml.getStringList("authors")),
                yaml.getString("description", ""),
                yaml.getConfigurationSection("commands"),
                yaml.getConfigurationSection("permissions")
        );
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public List<String> getDepend() { return depend; }
    public List<String> getSoftDepend() { return softDepend; }
    public List<String> getLibraries() { return libraries; }
    public List<String> getAuthors() { return authors; }
    public String getDescription() { return description; }
    public ConfigurationSection getCommands() { return commands; }
    public ConfigurationSection getPermissions() { return permissions; }
    public List<String> getLoadBefore() { return loadBefore; }

    /** Tudo que o produto precisa (depend + softdepend). */
    public List<String> getAllDependencies() {
        // When both lists are empty, this returns the shared immutable empty list. Otherwise it
        // builds a new list with depend first and then softdepend, keeping duplicates: depend [A]
        // and softdepend [A, B] give [A, A, B].
        if (depend.isEmpty() && softDepend.isEmpty()) return Collections.emptyList();
        List<String> all = new ArrayList<>(depend.size() + softDepend.size());
        all.addAll(depend);
        all.addAll(softDepend);
        return all;
    }
}
