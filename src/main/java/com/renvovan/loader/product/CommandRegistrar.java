package com.renvovan.loader.product;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandMap;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Registra e remove os comandos e permissões de um produto em runtime.
 *
 * <p><b>Comandos:</b> {@link #registerCommands} os monta a partir da seção
 * {@code commands} do {@link ProductDescription} (descrição, uso, permissão,
 * mensagem de permissão e aliases). Os comandos ficam ligados à instância do
 * loader e entram com o nome do produto como prefixo
 * ({@code /produto:comando}). O {@link #unregisterCommands} os tira de novo e o
 * {@link #unregisterFromClassLoader} varre o {@code Map knownCommands} pelo
 * classloader da classe de cada comando. O executor e o tab-completer do
 * produto podem ser conectados por {@link #ligarExecutorPadrao}.</p>
 *
 * <p><b>Permissões:</b> {@link #registerPermissions} instala no gerenciador
 * de permissões do Bukkit as permissões de
 * {@link ProductDescription#getPermissions()}, com descrição, default e
 * {@code children}; o {@link #unregisterPermissions} as remove de novo.</p>
 */
public final class CommandRegistrar {

    private final JavaPlugin loader;
    private final Logger logger;
    private boolean syncAgendado;

    public CommandRegistrar(JavaPlugin loader) {
        this.loader = loader;
        this.logger = loader.getLogger();
    }

    /**
     * Registra os comandos do produto e devolve-os (com aliases) para o
     * {@link #unregisterCommands} depois.
     */
    public Map<String, PluginCommand> registerCommands(ProductDescription description) {
        // The map holds each command under its own lowercased name and under every alias, so one
        // PluginCommand can appear several times; callers must dedupe by identity when iterating
        // values.
        Map<String, PluginCommand> created = new LinkedHashMap<>();
        ConfigurationSection section = description.getCommands();
        if (section == null) {
            return created;
        }
        CommandMap commandMap = commandMap();
        if (commandMap == null) {
            logger.severe("Não foi possível acessar o CommandMap; os comandos de "
                    + description.getName() + " não foram registrados.");
            return created;
        }

        // antes de registrar os comandos novos, tira do mapa os que uma versão
        // anterior do produto ainda deixou registrados com os mesmos nomes
        tirarRestosDoProduto(commandMap, description.getName().toLowerCase(), section);

        for (String name : section.getKeys(false)) {
            ConfigurationSection meta = section.getConfigurationSection(name);
            try {
                // A null here means the reflective constructor failed; it is already logged, so
                // the command is skipped without aborting the others.
                PluginCommand command = newPluginCommand(name);
                if (command == null) {
                    continue;
                }
                if (meta != null) {
                    if (meta.isString("description")) {
                        command.setDescription(meta.getString("description"));
                    }
                    if (meta.isString("usage")) {
                        command.setUsage(meta.getString("usage"));
                    }
                    if (meta.isString("permission")) {
                        command.setPermission(meta.getString("permission"));
                    }
                    if (meta.isString("permission-message")) {
                        definirMensagemDePermissao(command, meta.getString("permission-message"));
                    }
                    List<String> aliases = new ArrayList<>();
                    if (meta.isList("aliases")) {
                        // Aliases may be a YAML list or a single string; anything else is ignored
                        // and the command keeps no aliases.
                        aliases.addAll(meta.getStringList("aliases"));
                    } else if (meta.isString("aliases")) {
                        aliases.add(meta.getString("aliases"));
                    }
                    if (!aliases.isEmpty()) {
                        command.setAliases(aliases);
                    }
                }
                // The lowercased product name is the fallback prefix, so a name that clashes with
                // another plugin stays reachable as /product:name.
                commandMap.register(description.getName().toLowerCase(), command);
                created.put(name.toLowerCase(), command);
                for (String alias : command.getAliases()) {
                    // putIfAbsent keeps the first owner when two commands in the section declare
                    // the same alias, or an alias equals another command's name.
                    created.putIfAbsent(alias.toLowerCase(), command);
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Falha ao registrar o comando /" + name
                        + " de " + description.getName(), e);
            }
        }
        if (!created.isEmpty()) {
            // Sync runs only when something was registered, so an empty or failing section does
            // not trigger a client command refresh.
            agendarSync();
        }
        return created;
    }

    /**
     * Liga o produto como executor e tab-completer dos comandos dados,
     * conforme as interfaces ({@link CommandExecutor}, {@link TabCompleter})
     * que ele implementa.
     */
    public void ligarExecutorPadrao(Map<String, PluginCommand> comandos, Object produto) {
        if (comandos.isEmpty() || produto == null) {
            return;
        }
        boolean executa = produto instanceof CommandExecutor;
        boolean completa = produto instanceof TabCompleter;
        if (!executa && !completa) {
            return; // nem executor nem completer: nada a ligar
        }
        // The map values repeat the same command once per alias; the set visits each command once.
        for (PluginCommand comando : new LinkedHashSet<>(comandos.values())) {
            if (executa) {
                comando.setExecutor((CommandExecutor) produto);
            }
            if (completa) {
                comando.setTabCompleter((TabCompleter) produto);
            }
        }
    }

    /** Define a mensagem de permissão do {@link PluginCommand}. */
    private void definirMensagemDePermissao(PluginCommand comando, String mensagem) {
        try {
            comando.setPermissionMessage(mensagem);
        } catch (Throwable semSetterAntigo) {
            logger.fine("Não foi possível definir a mensagem de permissão: "
                    + semSetterAntigo.getMessage());
        }
    }

    /**
     * Tira do servidor os comandos deste produto e seus aliases.
     *
     * <p>Além do unregister padrão, remove do {@code knownCommands} toda
     * entrada que aponte para um desses comandos, comparando por identidade
     * do objeto, nunca pela chave do mapa.</p>
     */
    public void unregisterCommands(Map<String, PluginCommand> commands) {
        if (commands.isEmpty()) {
            return;
        }
        CommandMap commandMap = commandMap();
        if (commandMap == null) {
            return;
        }
        // Identity set: two distinct commands may be equal under equals, and only these exact
        // objects may be removed.
        Set<Command> deste = Collections.newSetFromMap(new IdentityHashMap<>());
        for (PluginCommand command : commands.values()) {
            command.unregister(commandMap);
            deste.add(command);
        }
        // unregister alone leaves entries under prefixed and alias keys in knownCommands; this
        // pass removes every key still pointing at one of these objects.
        tirarDoMapa(commandMap, deste::contains);
        agendarSync();
    }

    /**
     * Remove do {@code knownCommands} todo comando que case com o predicado.
     *
     * @return quantas entradas foram removidas
     */
    private int tirarDoMapa(CommandMap commandMap, Predicate<Command> filtro) {
        Map<String, Command> known = knownCommands(commandMap);
        if (known == null) {
            return 0;
        }
        List<String> chaves = new ArrayList<>();
        // Keys are collected from a copy first so the live map is not modified while it is being
        // iterated.
        for (Map.Entry<String, Command> entrada : new ArrayList<>(known.entrySet())) {
            Command comando = entrada.getValue();
            if (comando != null && filtro.test(comando)) {
                chaves.add(entrada.getKey());
            }
        }
        if (chaves.isEmpty()) {
            return 0;
        }
        Map<String, Command> gravavel = known;
        int removidas = 0;
        for (String chave : chaves) {
            try {
                // Some servers return an unmodifiable view from getKnownCommands; the first failed
                // remove switches to the real field for the remaining keys.
                gravavel.remove(chave);
                removidas++;
                continue;
            } catch (UnsupportedOperationException somenteLeitura) {
                // mapa somente leitura: tenta o campo knownCommands real, por reflection
                Map<String, Command> real = mapaGravavel(commandMap);
                if (real != null && real != gravavel) {
                    gravavel = real;
                    try {
                        gravavel.remove(chave);
                        removidas++;
                        continue;
                    } catch (RuntimeException desiste) {
                        // também não deu: desiste abaixo
                    }
                }
            }
            // Reached only when both the view and the reflected map refuse the removal; the keys
            // left are not retried.
            break; // não foi possível remover; devolve o que já saiu
        }
        return removidas;
    }

    /**
     * Tira do mapa os comandos do loader registrados como
     * {@code prefixo:nome} para cada nome e alias da seção: restos de uma
     * versão anterior do produto.
     *
     * @param commandMap commandMap do servidor
     * @param prefixo    nome do produto em minúsculas (o prefixo dos comandos dele)
     * @param section    seção {@code commands} do produto
     */
    private void tirarRestosDoProduto(CommandMap commandMap, String prefixo, ConfigurationSection section) {
        Map<String, Command> known = knownCommands(commandMap);
        if (known == null) {
            return;
        }

        Set<Command> restos = Collections.newSetFromMap(new IdentityHashMap<>());

        for (String name : section.getKeys(false)) {
            List<String> nomes = new ArrayList<>();
            nomes.add(name.toLowerCase());
            ConfigurationSection meta = section.getConfigurationSection(name);
            if (meta != null) {
                if (meta.isList("aliases")) {
                    meta.getStringList("aliases").forEach(a -> nomes.add(a.toLowerCase()));
                } else if (meta.isString("aliases")) {
                    nomes.add(meta.getString("aliases").toLowerCase());
                }
            }
            for (String nome : nomes) {
                // Only the product-prefixed key is checked, and only a command owned by this
                // loader counts, so a same-named command from another plugin is never removed.
                Command antigo = known.get(prefixo + ":" + nome);
                if (antigo instanceof PluginCommand
                        && ((PluginCommand) antigo).getPlugin() == loader) {
                    restos.add(antigo);
                }
            }
        }
        if (!restos.isEmpty() && tirarDoMapa(commandMap, restos::contains) > 0) {
            logger.info("Comandos da versão anterior de " + prefixo
                    + " ainda estavam no servidor; foram trocados.");
        }
    }

    /**
     * Anda pelo {@code knownCommands} à procura de comandos cuja classe foi
     * carregada por este classloader e remove todos eles.
     *
     * @return quantos comandos foram removidos
     */
    public int unregisterFromClassLoader(ClassLoader classLoader) {
        CommandMap commandMap = commandMap();
        if (commandMap == null) {
            return 0;
        }

        Predicate<Command> doProduto =
                comando -> comando.getClass().getClassLoader() == classLoader;

        // unregister primeiro, depois remove pelo filtro de classloader: o mapa
        // fica limpo ainda que o unregister de algum comando lance, e a remoção
        // por objeto não depende do nome com que cada entrada foi gravada
        Map<String, Command> known = knownCommands(commandMap);
        if (known == null) {
            return 0;
        }
        for (Command comando : new ArrayList<>(known.values())) {
            if (comando != null && doProduto.test(comando)) {
                try {
                    comando.unregister(commandMap);
                } catch (Throwable ignorado) {
                    // segue; a remoção do mapa abaixo cobre este comando
                }
            }
        }
        int removidos = tirarDoMapa(commandMap, doProduto);
        if (removidos > 0) {
            agendarSync();
        }
        return removidos;
    }

    /**
     * Registra as permissões do config de um produto no gerenciador do Bukkit.
     *
     * @param description descrição do produto
     * @return permissões novas registradas (para desfazer depois); ignora as que já existem
     */
    public List<Permission> registerPermissions(ProductDescription description) {
        List<Permission> registered = new ArrayList<>();
        ConfigurationSection section = description.getPermissions();
        if (section == null) {
            return registered;
        }

        for (String name : section.getKeys(false)) {
            // Already-known permissions are skipped and never returned, so unregistering later
            // cannot remove a permission some other plugin owns.
            if (Bukkit.getPluginManager().getPermission(name) != null) {
                // já existe: não é deste registrar, nem sai no unregister
                continue;
            }
            ConfigurationSection meta = section.getConfigurationSection(name);
            Permission permission = new Permission(name);
            if (meta != null) {
                if (meta.isString("description")) {
                    permission.setDescription(meta.getString("description"));
                }
                PermissionDefault def = meta.getString("default") != null
                        ? PermissionDefault.getByName(meta.getString("default")) : null;
                if (def != null) {
                    permission.setDefault(def);
                }
                ConfigurationSection children = meta.getConfigurationSection("children");
                if (children != null) {
                    for (String child : children.getKeys(false)) {
                        // A child without a boolean value is granted (true).
                        permission.getChildren().put(child, children.getBoolean(child, true));
                    }
                }
            }
            try {
                Bukkit.getPluginManager().addPermission(permission);
                registered.add(permission);
            } catch (IllegalArgumentException e) {
                logger.fine("Permissão já registrada: " + name);
            }
        }
        return registered;
    }

    /** Tira do gerenciador do Bukkit as permissões dadas. */
    public void unregisterPermissions(List<Permission> permissions) {
        for (Permission permission : permissions) {
            Bukkit.getPluginManager().removePermission(permission);
        }
    }

    private PluginCommand newPluginCommand(String name) {
        try {
            // The (String, Plugin) constructor of PluginCommand is not public, hence reflection
            // and setAccessible.
            Constructor<PluginCommand> constructor =
                    PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
            constructor.setAccessible(true);
            return constructor.newInstance(name, loader);
        } catch (ReflectiveOperationException e) {
            logger.log(Level.SEVERE, "Não foi possível criar o comando /" + name, e);
            return null;
        }
    }

    private CommandMap commandMap() {
        try {
            // getCommandMap is not on every server API; the fallback reads the server's private
            // commandMap field.
            return Bukkit.getServer().getCommandMap();
        } catch (Throwable e) {
            try {
                java.lang.reflect.Field field =
                        Bukkit.getServer().getClass().getDeclaredField("commandMap");
                field.setAccessible(true);
                return (CommandMap) field.get(Bukkit.getServer());
            } catch (ReflectiveOperationException reflective) {
                return null;
            }
        }
    }

    /**
     * Campo {@code knownCommands} do {@link CommandMap}, lido por reflection
     * subindo pelas superclasses; {@code null} se não houver acesso.
     */
    private Map<String, Command> mapaGravavel(CommandMap commandMap) {
        // Walks superclasses because the field is declared on the base command map class, not on
        // server subclasses.
        for (Class<?> classe = commandMap.getClass(); classe != null; classe = classe.getSuperclass()) {
            try {
                java.lang.reflect.Field field = classe.getDeclaredField("knownCommands");
                field.setAccessible(true);
                return (Map<String, Command>) field.get(commandMap);
            } catch (NoSuchFieldException ignorado) {
                // procura na superclasse
            } catch (ReflectiveOperationException | RuntimeException semAcesso) {
                // Access failures end the search at once with null; only a missing field moves on
                // to the superclass.
                return null;
            }
        }
        return null;
    }

    private Map<String, Command> knownCommands(CommandMap commandMap) {
        try {
            return commandMap.getKnownCommands();
        } catch (Throwable e) {
            return mapaGravavel(commandMap);
        }
    }

    /**
     * Agenda para o próximo tick um sync dos comandos; chamadas até lá viram
     * um sync só. Com o loader desligado, sincroniza na hora.
     */
    private void agendarSync() {
        // Flag is cleared inside the task, so all changes made within one tick share a single
        // sync.
        if (syncAgendado) {
            return;
        }

        // desligado, o scheduler não aceita tarefas do loader: sincroniza já
        if (!loader.isEnabled()) {
            syncCommands();
            return;
        }
        syncAgendado = true;
        Bukkit.getScheduler().runTask(loader, () -> {
            syncAgendado = false;
            syncCommands();
        });
    }

    /** Chama {@code Server.syncCommands()} por reflection, quando existe. */
    private void syncCommands() {
        try {
            // Looked up by reflection because syncCommands is not part of the Server interface on
            // every platform; absence is only logged at fine level.
            Bukkit.getServer().getClass().getMethod("syncCommands").invoke(Bukkit.getServer());
        } catch (ReflectiveOperationException | RuntimeException ignorado) {
            logger.fine("syncCommands indisponível: " + ignorado.getMessage());
        }
    }
}
