// Proxy substituto: o gerenciador de plugins. Le o velocity-plugin.json de cada jar de plugins/, cria a
// classe principal pela Guice e guarda os containers.
package com.renvovan.proxy;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginDescription;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class Plugins implements PluginManager {

    private static final Logger LOG = LoggerFactory.getLogger("proxy");

    /** Container de cada plugin pela instancia dele e pelo id. */
    private final Map<Object, PluginContainer> porInstancia = new ConcurrentHashMap<>();
    private final Map<String, PluginContainer> porId = new ConcurrentHashMap<>();

    @Override
    public Optional<PluginContainer> fromInstance(Object instance) {
        if (instance instanceof PluginContainer container) {
            return Optional.of(container);
        }
        return Optional.ofNullable(porInstancia.get(instance));
    }

    /** O container do dono dado (instancia ou container); um plugin que nao esta aqui e recusado. */
    PluginContainer dono(Object plugin) {
        return fromInstance(plugin).orElseThrow(() -> new IllegalArgumentException("plugin desconhecido: " + plugin));
    }

    Object instancia(String id) {
        PluginContainer container = porId.get(id);
        return container == null ? null : container.getInstance().orElse(null);
    }

    /** Carrega os jars da pasta em ordem de nome; um jar que falha e logado e pulado. */
    void carregar(File pasta, ProxyServer proxy) {
        File[] jars = pasta.listFiles((dir, nome) -> nome.endsWith(".jar"));
        if (jars == null) {
            return;
        }
        // Velocity orders plugins by their dependencies; here jars load in file-name order and
        // dependencies are not checked.
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                JsonObject json;
                try (JarFile arquivo = new JarFile(jar)) {
                    ZipEntry entrada = arquivo.getEntry("velocity-plugin.json");
                    if (entrada == null) {
                        LOG.warn("{} nao tem velocity-plugin.json; pulado.", jar.getName());
                        continue;
                    }
                    json = JsonParser.parseReader(new InputStreamReader(arquivo.getInputStream(entrada),
                            StandardCharsets.UTF_8)).getAsJsonObject();
                }
                String id = json.get("id").getAsString();
                // Each jar gets its own loader over the proxy's, so, unlike Velocity, one plugin
                // cannot see another plugin's classes.
                URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
                Class<?> principal = loader.loadClass(json.get("main").getAsString());
                Logger logger = LoggerFactory.getLogger(id);
                Path dados = pasta.toPath().resolve(id);
                // Only these three bindings exist; Velocity also injects the plugin's container,
                // description, executor and the proxy managers.
                Object instancia = Guice.createInjector(binder -> {
                    binder.bind(ProxyServer.class).toInstance(proxy);
                    binder.bind(Logger.class).toInstance(logger);
                    binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dados);
                }).getInstance(principal);
                Container container = new Container(id, texto(json, "name"), texto(json, "version"), instancia);
                porInstancia.put(instancia, container);
                porId.put(id, container);
                proxy.getEventManager().register(instancia, instancia);
                LOG.info("Plugin carregado: {} {}", id, texto(json, "version"));
            } catch (Exception | LinkageError erro) {
                LOG.error("Nao deu para carregar " + jar.getName(), erro);
            }
        }
    }

    private static String texto(JsonObject json, String campo) {
        return json.has(campo) ? json.get(campo).getAsString() : null;
    }

    /** Container e descricao de um plugin carregado daqui. */
    private static final class Container implements PluginContainer, PluginDescription {
        private final String id;
        private final String nome;
        private final String versao;
        private final Object instancia;
        private final ExecutorService executor;

        Container(String id, String nome, String versao, Object instancia) {
            this.id = id;
            this.nome = nome;
            this.versao = versao;
            this.instancia = instancia;
            this.executor = Executors.newCachedThreadPool(tarefa -> {
                Thread thread = new Thread(tarefa, id);
                thread.setDaemon(true);
                return thread;
            });
        }

        @Override public PluginDescription getDescription() { return this; }
        @Override public Optional<?> getInstance() { return Optional.of(instancia); }
        @Override public ExecutorService getExecutorService() { return executor; }
        @Override public String getId() { return id; }
        @Override public Optional<String> getName() { return Optional.ofNullable(nome); }
        @Override public Optional<String> getVersion() { return Optional.ofNullable(versao); }
        /**
         * Always empty, even when velocity-plugin.json lists authors, which Velocity reports.
         */
        @Override public List<String> getAuthors() { return List.of(); }
    }
}
