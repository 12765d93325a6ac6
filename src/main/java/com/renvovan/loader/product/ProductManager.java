package com.renvovan.loader.product;

import com.renvovan.loader.RenvoVanBootstrap;
import com.renvovan.platform.ProductInfo;
import com.renvovan.platform.StarPlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Ciclo de vida dos produtos carregados: prepara (classloader + comandos),
 * ativa, desliga e descarrega — sem reiniciar o servidor.
 */
public final class ProductManager {

    private final JavaPlugin loader;
    private final Logger logger;
    private final File dataRoot;
    private final LibraryResolver libraryResolver;
    private final CommandRegistrar commandRegistrar;

    private final Map<String, LoadedProduct> loaded = new LinkedHashMap<>();

    /** Preparados (classloader criado, ainda não ligados) — chave em lowercase. */
    private final Map<String, Preparado> preparados = new LinkedHashMap<>();

    /**
     * Motivo da ÚLTIMA falha de cada produto (chave em lowercase). Sai daqui
     * quando o produto liga ou em {@link #limparFalha}.
     */
    private final Map<String, String> falhas = new LinkedHashMap<>();

    /**
     * Plugins percorridos antes dos outros na ordenação por dependência,
     * na ordem desta lista. Os que não estiverem presentes são ignorados.
     */
    private static final List<String> CARREGAR_PRIMEIRO = List.of("StarEconomia");

    /** Já há uma atualização dos comandos dos jogadores agendada? */
    private boolean atualizacaoDeComandosAgendada;

    /**
     * Pendências de configuração de cada produto CARREGADO (chave em lowercase →
     * itens faltando). Separado de {@link #falhas}: não é uma falha — o plugin
     * carregou. É atualizado em {@link #conferirConfig} e {@link #corrigirConfig}
     * e sai junto no {@link #unload}.
     */
    private final Map<String, List<String>> pendenciasDeConfig = new LinkedHashMap<>();

    /**
     * Verdadeiro enquanto {@link #ativarPreparados} liga o lote. Decide se a
     * cópia SQLite -> MySQL roda na hora ou fica agendada.
     */
    private boolean noBoot;

    /** Cache do hook {@code Player#updateCommands} (inexistente em APIs antigas). */
    private static Boolean suportaUpdateCommands;

    public ProductManager(JavaPlugin loader, File dataRoot, File libraryFolder) {
        this.loader = loader;
        this.logger = loader.getLogger();
        this.dataRoot = dataRoot;
        this.libraryResolver = new LibraryResolver(libraryFolder, logger);
        this.commandRegistrar = new CommandRegistrar(loader);
    }

    public Collection<LoadedProduct> getLoaded() {
        // The view is read-only but live. Copy it before iterating if the loop may load or unload
        // products.
        return Collections.unmodifiableCollection(loaded.values());
    }

    public LoadedProduct get(String name) {
        // The key is the name in lowercase, so the lookup ignores case.
        return loaded.get(name.toLowerCase());
    }

    /** O classloader (preparado ou ativo) é de algum produto do Loader? */
    public boolean classLoaderAtivo(ClassLoader classLoader) {
        // A null classloader, such as the bootstrap loader's, never belongs to a product.
        if (classLoader == null) return false;
        for (LoadedProduct produto : loaded.values()) {
            if (produto.getClassLoader() == classLoader) return true;
        }
        for (Preparado preparado : preparados.values()) {
            if (preparado.classLoader == classLoader) return true;
        }
        return false;
    }

    /** Pendências de config ainda em aberto para um produto (vazio se ok). */
    public List<String> getPendenciasDeConfig(String name) {
        // Without pending items it returns an immutable empty list, never null.
        return pendenciasDeConfig.getOrDefault(name.toLowerCase(), List.of());
    }

    /** Todas as pendências de config em aberto (chave em lowercase → itens). */
    public Map<String, List<String>> getPendenciasDeConfig() {
        return Collections.unmodifiableMap(pendenciasDeConfig);
    }

    /** Motivo da última falha de um produto, ou null se nunca falhou/corrigido. */
    public String getFalha(String name) {
        return falhas.get(name.toLowerCase());
    }

    /** Todas as últimas falhas em aberto (chave em lowercase → motivo). */
    public Map<String, String> getFalhas() {
        return Collections.unmodifiableMap(falhas);
    }

    /** Descarta o diagnóstico de falha de um produto. */
    public void limparFalha(String name) {
        // Only clears the diagnosis. It does not try to load the product again.
        falhas.remove(name.toLowerCase());
    }

    /**
     * Aplica o banco GLOBAL no plugin e devolve o tipo do banco que ele
     * estava usando antes da troca (null se não há banco global para ele).
     * Nunca derruba a ativação.
     */
    private String aplicarBancoGlobal(Preparado preparado) {
        try {
            RenvoVanBootstrap core = RenvoVanBootstrap.get();
            if (core == null) return null;
            BancoGlobal global = core.bancoGlobal();
            if (global == null || !global.algumLigado()) return null;
            String nome = preparado.description.getName();
            BancoGlobal destino = global.para(nome);
            if (destino == null) {
                BancoGlobal grupoOff = global.grupoDe(nome);
                if (grupoOff != null) {
                    logger.warning("[" + nome + "] Esta no " + grupoOff.rotulo()
                            + ", mas ele esta desligado ou sem host/banco: o plugin segue com o"
                            + " banco proprio (nao entra no global).");
                } else if (global.ligado() && global.estaNaListaNegra(nome)) {
                    logger.info("[" + nome + "] Fora do banco global (lista-negra).");
                }
                // Returning null also makes avaliarConversao skip the copy, because the plugin did
                // not change databases.
                return null; // ele continua com o banco próprio dele
            }
            destino.aplicar(preparado.jar, new File(dataRoot, nome), nome);
            return destino.tipoAnteriorDaUltimaAplicacao();
        } catch (Throwable naoImpede) {
            logger.warning("Nao deu para aplicar o banco global em "
                    + preparado.description.getName() + ": " + naoImpede);
            return null;
        }
    }

