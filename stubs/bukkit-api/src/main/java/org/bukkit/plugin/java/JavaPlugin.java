// Substituto da API Bukkit: org.bukkit.plugin.java.JavaPlugin (a classe principal de um plugin).
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLogger;

public abstract class JavaPlugin implements Plugin {

    private boolean isEnabled;
    private Server server;
    private File file;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader classLoader;
    private FileConfiguration newConfig;
    private File configFile;
    private PluginLogger logger;

    /** So pode ser criado pelo carregador de plugins. */
    public JavaPlugin() {
        // Bukkit requires this class itself to come from a PluginClassLoader. Here the loader set
        // in EM_CURSO on this thread is also accepted, so a main class loaded by the parent still
        // gets initialized.
        PluginClassLoader pcl = getClass().getClassLoader() instanceof PluginClassLoader proprio
                ? proprio : PluginClassLoader.EM_CURSO.get();
        if (pcl == null) {
            throw new IllegalStateException("JavaPlugin so e criado pelo carregador de plugins");
        }
        pcl.initialize(this);
    }

    /**
     * Bukkit's init also receives the plugin loader, which its getPluginLoader returns; this one
     * takes no loader.
     */
    final void init(Server server, PluginDescriptionFile description, File dataFolder, File file,
                    ClassLoader classLoader) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
        this.classLoader = classLoader;
        this.configFile = new File(dataFolder, "config.yml");
        this.logger = new PluginLogger(this);
    }

    @Override
    public final File getDataFolder() { return dataFolder; }

    @Override
    public final Server getServer() { return server; }

    @Override
    public final boolean isEnabled() { return isEnabled; }

    /** O jar do plugin. */
    protected File getFile() { return file; }

    @Override
    public final PluginDescriptionFile getDescription() { return description; }

    @Override
    public final String getName() { return description.getName(); }

    @Override
    public Logger getLogger() { return logger; }

    protected final ClassLoader getClassLoader() { return classLoader; }

    @Override
    public FileConfiguration getConfig() {
        if (newConfig == null) {
            reloadConfig();
        }
        return newConfig;
    }

    /** Rele o config.yml da pasta; o config.yml do jar vira o padrao. */
    public void reloadConfig() {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        InputStream padrao = getResource("config.yml");
        if (padrao != null) {
            config.setDefaults(YamlConfiguration.loadConfiguration(
                    new InputStreamReader(padrao, StandardCharsets.UTF_8)));
        }
        newConfig = config;
    }

    /** Copia o config.yml do jar para a pasta, se ainda nao existe. */
    public void saveDefaultConfig() {
        if (configFile.exists()) {
            return;
        }
        try (InputStream in = getResource("config.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("Sem config.yml dentro de " + file);
            }
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, configFile.toPath());
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Nao deu para gravar " + configFile, ex);
        }
    }

    public InputStream getResource(String filename) {
        try {
            URL url = getClassLoader().getResource(filename);
            if (url == null) {
                return null;
            }
            URLConnection conexao = url.openConnection();
            conexao.setUseCaches(false);
            return conexao.getInputStream();
        } catch (IOException ex) {
            return null;
        }
    }

    /** O comando do plugin.yml com esse nome (ou alias), se for deste plugin. */
    public PluginCommand getCommand(String name) {
        String alias = name.toLowerCase(Locale.ROOT);
        PluginCommand comando = getServer().getPluginCommand(alias);
        if (comando == null || comando.getPlugin() != this) {
            comando = getServer().getPluginCommand(description.getName().toLowerCase(Locale.ROOT) + ":" + alias);
        }
        return comando != null && comando.getPlugin() == this ? comando : null;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    protected final void setEnabled(boolean enabled) {
        if (isEnabled != enabled) {
            isEnabled = enabled;
            if (isEnabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public String toString() {
        return description.getFullName();
    }
}
