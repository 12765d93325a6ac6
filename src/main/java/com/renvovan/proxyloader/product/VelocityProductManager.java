package com.renvovan.proxyloader.product;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.renvovan.proxyloader.RenvoVanProxyBootstrap;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.scheduler.ScheduledTask;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gerencia o ciclo de vida dos produtos carregados em memória no
 * Velocity: carrega jars, instancia o plugin via Guice, registra
 * handlers de eventos (e desregistra todos ao descarregar) e
 * mantém os classloaders para limpeza.
 *
 * <p>A Guice injeta no plugin {@link ProxyServer}, {@link Logger} e
 * {@link Path} com {@link DataDirectory}.</p>
 */
public final class VelocityProductManager {

    private final ProxyServer proxyServer;
    private final Logger logger;
    private final Path dataRoot;
    private final Object loaderPlugin;

    /** id (lowercase) -> produto carregado */
    private final Map<String, VelocityLoadedProduct> loaded = new LinkedHashMap<String, VelocityLoadedProduct>();

    public VelocityProductManager(ProxyServer proxyServer, Logger logger, Path dataRoot, Object loaderPlugin) {
        this.proxyServer = proxyServer;
        this.logger = logger;
        this.dataRoot = dataRoot;
        this.loaderPlugin = loaderPlugin;
    }

    /**
     * Comandos que cada produto registrou. Guardamos pra tirar certinho
     * quando o produto sair, sem arrancar comando de plugin vizinho.
     */
    private final Map<String, Set<String>> comandosPorProduto = new ConcurrentHashMap<String, Set<String>>();

    /**
     * Foto dos aliases registrados agora no CommandManager; comparando
     * antes/depois de carregar um produto, os novos são os dele.
     * Devolve {@code null} se não der para ler a lista.
     */
    private Set<String> comandosAgora() {
        try {
            // The aliases are copied so that the later removeAll works on a private set. Any
            // Throwable, for example a missing method on an older proxy, turns command tracking
            // off.
            return new HashSet<String>(proxyServer.getCommandManager().getAliases());
        } catch (Throwable velocityAntigo) {
            // Sem a lista de aliases não dá para controlar os comandos.
            return null;
        }
    }

    public VelocityLoadedProduct get(String name) {
        // Lookup is by lowercase id first, then by licensed name or display name, ignoring case.
        VelocityLoadedProduct porId = loaded.get(name.toLowerCase());
        return porId != null ? porId : porLicenca(name);
    }

    public VelocityLoadedProduct porLicenca(String nomeLicenciado) {
        if (nomeLicenciado == null) {
            return null;
        }
        for (VelocityLoadedProduct produto : loaded.values()) {
            // Matches are tried in load order, so the first matching product is returned.
            if (nomeLicenciado.equalsIgnoreCase(produto.getNomeLicenciado())
                    || nomeLicenciado.equalsIgnoreCase(produto.getName())) {
                return produto;
            }
        }
        return null;
    }

    public boolean unload(VelocityLoadedProduct produto) {
        if (produto == null) {
            return false;
        }
        for (Map.Entry<String, VelocityLoadedProduct> entrada : loaded.entrySet()) {
            // Products are matched by identity. A product that is not in the map returns false.
            if (entrada.getValue() == produto) {
                return unload(entrada.getKey());
            }
        }
        return false;
    }

    public Collection<VelocityLoadedProduct> getLoaded() {
        return Collections.unmodifiableCollection(loaded.values());
    }

    /**
     * Aplica o banco de dados global <b>antes</b> da classe principal do
     * produto ser instanciada pela Guice. Se o banco global não cobrir o
     * produto, nada acontece e o plugin segue com o banco próprio dele.
     */
    private void aplicarBancoGlobal(ProductJar jar, Path pastaDoProduto, String nome) {
        try {
            // The global database is only available when the loader plugin is the bootstrap.
            if (!(loaderPlugin instanceof RenvoVanProxyBootstrap)) {
                return;
            }
            BancoGlobalProxy global = ((RenvoVanProxyBootstrap) loaderPlugin).bancoGlobal();
            if (global == null || !global.algumLigado()) {
                return;
            }
            BancoGlobalProxy destino = global.para(nome);
            if (destino == null) {
                // Se o produto está em algum grupo de banco de dados mas esse
                // grupo não está operante, segue com o banco próprio dele.
                String grupo = global.grupoDe(nome);
                if (grupo != null) {
                    logger.warn("[{}] Esta no grupo de banco '{}', mas ele esta desligado ou sem host/banco: segue com o banco proprio (nao entra no global).", nome, grupo);
                    return;
                }
                if (global.ligado() && global.estaNaListaNegra(nome)) {
                    logger.info("[{}] Fora do banco global (lista-negra).", nome);
                }
                return;
            }
            destino.aplicar(jar, pastaDoProduto, nome);
        } catch (Throwable naoImpede) {
            // Failures are only logged. The product still loads and uses its own database.
            logger.warn("Nao deu para aplicar o banco global em {}: {}", nome, naoImpede.toString());
        }
    }