    /** Cópia SQLite -> MySQL a fazer depois de ligar o produto. */
    private static final class ConversaoPendente {
        final List<File> arquivos;
        final String prefixo;
        final long linhas;

        ConversaoPendente(List<File> arquivos, String prefixo, long linhas) {
            this.arquivos = arquivos;
            this.prefixo = prefixo;
            this.linhas = linhas;
        }
    }

    /**
     * Decide se os dados do SQLite devem ser copiados para o MySQL depois de
     * ligar: só quando o plugin saiu do SQLite para o banco global, há linhas
     * a copiar, a cópia está liberada na configuração e o MySQL ainda não tem
     * registros dele. Nos outros casos avisa o comando manual e devolve null.
     */
    private ConversaoPendente avaliarConversao(Preparado preparado, String tipoAnterior) {
        // Only a move away from SQLite can require a copy. A null here also covers "not in the
        // global database" and "failed to apply".
        if (tipoAnterior == null || !ConfigDeBanco.ehSqlite(tipoAnterior)) return null;
        String nome = preparado.description.getName();
        try {
            RenvoVanBootstrap core = RenvoVanBootstrap.get();
            BancoGlobal global = (core == null || core.bancoGlobal() == null)
                    ? null : core.bancoGlobal().para(nome);
            if (global == null) return null; // saiu do global: não há para onde copiar
            File pasta = new File(dataRoot, nome);
            List<File> arquivos = ConversorDeBanco.acharSqlite(pasta);
            if (arquivos.isEmpty()) return null; // nenhum arquivo SQLite
            long linhas = ConversorDeBanco.contarLinhasSqlite(arquivos);
            // Zero rows: nothing to preserve, so it enables without a copy and without a warning.
            if (linhas == 0L) return null; // SQLite vazio: nada a perder
            if (!global.converterDados()) {
                logger.warning("[" + nome + "] Passou para o MySQL e os " + linhas
                        + " registro(s) do SQLite NAO foram copiados (database-global.converter-dados: false)."
                        + " Para copiar: /renvovan descarregar " + nome
                        + " e /renvovan converter " + nome + " mysql");
                return null;
            }
            ConfigDeBanco config = ConfigDeBanco.ler(pasta);
            String prefixo = config == null ? "" : config.prefixo;
            try (java.sql.Connection mysql = ConversorDeBanco.abrirMysql(global.host(), global.porta(),
                    global.banco(), global.usuario(), global.senha(), global.ssl())) {
                ConversorDeBanco.Plano antes = ConversorDeBanco.planejarParaMysql(arquivos, mysql, prefixo, nome);
                // If the destination already has records, nothing is copied automatically, so two
                // databases are never merged without a manual command.
                if (antes.linhasNoDestino() > 0) {
                    logger.warning("[" + nome + "] Passou para o MySQL, mas o MySQL ja tem "
                            + antes.linhasNoDestino() + " registro(s) dele. Os " + linhas
                            + " do SQLite NAO foram copiados sozinhos, para nao misturar.");
                    logger.warning("[" + nome + "] Para juntar (o SQLite vence nas chaves repetidas):"
                            + " /renvovan descarregar " + nome
                            + " e /renvovan converter " + nome + " mysql confirmar");
                    return null;
                }
            }
            // The MySQL connection opened for the check is already closed here. The copy opens
            // another one later.
            return new ConversaoPendente(arquivos, prefixo, linhas);
        } catch (Throwable erro) {
            logger.warning("[" + nome + "] Passou para o MySQL e nao deu para conferir o banco antes"
                    + " de copiar os dados do SQLite (" + erro.getMessage() + ")."
                    + " Copie depois com /renvovan converter " + nome + " mysql");
            return null;
        }
    }

    /**
     * Executa a cópia pendente. Fora do carregamento inicial, ou se as tabelas
     * dele no MySQL ainda não existem, agenda a cópia. No carregamento inicial
     * descarrega o produto, copia agora e religa com um novo preparo.
     * Devolve se o produto deve contar como ligado.
     */
    private boolean converterDepoisDeLigar(Preparado preparado, ConversaoPendente pendente) {
        String nome = preparado.description.getName();
        String key = nome.toLowerCase();
        RenvoVanBootstrap core = RenvoVanBootstrap.get();
        BancoGlobal global = (core == null || core.bancoGlobal() == null)
                ? null : core.bancoGlobal().para(nome);
        if (global == null) return true; // saiu do global no meio: não há para onde copiar
        logger.info("[" + nome + "] Passou de SQLite para MySQL: copiando " + pendente.linhas
                + " registro(s) do SQLite para o MySQL...");
        try {
            try (java.sql.Connection mysql = ConversorDeBanco.abrirMysql(global.host(), global.porta(),
                    global.banco(), global.usuario(), global.senha(), global.ssl())) {
                ConversorDeBanco.Plano plano = ConversorDeBanco.planejarParaMysql(pendente.arquivos, mysql,
                        pendente.prefixo, nome);
                // Outside the initial load, or while its MySQL tables do not exist yet, the
                // product stays enabled and the copy is scheduled. Only during the initial load
                // with a complete plan does it unload and copy synchronously.
                if (!noBoot || plano.temPendencia()) {
                    if (plano.temPendencia()) {
                        logger.info("[" + nome + "] As tabelas dele no MySQL ainda nao existem"
                                + " (ele cria depois de ligar). A copia roda assim que elas aparecerem.");
                    }
                    agendarConversao(nome, pendente, 0);
                    return true; // ligado no MySQL; a cópia segue em segundo plano
                }
                // Desligado durante a cópia: ninguém grava nas tabelas.
                unload(nome);
                long copiadas = ConversorDeBanco.copiar(plano, mysql, texto -> logger.info("[" + nome + "] " + texto));
                for (ConversorDeBanco.Par par : plano.pares) {
                    // Fewer rows at the destination than at the source means rows merged on
                    // repeated keys. This only warns and does not roll back.
                    if (par.linhasDestinoDepois < par.linhasOrigem) {
                        logger.warning("[" + nome + "] " + par.destino + ": " + par.linhasOrigem
                                + " no SQLite, " + par.linhasDestinoDepois
                                + " no MySQL (chaves repetidas no SQLite?)");
                    }
                }
                logger.info("[" + nome + "] " + copiadas + " registro(s) copiados para o MySQL em "
                        + plano.pares.size() + " tabela(s). O arquivo SQLite foi mantido.");
            }
        } catch (Throwable erro) {
            logger.log(Level.SEVERE, "[" + nome + "] Falhou a copia do SQLite para o MySQL", erro);
            // Being in loaded separates a failure before the unload (the product keeps running on
            // MySQL) from one after it (it stays disabled).
            if (loaded.containsKey(key)) {
                // Ainda ligado: segue no MySQL sem os dados antigos.
                logger.severe("[" + nome + "] Ele segue ligado no MySQL sem os dados antigos."
                        + " O SQLite esta intacto: /renvovan descarregar " + nome
                        + " e /renvovan converter " + nome + " mysql");
                return true;
            }
            // Já descarregado para a cópia: fica desligado, sem subir com o
            // MySQL pela metade. Os dados seguem intactos no SQLite.
            falhas.put(key, "Conversao SQLite -> MySQL falhou: " + erro.getMessage());
            logger.severe("[" + nome + "] Ficou DESLIGADO para nao rodar com o MySQL pela metade."
                    + " O SQLite esta intacto; tente de novo com /renvovan converter " + nome + " mysql");
            return false;
        }
        // Religa agora lendo o banco JÁ populado, como uma ativação normal.
        // Novo preparo: o anterior teve o classloader fechado no unload.
        Preparado novo = preparar(preparado.description, preparado.jar, preparado.licensedVersion);
        if (novo == null) return false;
        // preparar left the entry in preparados; removing it keeps an enabled product from also
        // looking prepared in classLoaderAtivo and classeDeOutroProduto.
        preparados.remove(key);
        return ligar(novo);
    }

