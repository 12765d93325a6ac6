// Substituto da API Bukkit: a fachada estatica org.bukkit.Bukkit, que repassa tudo ao Server atual.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /**
     * Define o servidor. Como na API real, nao troca um servidor ja definido; o substituto aceita
     * {@code null} para esquecer o atual (o servidor substituto faz isso ao parar).
     */
    public static void setServer(Server novo) {
        if (novo != null && server != null) {
            throw new UnsupportedOperationException("O servidor ja foi definido");
        }
        server = novo;
    }

    public static String getName() { return server.getName(); }

    public static String getVersion() { return server.getVersion(); }

    public static String getBukkitVersion() { return server.getBukkitVersion(); }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static int getMaxPlayers() { return server.getMaxPlayers(); }

    public static int getPort() { return server.getPort(); }

    public static boolean getOnlineMode() { return server.getOnlineMode(); }

    public static String getUpdateFolder() { return server.getUpdateFolder(); }

    public static Player getPlayer(UUID id) { return server.getPlayer(id); }

    @Deprecated
    public static OfflinePlayer getOfflinePlayer(String name) { return server.getOfflinePlayer(name); }

    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }

    public static Entity getEntity(UUID id) { return server.getEntity(id); }

    public static List<World> getWorlds() { return server.getWorlds(); }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    public static ServicesManager getServicesManager() { return server.getServicesManager(); }

    public static ScoreboardManager getScoreboardManager() { return server.getScoreboardManager(); }

    public static ItemFactory getItemFactory() { return server.getItemFactory(); }

    public static Inventory createInventory(InventoryHolder owner, int size, String title) {
        return server.createInventory(owner, size, title);
    }

    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server.dispatchCommand(sender, commandLine);
    }

    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }

    public static Logger getLogger() { return server.getLogger(); }

    public static double[] getTPS() { return server.getTPS(); }

    public static void shutdown() { server.shutdown(); }
}
