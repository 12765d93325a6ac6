// Servidor substituto: o PluginManager. Carrega os jars de plugins/ (plugin.yml, classloader proprio),
// liga e desliga os plugins, registra os @EventHandler e dispara os eventos, e guarda as permissoes.
package com.renvovan.servidor;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.PluginCommandYamlParser;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPluginLoader;

final class GerenciadorDePlugins implements PluginManager {

    private final ServidorBukkit servidor;
    private final JavaPluginLoader carregador;
    private final Logger logger;
    /** Na ordem de carga. */
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, Permission> permissoes = new java.util.concurrent.ConcurrentHashMap<>();

    GerenciadorDePlugins(ServidorBukkit servidor) {
        this.servidor = servidor;
        this.carregador = new JavaPluginLoader(servidor);
        this.logger = servidor.getLogger();
    }

    /** Carrega os jars da pasta (dependencias primeiro) e chama onLoad de cada um. */
    void carregar(File pasta) {
        File[] jars = pasta.listFiles((d, nome) -> nome.endsWith(".jar"));
        if (jars == null) {
            return;
        }
        Arrays.sort(jars);
        Map<String, File> arquivos = new LinkedHashMap<>();
        Map<String, PluginDescriptionFile> descricoes = new LinkedHashMap<>();
        for (File jar : jars) {
            try {
                PluginDescriptionFile d = carregador.getPluginDescription(jar);
                // A later jar with the same plugin name replaces the earlier one without any
                // message; Bukkit logs an ambiguous-name error in that case.
                arquivos.put(d.getName(), jar);
                descricoes.put(d.getName(), d);
            } catch (InvalidDescriptionException e) {
                logger.log(Level.SEVERE, "Nao deu para carregar " + jar.getPath(), e);
            }
        }
        List<String> ordem = new ArrayList<>();
        for (String nome : descricoes.keySet()) {
            ordenar(nome, descricoes, ordem, new HashSet<>());
        }
        for (String nome : ordem) {
            PluginDescriptionFile d = descricoes.get(nome);
            String falta = d.getDepend().stream().filter(dep -> !plugins.containsKey(dep)).findFirst().orElse(null);
            if (falta != null) {
                logger.severe("Nao deu para carregar " + arquivos.get(nome).getPath() + ": faltam as dependencias ["
                        + falta + "]");
                continue;
            }
            try {
                logger.info("[" + nome + "] Carregando " + d.getFullName());
                plugins.put(nome, carregador.loadPlugin(arquivos.get(nome)));
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "Nao deu para carregar " + arquivos.get(nome).getPath(), e);
            }
        }
        for (Plugin plugin : plugins.values()) {
            try {
                plugin.onLoad();
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "Erro no onLoad de " + plugin.getDescription().getFullName()
                        + " (Is it up to date?)", e);
            }
        }
    }

    private static void ordenar(String nome, Map<String, PluginDescriptionFile> descricoes, List<String> ordem,
                                Set<String> visitando) {
        PluginDescriptionFile d = descricoes.get(nome);
        if (d == null || ordem.contains(nome) || !visitando.add(nome)) {
            return;
        }
        // Only depend and softdepend shape the load order here; loadbefore entries are ignored,
        // unlike Bukkit.
        for (String dep : d.getDepend()) {
            ordenar(dep, descricoes, ordem, visitando);
        }
        for (String dep : d.getSoftDepend()) {
            ordenar(dep, descricoes, ordem, visitando);
        }
        ordem.add(nome);
    }

    /** Liga todos: comandos e permissoes do plugin.yml, depois onEnable. */
    void ligarTodos() {
        for (Plugin plugin : new ArrayList<>(plugins.values())) {
            ligar(plugin);
        }
    }

    private void ligar(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        List<Command> comandos = PluginCommandYamlParser.parse(plugin);
        for (Command c : comandos) {
            servidor.getCommandMap().register(plugin.getDescription().getName(), c);
        }
        for (Permission p : plugin.getDescription().getPermissions()) {
            try {
                addPermission(p);
            } catch (IllegalArgumentException e) {
                logger.warning("Plugin " + plugin.getDescription().getFullName() + " quis registrar a permissao "
                        + p.getName() + ", que ja existe");
            }
        }
        logger.info("[" + plugin.getName() + "] Ligando " + plugin.getDescription().getFullName());
        try {
            carregador.enablePlugin(plugin);
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Erro ao ligar " + plugin.getDescription().getFullName()
                    + " (Is it up to date?)", e);
            disablePlugin(plugin);
        }
    }

    /** Desliga todos, do ultimo carregado ao primeiro; nenhum listener deles fica para o proximo servidor. */
    void desligarTodos() {
        List<Plugin> lista = new ArrayList<>(plugins.values());
        for (int i = lista.size() - 1; i >= 0; i--) {
            disablePlugin(lista.get(i));
            HandlerList.unregisterAll(lista.get(i));
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        logger.info("[" + plugin.getName() + "] Desligando " + plugin.getDescription().getFullName());
        try {
            carregador.disablePlugin(plugin);
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Erro ao desligar " + plugin.getDescription().getFullName(), e);
        }
        // Tasks and listeners are dropped here, but registered services and plugin messaging
        // channels are not, as Bukkit's disablePlugin also does.
        servidor.getScheduler().cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() && servidor.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName()
                    + " e assincrono e nao roda na thread principal.");
        }
        if (!event.isAsynchronous() && !servidor.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName()
                    + " e sincrono e so roda na thread principal.");
        }
        for (RegisteredListener registrado : event.getHandlers().getRegisteredListeners()) {
            if (!registrado.getPlugin().isEnabled()) {
                continue;
            }
            try {
                registrado.callEvent(event);
            } catch (Throwable e) {
                Throwable causa = e instanceof EventException && e.getCause() != null ? e.getCause() : e;
                logger.log(Level.SEVERE, "Erro ao passar o evento " + event.getEventName() + " to "
                        + registrado.getPlugin().getDescription().getFullName(), causa);
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin desligado nao registra " + listener);
        }
        Set<Method> metodos = new HashSet<>(Arrays.asList(listener.getClass().getMethods()));
        metodos.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method metodo : metodos) {
            EventHandler anotacao = metodo.getAnnotation(EventHandler.class);
            if (anotacao == null || metodo.isBridge() || metodo.isSynthetic()) {
                continue;
            }
            Class<?>[] parametros = metodo.getParameterTypes();
            if (parametros.length != 1 || !Event.class.isAssignableFrom(parametros[0])) {
                logger.severe(plugin.getDescription().getFullName() + " tem um EventHandler invalido"
                        + " \"" + metodo.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> tipo = parametros[0].asSubclass(Event.class);
            metodo.setAccessible(true);
            EventExecutor executor = (l, evento) -> {
                if (!tipo.isInstance(evento)) {
                    return;
                }
                try {
                    metodo.invoke(l, evento);
                } catch (InvocationTargetException e) {
                    throw new EventException(e.getCause());
                } catch (Throwable e) {
                    throw new EventException(e);
                }
            };
            listaDe(tipo).register(new RegisteredListener(listener, executor, anotacao.priority(), plugin,
                    anotacao.ignoreCancelled()));
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin desligado nao registra " + event);
        }
        listaDe(event).register(new RegisteredListener(listener, executor, priority, plugin, false));
    }

    /** A HandlerList do evento: o getHandlerList() estatico dele ou de uma superclasse. */
    private static HandlerList listaDe(Class<? extends Event> tipo) {
        for (Class<?> c = tipo; c != null && c != Event.class; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                m.setAccessible(true);
                return (HandlerList) m.invoke(null);
            } catch (NoSuchMethodException procuraNaSuperclasse) {
                // sobe
            } catch (ReflectiveOperationException e) {
                throw new IllegalPluginAccessException(e.toString());
            }
        }
        throw new IllegalPluginAccessException("Sem lista de handlers para o evento " + tipo.getName()
                + " (falta o getHandlerList estatico)");
    }

    @Override
    public Permission getPermission(String name) {
        return permissoes.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public void addPermission(Permission perm) {
        String nome = perm.getName().toLowerCase(Locale.ROOT);
        if (permissoes.containsKey(nome)) {
            throw new IllegalArgumentException("A permissao " + nome + " ja existe");
        }
        // The permission is only stored. Bukkit also files it under its default value and
        // recalculates the permissibles that hold it.
        permissoes.put(nome, perm);
    }

    @Override
    public void removePermission(Permission perm) {
        permissoes.remove(perm.getName().toLowerCase(Locale.ROOT));
    }
}