    /** Avisa o bootstrap para atualizar os donos dos pacotes de erro; nunca derruba quem chama. */
    private void atualizarDonosDosPacotes() {
        try {
            RenvoVanBootstrap core = RenvoVanBootstrap.get();
            if (core != null) core.atualizarPacotesDeErro();
        } catch (Throwable nuncaDerruba) {
            // a fundação dos erros não derruba o ligar/desligar
        }
    }

    /**
     * Guarda o motivo da falha (exceção, causa e o primeiro frame fora do
     * loader e do JDK) e reporta o erro ao bootstrap.
     */
    private void registrarFalha(String name, Throwable erro) {
        // The summary has the form "Exception: message | causa: Exception: message | em
        // class.method:line".
        StringBuilder texto = new StringBuilder(erro.getClass().getSimpleName());
        if (erro.getMessage() != null) texto.append(": ").append(erro.getMessage());
        Throwable causa = erro.getCause();
        if (causa != null) {
            texto.append(" | causa: ").append(causa.getClass().getSimpleName());
            if (causa.getMessage() != null) texto.append(": ").append(causa.getMessage());
        }
        // O pacote da classe que falhou: uma linha do stack trace.
        Throwable raiz = causa != null ? causa : erro;
        for (StackTraceElement frame : raiz.getStackTrace()) {
            if (!frame.getClassName().startsWith("com.renvovan.loader")
                    && !frame.getClassName().startsWith("java.")
                    && !frame.getClassName().startsWith("jdk.")) {
                texto.append(" | em ").append(frame.getClassName()).append('.')
                        .append(frame.getMethodName()).append(':').append(frame.getLineNumber());
                break;
            }
        }
        // Overwrites the previous reason: only the latest failure per product is kept.
        falhas.put(name.toLowerCase(), texto.toString());
        try {
            RenvoVanBootstrap core = RenvoVanBootstrap.get();
            if (core != null) core.reportarErroDeProduto(name, erro);
        } catch (Throwable nuncaDerruba) {
            // a fundação dos erros não derruba o ligar dos produtos
        }
    }

    public int count() {
        return loaded.size();
    }

    /**
     * Carrega uma lista de jars, já preparando TODOS os classloaders antes de
     * ativar, para resolver dependências entre produtos mesmo com a ordem do
     * scan de arquivos sendo arbitrária.
     */
    public int loadAll(List<ProductJar> jars, Map<String, String> licensedVersionsByJarFile) {
        prepararTodos(jars, licensedVersionsByJarFile);
        return ativarPreparados();
    }

    /**
     * Prepara (não liga) todos os jars informados: classloader + comandos
     * registrados no servidor + {@code onLoad}. NÃO aplica o banco global.
     * Jars inválidos são ignorados com aviso — não derrubam os demais.
     */
    public void prepararTodos(List<ProductJar> jars, Map<String, String> licensedVersionsByJarFile) {
        List<ProductDescription> descriptions = new ArrayList<>();
        Map<String, ProductJar> jarByName = new LinkedHashMap<>();
        for (ProductJar jar : jars) {
            try {
                ProductDescription description = ProductDescription.read(jar);
                descriptions.add(description);
                jarByName.put(description.getName(), jar);
            } catch (IOException e) {
                logger.severe("Ignorando " + jar.getFileName() + ": " + e.getMessage());
                // With an unreadable jar there is no product name, so the failure is recorded
                // under the file name.
                falhas.put(jar.getFileName().toLowerCase(), "Jar inválido: " + e.getMessage());
            }
        }
        for (ProductDescription description : sortByDependencies(descriptions)) {
            // The jar is looked up by the exact name. With two jars declaring the same name, the
            // last one read wins for both entries.
            ProductJar jar = jarByName.get(description.getName());
            preparar(description, jar,
                    licensedVersionsByJarFile.getOrDefault(jar.getFileName(), description.getVersion()));
        }
    }

    /**
     * Liga tudo que está preparado, na ordem de preparo. É aqui que o banco
     * global é aplicado.
     */
    public int ativarPreparados() {
        int enabled = 0;
        // The flag is set for the whole batch and reset in finally, so an exception thrown while
        // enabling cannot leave later single loads believing they are still in the initial load.
        // While it is true, converterDepoisDeLigar copies the data right away instead of
        // scheduling it.
        noBoot = true;
        try {
            // Iterates over a copy because ativar can change preparados mid-loop:
            // converterDepoisDeLigar unloads, prepares again (put) and removes the key.
            for (Preparado preparado : new ArrayList<>(preparados.values())) {
                if (ativar(preparado)) enabled++;
            }
        } finally {
            noBoot = false;
        }
        // Whatever is still here failed or was consumed; clearing means a prepared product that
        // did not enable is not retried on the next call.
        preparados.clear();
        return enabled;
    }