    public boolean load(ProductJar jar, String nomeLicenciado, String licensedVersion) {
        // There is one loader per jar, with this manager's loader as parent, so the product sees
        // the Velocity API and Guice from here. Every failure path below closes it.
        VelocityProductClassLoader classLoader = new VelocityProductClassLoader(jar.getFileName(), jar, getClass().getClassLoader());
        try {
            VelocityPluginDescription description = VelocityPluginDescription.encontrar(jar, classLoader);
            // The key is the lowercase id, so a second jar with the same id, in any case, is
            // rejected.
            String key = description.getId().toLowerCase();

            if (loaded.containsKey(key)) {
                logger.warn("{} já está carregado.", description.getName());
                fecharSilenciosamente(classLoader);
                return false;
            }

            // The data folder keeps the id in its original case.
            final Path dataDirectory = dataRoot.resolve(description.getId());
            try {
                Files.createDirectories(dataDirectory);
            } catch (IOException e) {
                logger.error("Não foi possível criar a pasta de dados de {}: {}", description.getName(), e.getMessage());
                fecharSilenciosamente(classLoader);
                return false;
            }

            // Aplica o banco de dados global ANTES de instanciar a classe principal.
            aplicarBancoGlobal(jar, dataDirectory, description.getName());

            // The logger is named after the display name, not the id.
            final Logger produtoLogger = LoggerFactory.getLogger(description.getName());

            // Guice faz o @Inject no construtor do plugin.
            Injector injector = Guice.createInjector(new AbstractModule() {
                @Override
                protected void configure() {
                    bind(ProxyServer.class).toInstance(proxyServer);
                    bind(Logger.class).toInstance(produtoLogger);
                    bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataDirectory);
                }
            });

            // Foto dos comandos ANTES do produto instanciar pra
            // saber quais ele registrou depois.
            Set<String> comandosAntes = comandosAgora();

            // The plugin constructor runs here, injected from the three bindings above.
            Object instance = injector.getInstance(description.getMainClass());

            // Container + ouvintes + ProxyInitializeEvent.
            ContainerDoProduto container = ContainerDoProduto.registrar(proxyServer, loaderPlugin, description, instance, logger);
            // Handlers are registered under the loader plugin, not the product. Unload must remove
            // them with the same owner.
            proxyServer.getEventManager().register(loaderPlugin, instance);
            // The event is delivered straight to this instance, so other plugins do not receive a
            // second initialize event.
            avisar(instance, new ProxyInitializeEvent(), description.getName());

            // Aliases registrados pelo produto = depois - antes.
            Set<String> comandosDepois = comandosAgora();
            // If either snapshot is null, no commands are tracked and none are removed on unload.
            // Any alias registered between the two snapshots counts as this product's.
            if (comandosAntes != null && comandosDepois != null) {
                comandosDepois.removeAll(comandosAntes);
                if (!comandosDepois.isEmpty()) {
                    comandosPorProduto.put(key, comandosDepois);
                }
            }

            // The product is recorded only after every earlier step succeeded.
            loaded.put(key, new VelocityLoadedProduct(description.getName(), nomeLicenciado, licensedVersion, instance, classLoader, container));
            logger.info("Carregado: {} v{}", description.getName(), licensedVersion);
            return true;
        } catch (Throwable e) {
            logger.error("Erro ao carregar produto de '{}'", jar.getFileName(), e);
            fecharSilenciosamente(classLoader);
            return false;
        }
    }

    public boolean unload(String name) {
        // The product is removed first, so a repeated call returns false. Only the lowercase id is
        // accepted here, unlike get().
        VelocityLoadedProduct produto = loaded.remove(name.toLowerCase());
        if (produto == null) {
            return false;
        }

        // 1) Avisa o produto que está sendo desligado, ainda vivo.
        avisarQueVaiDesligar(produto);

        // 2) Tira os comandos registrados por esse produto no CommandManager.
        Set<String> comandos = comandosPorProduto.remove(name.toLowerCase());
        if (comandos != null) {
            for (String alias : comandos) {
                try {
                    // Aliases are removed one by one, so a failure leaves the rest unaffected.
                    proxyServer.getCommandManager().unregister(alias);
                } catch (Throwable naoImpede) {
                    logger.debug("Nao consegui tirar o comando /{} de {}: {}", alias, produto.getName(), naoImpede.toString());
                }
            }
        }

        // Tira a instância registrada na EventManager.
        try {
            // The owner must be the same loaderPlugin used in load.
            proxyServer.getEventManager().unregisterListener(loaderPlugin, produto.getInstance());
        } catch (Throwable e) {
            logger.error("Erro ao descarregar {}", produto.getName(), e);
        }
        // Limpeza do container: desregistra ouvintes e cancela tarefas do scheduler.

        ContainerDoProduto container = produto.getContainer();
        if (container != null) {
            try {
                // Listeners and tasks registered with the container as their plugin are removed
                // here.
                proxyServer.getEventManager().unregisterListeners(container);
            } catch (Throwable e) {
                logger.warn("Nao consegui tirar os ouvintes de {}: {}", produto.getName(), e.getMessage());
            }
            try {
                Collection<ScheduledTask> tarefas = proxyServer.getScheduler().tasksByPlugin(container);
                for (ScheduledTask tarefa : tarefas) {
                    tarefa.cancel();
                }
            } catch (Throwable e) {
                logger.warn("Nao consegui cancelar as tarefas de {}: {}", produto.getName(), e.getMessage());
            }
        }
        ContainerDoProduto.desregistrar(proxyServer, produto.getContainer(), produto.getInstance());

        // The loader is closed last, after handlers and tasks that reference its classes are gone.
        fecharSilenciosamente(produto.getClassLoader());
        logger.info("Descarregado: {}", produto.getName());
        return true;
    }

    /**
     * Avisa o produto, ainda vivo, que ele está por ser desligado
     * ({@link ProxyShutdownEvent}).
     */
    private void avisarQueVaiDesligar(VelocityLoadedProduct produto) {
        avisar(produto.getInstance(), new ProxyShutdownEvent(), produto.getName());
    }

    /**
     * Entrega um evento diretamente aos métodos {@code @Subscribe} da
     * instância que aceitam esse tipo de evento.
     *
     * <p>Falhas em um método específico são registradas e não abortam
     * os demais.</p>
     */
    private void avisar(Object instancia, Object evento, String nomeDoProduto) {
        if (instancia == null) {
            return;
        }
        // getMethods returns only public methods, including inherited ones. Non-public @Subscribe
        // methods are not called.
        for (Method metodo : instancia.getClass().getMethods()) {
            if (!metodo.isAnnotationPresent(Subscribe.class)) {
                continue;
            }
            Class<?>[] parametros = metodo.getParameterTypes();
            // Only one-parameter methods whose parameter type accepts the event are called. A
            // method taking Object receives every event.
            if (parametros.length != 1 || !parametros[0].isInstance(evento)) {
                continue;
            }
            try {
                metodo.invoke(instancia, evento);
            } catch (Throwable e) {
                // Usa a causa real (a exceção que o método do plugin lançou),
                // já que InvocationTargetException a envelopa.
                Throwable causa = (e.getCause() != null) ? e.getCause() : e;
                logger.warn("{} falhou em {}: {}", nomeDoProduto, metodo.getName(),
                        causa.getMessage() != null ? causa.getMessage() : causa.toString());
            }
        }
    }

    /**
     * Descarrega todos os produtos.
     */
    public void unloadAll() {
        // The keys are copied because unload removes from the map while it is iterated.
        for (String nome : new ArrayList<String>(loaded.keySet())) {
            unload(nome);
        }
    }

    private void fecharSilenciosamente(VelocityProductClassLoader classLoader) {
        if (classLoader == null) {
            return;
        }
        try {
            classLoader.close();
        } catch (IOException e) {
            logger.warn("Não foi possível fechar o classloader de {}: {}", classLoader.getProductName(), e.getMessage());
        }
    }
}
