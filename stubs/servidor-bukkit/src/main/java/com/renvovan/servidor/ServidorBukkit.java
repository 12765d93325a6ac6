// Servidor substituto: o org.bukkit.Server que os plugins veem (Bukkit.getServer()). O mapa de comandos
// fica no campo "commandMap" desta classe e em getCommandMap(), como no Paper.
package com.renvovan.servidor;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public final class ServidorBukkit implements Server {

    public static final String VERSAO_BUKKIT = "1.21.4-R0.1-SNAPSHOT";
    public static final String VERSAO = VERSAO_BUKKIT + " (MC: 1.21.4)";

    private final Servidor dono;
    private final Saida saida;
    private final Logger logger = Logger.getLogger("Minecraft");
    private final SimpleCommandMap commandMap = new SimpleCommandMap(this);
    private final Agendador agendador = new Agendador();
    private final GerenciadorDePlugins plugins;
    private final Mundo mundo = new Mundo();
    private final Console console = new Console(logger);
    private final Placar placar = new Placar();
    private final ItemFactory fabricaDeItens = MetaDeItem::para;
    private final ServicesManager servicos = new Servicos();
    private final List<Jogador> online = new CopyOnWriteArrayList<>();
    private volatile Thread principal;

    ServidorBukkit(Servidor dono, Saida saida) {
        this.dono = dono;
        this.saida = saida;
        this.plugins = new GerenciadorDePlugins(this);
    }

    Saida saida() { return saida; }

    Agendador agendador() { return agendador; }

    GerenciadorDePlugins plugins() { return plugins; }

    void definirThreadPrincipal(Thread thread) { this.principal = thread; }

    /** Um jogador entra: fica online e no mundo. */
    Jogador conectar(String nome, boolean op) {
        Jogador jogador = new Jogador(this, mundo, nome, op);
        online.add(jogador);
        mundo.por(jogador);
        return jogador;
    }

    void desconectar(Jogador jogador) {
        jogador.sair();
        online.remove(jogador);
        mundo.tirar(jogador);
    }

    Jogador online(String nome) {
        for (Jogador j : online) {
            if (j.getName().equalsIgnoreCase(nome)) {
                return j;
            }
        }
        return null;
    }

    /** Paper: manda a arvore de comandos de novo aos clientes; aqui nao ha clientes. */
    public void syncCommands() {
    }

    @Override
    public String getName() { return "Paper"; }

    @Override
    public String getVersion() { return VERSAO; }

    @Override
    public String getBukkitVersion() { return VERSAO_BUKKIT; }

    @Override
    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online); }

    /**
     * Always 20 here, while the real server reads max-players from its settings.
     */
    @Override
    public int getMaxPlayers() { return 20; }

    /**
     * Fixed at 25565 in this stub, while the real server returns the port it is configured with.
     */
    @Override
    public int getPort() { return 25565; }

    /**
     * Always false in this stub, while the real server reports its online-mode setting.
     */
    @Override
    public boolean getOnlineMode() { return false; }

    @Override
    public String getUpdateFolder() { return "update"; }

    @Override
    public Player getPlayer(UUID id) {
        for (Jogador j : online) {
            if (j.getUniqueId().equals(id)) {
                return j;
            }
        }
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Jogador j = online(name);
        return j != null ? j : new Ausente(name,
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player j = getPlayer(id);
        return j != null ? j : new Ausente(null, id);
    }

    @Override
    public Entity getEntity(UUID uuid) {
        for (Entity e : mundo.getEntities()) {
            if (e.getUniqueId().equals(uuid)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Only the one Mundo is listed, while a real server lists every loaded world.
     */
    @Override
    public List<World> getWorlds() { return List.of(mundo); }

    @Override
    public PluginManager getPluginManager() { return plugins; }

    @Override
    public BukkitScheduler getScheduler() { return agendador; }

    @Override
    public ServicesManager getServicesManager() { return servicos; }

    @Override
    public ScoreboardManager getScoreboardManager() { return placar; }

    @Override
    public ItemFactory getItemFactory() { return fabricaDeItens; }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("O tamanho do inventario e multiplo de 9, de 9 a 54"
                    + " slots (got " + size + ")");
        }
        return new Inventario(owner, size, title);
    }

    @Override
    public boolean isPrimaryThread() { return Thread.currentThread() == principal; }

    /** Como no servidor: comando desconhecido ou com erro avisa quem mandou. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (!isPrimaryThread()) {
            throw new IllegalStateException("Command Dispatched Async: " + commandLine);
        }
        try {
            if (commandMap.dispatch(sender, commandLine)) {
                return true;
            }
        } catch (CommandException ex) {
            sender.sendMessage(ChatColor.RED + "Erro interno ao rodar este comando");
            logger.log(Level.SEVERE, ex.getMessage(), ex.getCause() != null ? ex.getCause() : ex);
            return false;
        }
        sender.sendMessage("Comando desconhecido.");
        return false;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() { return console; }

    @Override
    public PluginCommand getPluginCommand(String name) {
        Command comando = commandMap.getCommand(name.toLowerCase(Locale.ROOT));
        return comando instanceof PluginCommand p ? p : null;
    }

    @Override
    public Logger getLogger() { return logger; }

    @Override
    public CommandMap getCommandMap() { return commandMap; }

    /**
     * Fixed at a full 20 TPS for all three averages, unlike Paper, which measures recent tick
     * times.
     */
    @Override
    public double[] getTPS() { return new double[] {20.0, 20.0, 20.0}; }

    @Override
    public void shutdown() { dono.pedirParada(); }

    /** Um jogador que nao esta online. */
    private static final class Ausente implements OfflinePlayer {
        private final String nome;
        private final UUID id;

        Ausente(String nome, UUID id) {
            this.nome = nome;
            this.id = id;
        }

        @Override
        public String getName() { return nome; }

        @Override
        public UUID getUniqueId() { return id; }

        @Override
        public boolean isOnline() { return false; }
    }

    /** Os servicos que os plugins registram (a economia do Vault, por exemplo), na ordem do registro. */
    private static final class Servicos implements ServicesManager {
        private final Map<Class<?>, List<RegisteredServiceProvider<?>>> porServico = new ConcurrentHashMap<>();

        @Override
        public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
            porServico.computeIfAbsent(service, s -> new CopyOnWriteArrayList<>())
                    .add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
        }

        @Override
        public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
            List<RegisteredServiceProvider<T>> todos = getRegistrations(service);
            // The first provider registered wins, whatever its priority, while Bukkit's services
            // manager keeps providers sorted by priority and returns the highest.
            return todos.isEmpty() ? null : todos.get(0);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> List<RegisteredServiceProvider<T>> getRegistrations(Class<T> service) {
            List<RegisteredServiceProvider<T>> todos = new ArrayList<>();
            for (RegisteredServiceProvider<?> r : porServico.getOrDefault(service, List.of())) {
                todos.add((RegisteredServiceProvider<T>) r);
            }
            return todos;
        }

        @Override
        public Collection<Class<?>> getKnownServices() { return new ArrayList<>(porServico.keySet()); }
    }
}