    public int preparadosPendentes() {
        return preparados.size();
    }

    /** Dependências e loadbefore vêm primeiro; o resto mantém a ordem de visita. */
    private List<ProductDescription> sortByDependencies(List<ProductDescription> descriptions) {
        Map<String, ProductDescription> byName = new LinkedHashMap<>();
        for (ProductDescription description : descriptions) {
            byName.put(description.getName(), description);
        }
        List<ProductDescription> ordered = new ArrayList<>(descriptions.size());
        Set<String> placed = new HashSet<>();
        Set<String> visiting = new HashSet<>();
        for (ProductDescription description : ordemDeVisita(descriptions)) {
            visit(description, byName, placed, visiting, ordered);
        }
        return ordered;
    }

    /**
     * Ordem em que os jars são percorridos antes de ordenar por dependência.
     * Começa pelos plugins de {@link #CARREGAR_PRIMEIRO} (na ordem da lista) e
     * mantém o restante na ordem original. As dependências reais continuam
     * valendo: {@link #visit} sempre coloca as dependências na frente.
     */
    static List<ProductDescription> ordemDeVisita(List<ProductDescription> descriptions) {
        List<ProductDescription> ordem = new ArrayList<>(descriptions.size());
        for (String nome : CARREGAR_PRIMEIRO) {
            for (ProductDescription description : descriptions) {
                // The comparison ignores case. If more than one jar has the name, all of them go
                // to the front.
                if (description.getName().equalsIgnoreCase(nome)) ordem.add(description);
            }
        }
        for (ProductDescription description : descriptions) {
            // contains uses equals, so a product that was already put first does not appear again.
            if (!ordem.contains(description)) ordem.add(description);
        }
        return ordem;
    }

    private void visit(ProductDescription description, Map<String, ProductDescription> byName,
                       Set<String> placed, Set<String> visiting, List<ProductDescription> ordered) {
        String name = description.getName();
        if (placed.contains(name)) return;
        // On a cycle, the second entry returns without placing anything. The product is placed
        // when the outer recursion unwinds, so the order within a cycle is not guaranteed.
        if (!visiting.add(name)) return; // ciclo: a ordem não importa tanto agora
        for (String dependency : description.getAllDependencies()) {
            ProductDescription other = byName.get(dependency);
            if (other != null) visit(other, byName, placed, visiting, ordered);
        }
        // Dependência INVERSA: jars que pedem para serem carregados ANTES deste
        // (loadbefore) precisam entrar primeiro.
        for (ProductDescription outro : byName.values()) {
            for (String depois : outro.getLoadBefore()) {
                // The loadbefore comparison ignores case, but byName and placed use the exact
                // name.
                if (depois.equalsIgnoreCase(name)) visit(outro, byName, placed, visiting, ordered);
            }
        }
        visiting.remove(name);
        // placed.add prevents duplicates when the same product is reached both through a
        // dependency and through loadbefore.
        if (placed.add(name)) ordered.add(description);
    }

    /** Carrega um produto isolado (prepara + ativa na hora). */
    public boolean load(ProductDescription description, ProductJar jar, String licensedVersion) {
        Preparado preparado = preparar(description, jar, licensedVersion);
        if (preparado == null) return false;
        // Same rule as the re-enable after the copy: once enabled, the product leaves preparados
        // and lives only in loaded.
        preparados.remove(description.getName().toLowerCase());
        return ativar(preparado);
    }

    /** Fase 1: cria o classloader isolado e os comandos, sem chamar onEnable. */
    private Preparado preparar(ProductDescription description, ProductJar jar, String licensedVersion) {
        String key = description.getName().toLowerCase();
        // An already loaded product is not prepared again. The caller must unload it first.
        if (loaded.containsKey(key)) {
            logger.warning(description.getName() + " já está carregado.");
            return null;
        }
        // Dependências: um produto nosso já ligado ou preparado, ou um plugin
        // presente no servidor, servem.
        for (String required : description.getDepend()) {
            if (loaded.containsKey(required.toLowerCase())) continue;
            // A prepared product counts as present, which is what lets a whole batch with
            // interdependencies be prepared before anything is enabled.
            if (preparados.containsKey(required.toLowerCase())) continue;
            if (Bukkit.getPluginManager().getPlugin(required) != null) continue;
            logger.severe("Não foi possível carregar " + description.getName()
                    + ": depende de " + required + ", que não está presente.");
            falhas.put(key, "Depende de " + required + ", que não está presente.");
            return null;
        }

        ProductClassLoader classLoader = null;
        Map<String, PluginCommand> commands = Map.of();
        List<Permission> permissions = List.of();
        try {
            List<File> libraries = libraryResolver.resolve(description.getLibraries());
            classLoader = new ProductClassLoader(description.getName(), jar, libraries,
                    getClass().getClassLoader(), this);

            // initialize=true already runs the main class's static initializers inside the
            // product's classloader.
            Class<?> mainClass = Class.forName(description.getMain(), true, classLoader);
            if (!StarPlugin.class.isAssignableFrom(mainClass)) {
                logger.severe(description.getName() + " não pôde ser carregado: "
                        + description.getMain() + " precisa estender StarPlugin.");
                // Every exit with an error closes the classloader, so the jar is not left open
                // without an owner.
                closeQuietly(classLoader);
                return null;
            }

            StarPlugin instance = (StarPlugin) mainClass.getDeclaredConstructor().newInstance();
            ProductInfo info = new ProductInfo(description.getName(), licensedVersion,
                    description.getDescription(), null, description.getAuthors());
            instance.init(loader, info, new File(dataRoot, description.getName()), classLoader);

            // Permissions and commands are registered before onLoad. The instance already receives
            // the commands in setCommands.
            permissions = commandRegistrar.registerPermissions(description);
            commands = commandRegistrar.registerCommands(description);
            instance.setCommands(commands);
            commandRegistrar.ligarExecutorPadrao(commands, instance);

            instance.onLoad();

            Preparado preparado = new Preparado(description, instance, classLoader, jar,
                    licensedVersion, commands, permissions);
            // Being in preparados is what lets other products find this one's classes before
            // onEnable.
            preparados.put(key, preparado);
            return preparado;
        } catch (ClassNotFoundException e) {
            logger.severe("Classe principal não encontrada em " + description.getName()
                    + ": " + description.getMain());
            registrarFalha(description.getName(), e);
            closeQuietly(classLoader);
            return null;
        } catch (UnsupportedClassVersionError e) {
            // Bytecode mais novo do que o Java do servidor: diz o que fazer.
            logger.severe("O " + description.getName() + " ainda nao tem versao para o Java deste"
                    + " servidor (" + System.getProperty("java.specification.version", "?")
                    + "). Ele precisa de Java 17 ou mais novo.");
            logger.severe("Os outros plugins seguem normais. Atualize o Java do servidor para 17+ ou"
                    + " fale com o suporte em https://suporte.example para pedir a versao Java 8 dele.");
            registrarFalha(description.getName(), e);
            closeQuietly(classLoader);
            return null;
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Erro ao carregar " + description.getName(), e);
            registrarFalha(description.getName(), e);
            // Falhou depois de registrar (no onLoad, por exemplo): os comandos e permissoes saem junto.
            commandRegistrar.unregisterCommands(commands);
            commandRegistrar.unregisterPermissions(permissions);
            closeQuietly(classLoader);
            return null;
        }
    }

