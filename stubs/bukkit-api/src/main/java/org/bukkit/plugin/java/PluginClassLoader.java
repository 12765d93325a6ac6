// Substituto da API Bukkit: org.bukkit.plugin.java.PluginClassLoader (o carregador de um jar de plugin;
// pai primeiro, como de costume).
package org.bukkit.plugin.java;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.bukkit.Server;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Unlike Bukkit, a class is looked up only in this jar and the parent, never in other plugins'
 * loaders.
 */
final class PluginClassLoader extends URLClassLoader {

    static {
        ClassLoader.registerAsParallelCapable();
    }

    private final Server server;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final File file;
    final JavaPlugin plugin;
    private JavaPlugin pluginInit;
    /** O carregador que esta criando a classe principal nesta thread (ela pode vir do pai, num teste). */
    static final ThreadLocal<PluginClassLoader> EM_CURSO = new ThreadLocal<>();

    PluginClassLoader(Server server, ClassLoader parent, PluginDescriptionFile description, File dataFolder,
                      File file) throws InvalidPluginException, MalformedURLException {
        super(new URL[] {file.toURI().toURL()}, parent);
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
        EM_CURSO.set(this);
        try {
            Class<?> principal = Class.forName(description.getMain(), true, this);
            plugin = principal.asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException ex) {
            throw new InvalidPluginException("Classe principal nao encontrada: " + description.getMain(), ex);
        } catch (ClassCastException ex) {
            throw new InvalidPluginException(description.getMain() + " nao estende JavaPlugin", ex);
        } catch (ReflectiveOperationException | LinkageError ex) {
            throw new InvalidPluginException("Nao deu para carregar " + description.getFullName(), ex);
        } finally {
            EM_CURSO.remove();
        }
    }

    /**
     * Bukkit also rejects a plugin whose class came from a different loader; this stub skips that
     * check.
     */
    synchronized void initialize(JavaPlugin javaPlugin) {
        if (pluginInit != null) {
            throw new IllegalArgumentException("Plugin ja iniciado");
        }
        pluginInit = javaPlugin;
        javaPlugin.init(server, description, dataFolder, file, this);
    }
}
