// Substituto da API Bukkit: org.bukkit.plugin.java.JavaPluginLoader (le o plugin.yml de um jar, cria o
// PluginClassLoader e liga/desliga o plugin).
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.bukkit.Server;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {

    private final Server server;

    public JavaPluginLoader(Server instance) {
        this.server = instance;
    }

    public PluginDescriptionFile getPluginDescription(File file) throws InvalidDescriptionException {
        try (JarFile jar = new JarFile(file)) {
            JarEntry entrada = jar.getJarEntry("plugin.yml");
            if (entrada == null) {
                throw new InvalidDescriptionException("Jar sem plugin.yml");
            }
            try (InputStream in = jar.getInputStream(entrada)) {
                return new PluginDescriptionFile(in);
            }
        } catch (IOException ex) {
            throw new InvalidDescriptionException(ex, "Nao deu para ler " + file);
        }
    }

    /** Carrega o jar: pasta de dados plugins/&lt;nome&gt;/, classe principal instanciada. */
    public Plugin loadPlugin(File file) throws InvalidPluginException {
        try {
            PluginDescriptionFile descricao = getPluginDescription(file);
            File pasta = new File(file.getParentFile(), descricao.getName());
            // Dependencies listed in plugin.yml are not checked before loading, unlike Bukkit.
            return new PluginClassLoader(server, getClass().getClassLoader(), descricao, pasta, file).plugin;
        } catch (InvalidDescriptionException | IOException ex) {
            throw new InvalidPluginException(ex.getMessage(), ex);
        }
    }

    public void enablePlugin(Plugin plugin) {
        // Unlike Bukkit, no PluginEnableEvent is fired, and an exception from onEnable reaches the
        // caller instead of being logged.
        if (!plugin.isEnabled()) {
            ((JavaPlugin) plugin).setEnabled(true);
        }
    }

    /** Desliga o plugin e fecha o jar dele. */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        JavaPlugin javaPlugin = (JavaPlugin) plugin;
        try {
            // Bukkit fires PluginDisableEvent and logs an onDisable failure. Here no event is
            // fired, and the failure propagates after the finally block closes the jar.
            javaPlugin.setEnabled(false);
        } finally {
            if (javaPlugin.getClassLoader() instanceof PluginClassLoader carregador) {
                try {
                    carregador.close();
                } catch (IOException ignorado) {
                    // o jar ja estava fechado
                }
            }
        }
    }
}