    /**
     * Fase 2: aplica o banco GLOBAL e liga o produto. Se o plugin acabou de
     * sair do SQLite para o MySQL e há dados a copiar, a cópia roda DEPOIS de
     * ligar (no ligar as tabelas dele no MySQL passam a existir).
     */
    private boolean ativar(Preparado preparado) {
        // The order matters. The global database is applied before onEnable so the plugin already
        // opens the new connection. The previous type it returns is what decides whether a copy is
        // needed.
        String tipoAnterior = aplicarBancoGlobal(preparado);
        // The check is done before enabling, while the plugin is not yet writing to MySQL, so
        // existing rows in the destination really do belong to it.
        ConversaoPendente conversao = avaliarConversao(preparado, tipoAnterior);
        boolean ok = ligar(preparado);
        // A cópia só roda se o produto ligou; se ela falhar, ele pode ficar desligado.
        if (ok && conversao != null) ok = converterDepoisDeLigar(preparado, conversao);
        return ok;
    }

    /**
     * Cópia adiada: confere o MySQL a cada 40 ticks (até 60 novas tentativas)
     * até as tabelas do plugin aparecerem; então, na thread principal, marca a
     * conversão, descarrega o produto, copia em segundo plano e o religa.
     */
    private void agendarConversao(String nome, ConversaoPendente pendente, int tentativa) {
        if (!loader.isEnabled()) return;
        // Runs off the main thread because it opens a MySQL connection. The 40-tick delay applies
        // to every attempt.
        Bukkit.getScheduler().runTaskLaterAsynchronously(loader, () -> {
            RenvoVanBootstrap core = RenvoVanBootstrap.get();
            BancoGlobal global = (core == null || core.bancoGlobal() == null)
                    ? null : core.bancoGlobal().para(nome);
            if (global == null) return; // desligou/saiu do global durante a espera
            boolean prontas;
            try (java.sql.Connection mysql = ConversorDeBanco.abrirMysql(global.host(), global.porta(),
                    global.banco(), global.usuario(), global.senha(), global.ssl())) {
                ConversorDeBanco.Plano plano = ConversorDeBanco.planejarParaMysql(
                        pendente.arquivos, mysql, pendente.prefixo, nome);
                prontas = !plano.temPendencia();
                // Gives up after attempt 60. Counting attempt 0, that is 61 checks × 40 ticks =
                // 2440 ticks, about 2 minutes at 20 TPS.
                if (!prontas && tentativa >= 60) { // desiste com diagnóstico
                    logger.severe("[" + nome + "] Os dados do SQLite NAO foram copiados: nao achei"
                            + " no MySQL o par de todas as tabelas.");
                    for (String t : plano.semPar) logger.severe("[" + nome + "]   sem tabela no MySQL: " + t);
                    for (String t : plano.ambiguas) logger.severe("[" + nome + "]   ambigua: " + t);
                    logger.severe("[" + nome + "] O arquivo SQLite continua intacto."
                            + " Veja com /renvovan descarregar " + nome
                            + " e /renvovan converter " + nome + " mysql");
                    return;
                }
            } catch (Throwable erro) {
                // A connection error also consumes an attempt, with the same limit of 60 as a
                // missing table.
                if (tentativa < 60) {
                    agendarConversao(nome, pendente, tentativa + 1);
                    return;
                }
                logger.severe("[" + nome + "] Nao deu para copiar os dados do SQLite para o MySQL ("
                        + erro.getMessage() + ")."
                        + " O SQLite esta intacto: /renvovan descarregar " + nome
                        + " e /renvovan converter " + nome + " mysql");
                return;
            }
            if (!prontas) {
                agendarConversao(nome, pendente, tentativa + 1);
                return;
            }
            // Unloading and checking loaded must happen on the main thread, because the maps in
            // this class are not synchronized.
            Bukkit.getScheduler().runTask(loader, () -> {
                // If the product was unloaded during the wait, the automatic copy gives up and
                // leaves the job to the manual command.
                if (loaded.get(nome.toLowerCase()) == null) return; // descarregou no meio: o comando manual manda
                // marcarConversao works as a lock per plugin. Every path after this point must
                // reach desmarcarConversao, which happens in the final runTask.
                if (!core.marcarConversao(nome)) return; // já há uma conversão deste plugin em andamento
                unload(nome);
                // The actual copy goes back to an async thread so the server does not stall. The
                // product is already unloaded, so nobody writes to the tables.
                Bukkit.getScheduler().runTaskAsynchronously(loader, () -> {
                    boolean ok = false;
                    try (java.sql.Connection mysql = ConversorDeBanco.abrirMysql(global.host(), global.porta(),
                            global.banco(), global.usuario(), global.senha(), global.ssl())) {
                        ConversorDeBanco.Plano plano = ConversorDeBanco.planejarParaMysql(
                                pendente.arquivos, mysql, pendente.prefixo, nome);
                        long copiadas = ConversorDeBanco.copiar(plano, mysql,
                                texto -> logger.info("[" + nome + "] " + texto));
                        logger.info("[" + nome + "] " + copiadas + " registro(s) copiados para o MySQL em "
                                + plano.pares.size() + " tabela(s). O arquivo SQLite foi mantido.");
                        ok = true;
                    } catch (Throwable erro) {
                        logger.log(Level.SEVERE, "[" + nome + "] Falhou a copia do SQLite para o MySQL", erro);
                    }
                    final boolean copiou = ok;
                    // Returns to the main thread to touch falhas and to re-enable through the
                    // bootstrap.
                    Bukkit.getScheduler().runTask(loader, () -> {
                        core.desmarcarConversao(nome);
                        if (!copiou) {
                            // O produto fica desligado até a nova tentativa
                            // (os dados seguem intactos no SQLite).
                            falhas.put(nome.toLowerCase(),
                                    "Conversao SQLite -> MySQL falhou (veja o console).");
                            logger.severe("[" + nome + "] Ficou DESLIGADO para nao rodar com o MySQL"
                                    + " pela metade. O SQLite esta intacto; tente de novo com"
                                    + " /renvovan converter " + nome + " mysql");
                            return;
                        }
                        // Cópia feita: religa o produto com o banco populado.
                        core.carregarDuranteConversao(nome, null);
                    });
                });
            });
        }, 40L);
    }

    /** Fase 3: onEnable + registro. Usado pela ativação e pela volta da conversão. */
    private boolean ligar(Preparado preparado) {
        String key = preparado.description.getName().toLowerCase();
        try {
            // setEnabled comes before onEnable so the plugin already sees itself as enabled while
            // registering things.
            preparado.instance.setEnabled(true);
            preparado.instance.onEnable();

            // Goes into loaded only after onEnable returns without an error. A failure in onEnable
            // never leaves it half-registered.
            loaded.put(key, new LoadedProduct(preparado.description, preparado.instance,
                    preparado.classLoader, preparado.jar, preparado.licensedVersion,
                    preparado.commands, preparado.permissions));
            // Enabling again clears the failure diagnosis. The config pending items are
            // recalculated right after.
            falhas.remove(key); // carregou de novo: a falha anterior deixou de valer
            conferirConfig(preparado); // audita os arquivos do plugin contra os padrões do jar
            agendarAtualizacaoDeComandos();
            atualizarDonosDosPacotes();

            logger.info("Carregado: " + preparado.description.getName() + " v" + preparado.licensedVersion);
            return true;
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Erro ao ativar " + preparado.description.getName(), e);
            registrarFalha(preparado.description.getName(), e);
            // Undoes what preparar and onEnable registered (commands, permissions, listeners, tasks
            // and classloader), because the product did not enter loaded.
            preparado.instance.setEnabled(false);
            commandRegistrar.unregisterCommands(preparado.commands);
            commandRegistrar.unregisterPermissions(preparado.permissions);
            limparRegistros(preparado.classLoader, preparado.description.getName());
            closeQuietly(preparado.classLoader);
            return false;
        }
    }

    /**
     * Completa os arquivos do produto carregado com os itens que faltam,
     * confere de novo e atualiza as pendências. Devolve o que foi adicionado
     * (vazio se já estava tudo completo ou se o produto não está carregado).
     */
    public List<String> corrigirConfig(String nome) {
        LoadedProduct produto = loaded.get(nome.toLowerCase());
        if (produto == null) return List.of();
        List<String> feitos = ConferenciaDeConfig.corrigir(produto.getJar(),
                new File(dataRoot, produto.getName()));
        List<String> restantes = ConferenciaDeConfig.conferir(produto.getJar(),
                new File(dataRoot, produto.getName()));
        // Stores an immutable copy. An empty list removes the entry, so the getter returns an
        // empty list for a product without pending items.
        if (restantes.isEmpty()) pendenciasDeConfig.remove(produto.getName().toLowerCase());
        else pendenciasDeConfig.put(produto.getName().toLowerCase(), List.copyOf(restantes));
        for (String feito : feitos) {
            logger.info("[" + produto.getName() + "] Configuração completada: " + feito);
        }
        return feitos;
    }

    /**
     * Audita, logo após o ligar, se os arquivos de configuração do plugin (no
     * disco) têm todos os itens dos padrões do jar. Não altera nada: registra
     * as pendências e avisa no console.
     */
    private void conferirConfig(Preparado preparado) {
        String nome = preparado.description.getName();
        List<String> pendencias;
        try {
            // Only a RuntimeException becomes a warning. An Error escapes to ligar's catch and
            // makes the enable fail.
            pendencias = ConferenciaDeConfig.conferir(preparado.jar, new File(dataRoot, nome));
        } catch (RuntimeException e) {
            // É auditoria: falhar aqui só gera aviso, não impede o carregamento.
            logger.warning("Não foi possível conferir a configuração de " + nome + ": " + e.getMessage());
            return;
        }
        if (pendencias.isEmpty()) {
            pendenciasDeConfig.remove(nome.toLowerCase());
            return;
        }
        // Keeps an immutable copy so the map does not depend on the list returned by the check.
        pendenciasDeConfig.put(nome.toLowerCase(), List.copyOf(pendencias));
        for (String pendencia : pendencias) {
            logger.warning("[" + nome + "] Falta configuração: " + pendencia);
        }
        logger.warning("[" + nome + "] " + pendencias.size() + " item(ns) faltando nos arquivos do"
                + " plugin — o padrão do jar será usado no lugar. Veja em /renvovan menu.");
    }

    /** Produto preparado aguardando a ativação. */
    private static final class Preparado {
        private final ProductDescription description;
        private final StarPlugin instance;
        private final ProductClassLoader classLoader;
        private final ProductJar jar;
        private final String licensedVersion;
        private final Map<String, PluginCommand> commands;
        private final List<Permission> permissions;

        private Preparado(ProductDescription description, StarPlugin instance,
                          ProductClassLoader classLoader, ProductJar jar, String licensedVersion,
                          Map<String, PluginCommand> commands, List<Permission> permissions) {
            this.description = description;
            this.instance = instance;
            this.classLoader = classLoader;
            this.jar = jar;
            this.licensedVersion = licensedVersion;
            this.commands = commands;
            this.permissions = permissions;
        }
    }

    /**
     * Procura a classe nos jars dos outros produtos (ligados ou preparados).
     * Classes de SLF4J/Log4j/Logback nunca cruzam entre produtos.
     */
    Class<?> classeDeOutroProduto(String name, ProductClassLoader pedinte) {
        // Logging libraries are not shared between products, so each one keeps its own version and
        // configuration from its own jar.
        if (name.startsWith("org.slf4j.")
                || name.startsWith("org.apache.logging.")
                || name.startsWith("ch.qos.logback.")) return null;
        List<ProductClassLoader> candidatos = new ArrayList<>();
        for (LoadedProduct produto : loaded.values()) {
            candidatos.add(produto.getClassLoader());
        }
        // Prepared loaders also count, so that during the batch preparation one product sees
        // classes from another that has not enabled yet.
        for (Preparado preparado : preparados.values()) candidatos.add(preparado.classLoader);
        for (ProductClassLoader outro : candidatos) {
            // Skips the requester itself. Looking in its own jar again would repeat the search
            // that has already failed.
            if (outro == pedinte) continue;
            Class<?> encontrada = outro.classeDoProprioJar(name);
            if (encontrada != null) return encontrada;
        }
        return null;
    }

    /** Desliga e descarrega um produto. */
    public boolean unload(String name) {
        LoadedProduct product = loaded.remove(name.toLowerCase());
        if (product == null) return false;
        pendenciasDeConfig.remove(product.getName().toLowerCase());
        // Called after the product leaves loaded, so the recalculation no longer counts this jar
        // as an owner.
        atualizarDonosDosPacotes(); // o capturado por este jar sai junto
        try {
            // Um produto que já se desligou (disableSelf) não roda o onDisable de novo.
            if (product.getInstance().isEnabled()) {
                product.getInstance().setEnabled(false);
                product.getInstance().onDisable();
            }
        } catch (Throwable e) {
            // An error in onDisable is logged and does not stop the cleanup that follows.
            logger.log(Level.SEVERE, "Erro ao desligar " + product.getName(), e);
        }
        commandRegistrar.unregisterCommands(product.getCommands());
        commandRegistrar.unregisterPermissions(product.getPermissions());
        limparRegistros(product.getClassLoader(), product.getName());
        fecharMenusDoProduto(product.getClassLoader());
        // Esquece a instância enquanto o classloader ainda está aberto.
        product.getInstance().forget();
        // The classloader is closed only after listeners, tasks, commands and menus are removed.
        // Otherwise something registered could still try to load classes from a closed jar.
        closeQuietly(product.getClassLoader());
        agendarAtualizacaoDeComandos();
        logger.info("Descarregado: " + product.getName());
        return true;
    }

    /**
     * Faz os jogadores online receberem de novo a árvore de comandos, no
     * próximo tick, para que comandos registrados/removidos apareçam na hora.
     * APIs antigas não têm o método: no-op.
     */
    private void agendarAtualizacaoDeComandos() {
        if (!loader.isEnabled()) return;      // durante o próprio onDisable: não há a quem avisar
        if (!suportaUpdateCommands()) return;
        // Several loads or unloads in the same tick schedule only one update.
        if (atualizacaoDeComandosAgendada) return;
        // With nobody online the update is skipped without setting the flag.
        if (Bukkit.getOnlinePlayers().isEmpty()) return;
        atualizacaoDeComandosAgendada = true;
        Bukkit.getScheduler().runTask(loader, () -> {
            // The flag is reset before the loop, so a change during the loop schedules a new
            // update.
            atualizacaoDeComandosAgendada = false;
            for (Player jogador : Bukkit.getOnlinePlayers()) {
                jogador.updateCommands();
            }
        });
    }

    private static boolean suportaUpdateCommands() {
        // The method is only checked once per JVM, and the result is stored in the static field.
        if (suportaUpdateCommands == null) {
            try {
                Player.class.getMethod("updateCommands");
                suportaUpdateCommands = Boolean.TRUE;
            } catch (NoSuchMethodException naoTem) {
                suportaUpdateCommands = Boolean.FALSE;
            }
        }
        return suportaUpdateCommands;
    }

    /**
     * Fecha os menus abertos do produto que está desligando. O dono do menu é
     * o holder do inventário: só fecha menus CUJO holder vem do classloader
     * do produto — nada do resto do servidor é encostado.
     */
    private void fecharMenusDoProduto(ProductClassLoader classLoader) {
        // During the loader's own disable, the Bukkit scheduler and API may no longer be usable
        // for closing menus, so this skips.
        if (!loader.isEnabled()) return;
        for (Player jogador : Bukkit.getOnlinePlayers()) {
            try {
                Inventory topo = jogador.getOpenInventory().getTopInventory();
                InventoryHolder holder = topo == null ? null : DonoDoInventario.holder(topo);
                // Comparing the holder's classloader guarantees that only menus from this product
                // are closed.
                if (holder != null && holder.getClass().getClassLoader() == classLoader) {
                    jogador.closeInventory();
                }
            } catch (Throwable ignore) {
                // um jogador que falhar não interrompe a limpeza
            }
        }
    }

    /**
     * Desregistra listeners, tasks agendadas e comandos PRÓPRIOS de um produto.
     * O classloader é a identidade: cada jar tem o seu, então tudo que vem
     * dele é do produto.
     */
    private void limparRegistros(ProductClassLoader classLoader, String nome) {
        int listeners = 0;
        for (HandlerList lista : HandlerList.getHandlerLists()) {
            for (RegisteredListener registrado : lista.getRegisteredListeners()) {
                // The listener's classloader identifies the owner, because all listeners are
                // registered under the loader's name.
                if (registrado.getListener().getClass().getClassLoader() == classLoader) {
                    lista.unregister(registrado);
                    listeners++;
                }
            }
        }
        int tarefas = 0;
        int doLoader = 0; // tasks cujo dono é o loader
        for (BukkitTask tarefa : todasAsTarefas()) {
            // Counts the loader's tasks so the warning below can tell "found nothing" from "there
            // was nothing".
            if (tarefa.getOwner() == loader) doLoader++;
            if (!ehDoProduto(tarefa, classLoader)) continue;
            tarefa.cancel();
            tarefas++;
        }
        int comandos = commandRegistrar.unregisterFromClassLoader(classLoader);
        try {
            com.renvovan.platform.Partidas.esquecerClassLoader(classLoader);
        } catch (Throwable nuncaDerruba) {
            // falhar aqui não impede o unload
        }
        if (listeners > 0 || tarefas > 0 || comandos > 0) {
            logger.info(nome + ": " + listeners + " listener(s), " + tarefas + " task(s)"
                    + " e " + comandos + " comando(s) próprio(s) encerrados.");
        }
        // Há tasks do loader, mas nenhuma foi reconhecida como do produto: a
        // identificação pode não funcionar neste servidor, então avisa.
        if (tarefas == 0 && doLoader > 0 && loader.isEnabled()) {
            logger.warning(nome + ": não consegui identificar nenhuma das " + doLoader
                    + " task(s) do loader neste servidor (" + Bukkit.getName() + " "
                    + Bukkit.getBukkitVersion() + "). As tarefas do produto antigo podem continuar"
                    + " rodando até o servidor reiniciar.");
        }
    }

    /**
     * Todas as tarefas do servidor, deduplicadas por id: as de
     * {@code getPendingTasks()} mais as que estão no mapa {@code runners} do
     * agendador, quando ele existe.
     */
    private Collection<BukkitTask> todasAsTarefas() {
        Map<Integer, BukkitTask> porId = new LinkedHashMap<>();
        for (BukkitTask tarefa : Bukkit.getScheduler().getPendingTasks()) {
            // Indexes by id so a task that is both pending and running is not counted or cancelled
            // twice.
            porId.put(tarefa.getTaskId(), tarefa);
        }
        try {
            // Procura o campo `runners` na classe do agendador e nas superclasses.
            // Se ele não existir, segue com o que já temos.
            Object agendador = Bukkit.getScheduler();
            for (Class<?> classe = agendador.getClass(); classe != null; classe = classe.getSuperclass()) {
                java.lang.reflect.Field campo;
                try {
                    campo = classe.getDeclaredField("runners");
                } catch (NoSuchFieldException procuraNoPai) {
                    continue;
                }
                campo.setAccessible(true);
                Object valor = campo.get(agendador);
                if (valor instanceof Map) {
                    for (Object emExecucao : ((Map<?, ?>) valor).values()) {
                        if (emExecucao instanceof BukkitTask) {
                            porId.put(((BukkitTask) emExecucao).getTaskId(), (BukkitTask) emExecucao);
                        }
                    }
                }
                // Stops at the first class that declares the field, whatever its type is.
                break;
            }
        } catch (ReflectiveOperationException | RuntimeException oMapaSumiu) {
            // implementação do agendador diferente da esperada: fica o que já veio
        }
        return porId.values();
    }

    /**
     * A tarefa é do produto que está descarregando? Olha o runnable guardado no
     * campo {@code task}; sem esse campo, procura qualquer campo não primitivo
     * cujo valor venha do classloader do produto.
     */
    private boolean ehDoProduto(BukkitTask tarefa, ProductClassLoader classLoader) {
        for (Class<?> classe = tarefa.getClass(); classe != null; classe = classe.getSuperclass()) {
            try {
                java.lang.reflect.Field campo = classe.getDeclaredField("task");
                campo.setAccessible(true);
                Object runnable = campo.get(tarefa);
                // A null runnable in this class continues the search in the superclasses.
                if (runnable == null) continue;
                // The runnable's classloader decides. A lambda or anonymous class from the product
                // has that product's classloader.
                return runnable.getClass().getClassLoader() == classLoader;
            } catch (NoSuchFieldException naoTemNestaClasse) {
                // desce para a superclasse até achar o campo
            } catch (ReflectiveOperationException | RuntimeException implementacaoDiferente) {
                // Na dúvida, não cancela o que pode não ser do produto.
                return false;
            }
        }
        // Sem o campo task: varre os campos procurando um valor que venha do classloader.
        for (Class<?> classe = tarefa.getClass(); classe != null; classe = classe.getSuperclass()) {
            for (java.lang.reflect.Field campo : classe.getDeclaredFields()) {
                // Primitive fields never point to objects of the product.
                if (campo.getType().isPrimitive()) continue;
                try {
                    campo.setAccessible(true);
                    Object valor = campo.get(tarefa);
                    if (valor == null) continue;
                    // Any field holding an object from the product marks the task as belonging to
                    // it. This is broader than the check on the task field.
                    if (valor.getClass().getClassLoader() == classLoader) return true;
                } catch (ReflectiveOperationException | RuntimeException ignore) {
                    // campo que não abriu: próximo
                }
            }
        }
        return false;
    }

    /** Descarrega todos, na ordem inversa, e limpa os listeners e tasks do loader. */
    public void unloadAll() {
        List<String> names = new ArrayList<>(loaded.keySet());
        // Unloads in the reverse order of loading, so dependents go down before their
        // dependencies.
        Collections.reverse(names);
        for (String name : names) {
            unload(name);
        }
        // Once the products are gone, it also removes what the loader registered in its own name.
        HandlerList.unregisterAll(loader);
        Bukkit.getScheduler().cancelTasks(loader);
    }

    private void closeQuietly(ProductClassLoader classLoader) {
        if (classLoader == null) return;
        try {
            classLoader.close();
        } catch (IOException e) {
            logger.warning("Não foi possível fechar o classloader de "
                    + classLoader.getProductName() + ": " + e.getMessage());
        }
    }
}
