/*
 * Bootstraps a Bukkit plugin that validates a license with a remote panel, downloads the licensed
 * product jars into memory and loads them through ProductManager. During onLoad, aoCarregar checks
 * the server version, prepares the config, builds the LicenseClient and the downloader, then
 * validates, downloads and prepares the products. During onEnable, aoLigar registers menus and the
 * command, activates what was prepared, and starts the metrics timer, the heartbeat, the remote
 * console and the unload queue. Each heartbeat revalidates the license, which drives delayed
 * unloading of products dropped from it, update announcements and self-update of the loader jar.
 * The volatile license, the in-memory jar and version maps, the unload schedule and the conversion
 * set are shared across threads; Bukkit work returns to the main thread through runTask.
 */
package com.renvovan.loader;

import com.google.gson.JsonObject;
import com.renvovan.loader.command.RenvoVanCommand;
import com.renvovan.loader.compat.Mensagens;
import com.renvovan.loader.console.ConsoleRemoto;
import com.renvovan.loader.diagnostico.CacadorDeErros;
import com.renvovan.loader.diagnostico.ColetorDeMetricas;
import com.renvovan.loader.libs.bstats.bukkit.Metrics;
import com.renvovan.loader.license.LicenseClient;
import com.renvovan.loader.license.LicenseResponse;
import com.renvovan.loader.license.LicensedPlugin;
import com.renvovan.loader.license.PluginDownloader;
import com.renvovan.loader.license.PluginParaAvaliar;
import com.renvovan.loader.menu.AvisoDeAvaliacao;
import com.renvovan.loader.menu.AvisoDeStaff;
import com.renvovan.loader.menu.CapturaDeComentario;
import com.renvovan.loader.menu.EditorDeArquivos;
import com.renvovan.loader.menu.MenuAvaliacoes;
import com.renvovan.loader.menu.MenuPlugins;
import com.renvovan.loader.product.BancoGlobal;
import com.renvovan.loader.product.GuardaDeMenus;
import com.renvovan.loader.product.LoadedProduct;
import com.renvovan.loader.product.ProductDescription;
import com.renvovan.loader.product.ProductJar;
import com.renvovan.loader.product.ProductManager;
import com.renvovan.platform.Numeros;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Wraps a JavaPlugin shell and forwards the usual plugin accessors to it, so the rest of the
 * loader talks to this object instead of the shell; one live instance is reachable through get().
 */
public final class RenvoVanBootstrap {

    /**
     * Set at the start of aoCarregar and aoLigar and cleared at the end of aoDesligar, so get()
     * returns null before load and after disable.
     */
    private static RenvoVanBootstrap instance;

    /** A casca {@link JavaPlugin} por baixo. */
    private final JavaPlugin casca;
    /** O jar do próprio loader. */
    private final File jar;

    /** Gerenciador dos produtos carregados. */
    private ProductManager productManager;
    /** Setado quando o servidor é velho demais, para não ligar nada. */
    private boolean versaoIncompativel;
    /** Cliente mantido entre chamadas, também usado pela revalidação no heartbeat. */
    private LicenseClient licenseClient;
    /** Downloader dos jars dos produtos. */
    private PluginDownloader downloader;

    /**
     * Heartbeat period in seconds; startHeartbeat turns it into ticks at 20 per second, so 120
     * becomes 2400 ticks.
     */
    private static final int HEARTBEAT_SECONDS = 120;
    /**
     * Primary site base, followed by two fallbacks; all three are handed to the LicenseClient
     * constructor in this order.
     */
    private static final String SITE = "https://painel.example";
    private static final String SITE_RESERVA = "https://reserva.example";
    private static final String SITE_RESERVA2 = "https://armazem.example";

    /**
     * The jar argument is the loader's own file. getFile returns it, and both hashing and
     * self-replacement use it to locate the jar on disk.
     */
    public RenvoVanBootstrap(JavaPlugin casca, File jar) {
        this.casca = casca;
        this.jar = jar;
    }

    /**
     * These accessors only delegate to the shell, so their results are always the shell's own
     * values.
     */
    public Logger getLogger() { return casca.getLogger(); }

    public String getName() { return casca.getName(); }

    public File getDataFolder() { return casca.getDataFolder(); }

    public Server getServer() { return casca.getServer(); }

    public PluginDescriptionFile getDescription() { return casca.getDescription(); }

    public FileConfiguration getConfig() { return casca.getConfig(); }

    public void saveDefaultConfig() { casca.saveDefaultConfig(); }

    public PluginCommand getCommand(String nome) { return casca.getCommand(nome); }

    /**
     * Returns the file passed to the constructor, not the shell's file, which is why the
     * jar-handling code calls getFile.
     */
    public File getFile() { return jar; }

    /** A casca em si, para quando um comando ou um listener pede o JavaPlugin de verdade. */
    public JavaPlugin casca() { return casca; }

    /** Coleta as métricas do servidor que o heartbeat envia. */
    private final ColetorDeMetricas coletorDeMetricas = new ColetorDeMetricas();

    /** Destino do último jar do loader gravado, relativo à pasta de plugins. */
    private volatile String ultimoDestinoDoJar;

    /** Versão do loader que já foi baixado e está à espera do próximo restart (guard do auto-update). */
    private volatile String loaderBaixado;

    /** O auto-update já está rodando? Evita baixar o mesmo .jar em paralelo a cada heartbeat. */
    private final AtomicBoolean baixandoLoader = new AtomicBoolean();
    /** Último resultado da validação da licença. */
    private volatile LicenseResponse license;

    /** Jars dos produtos guardados em memória, indexados pelo nome do produto em minúsculas. */
    private final Map<String, ProductJar> jarsEmMemoria = new ConcurrentHashMap<>();

    /** Versão licenciada com que cada jar em memória foi baixado, pelo nome do arquivo do jar. */
    private final Map<String, String> versoesEmMemoria = new ConcurrentHashMap<>();

    /**
     * {@code nomeEmMinusculas -> epocaMilis} em que o produto que saiu da licença vai ser descarregado,
     * se não voltar para ela antes.
     */
    private final Map<String, Long> descarregamentoAgendado = new ConcurrentHashMap<>();

    /** Tempo que um plugin solto da licença ainda fica vivo antes de ser descarregado de verdade. */
    private static final long ESPERA_PARA_DESCARREGAR_MS = 5 * 60 * 1000L;

    /** A cada N batidas do heartbeat a licença é revalidada. */
    private static final int BATIDAS_POR_REVALIDACAO = 1;

    /** Contador das batidas para calcular quando revalidar de novo. */
    private int batidas;

    /** Marcado enquanto o preparo do start está rodando. */
    private final AtomicBoolean syncing = new AtomicBoolean(false);

    /** Reporta os erros do loader e dos produtos. */
    private CacadorDeErros cacadorDeErros;

    /** Banco global lido da config. */
    private BancoGlobal bancoGlobal;

    /**
     * Can be replaced by aplicarConfigDoSite after the site sends config, and stays null until
     * aoCarregar reaches it, so callers should fetch it again instead of keeping it.
     */
    public BancoGlobal bancoGlobal() { return bancoGlobal; }

    /**
     * Null before aoCarregar has run and again after aoDesligar.
     */
    public static RenvoVanBootstrap get() { return instance; }

    /**
     * Chamado no {@code onLoad}: confere a versão do servidor, prepara a config, valida a licença
     * e prepara os produtos. Abaixo de 1.8 ele avisa e não liga nada.
     */
    public void aoCarregar() {
        // Assigned before the version check, so even on an unsupported server get() returns this
        // instance.
        instance = this;
        getLogger().info("Servidor detectado: " + VersaoDoServidor.texto()
                + (VersaoDoServidor.temAdventure() ? " (Paper)" : " (Spigot)"));
        // On an unsupported server the method leaves here: productManager, licenseClient and
        // downloader stay null, and aoLigar later sees versaoIncompativel and disables the plugin.
        if (!VersaoDoServidor.suportado()) {
            getLogger().severe("O RenvoVan precisa de um servidor 1.8 ou mais novo.");
            getLogger().severe("Este servidor e " + VersaoDoServidor.texto() + " - nada sera carregado.");
            versaoIncompativel = true;
            return;
        }
        // Products live beside the loader under plugins/<name>, so the plugins folder is the data
        // folder's parent, not the data folder itself.
        File pluginsFolder = getDataFolder().getParentFile(); // .../plugins
        File librariesFolder = new File(getDataFolder(), "libraries");

        // The old-layout migration runs before the config is written or read, so folders moved out
        // of the data folder are already in place before anything else touches them.
        limparInstalacaoAntiga(pluginsFolder);

        // Writes the default config.yml only when it is missing, so every getConfig read below has
        // the defaults on disk.
        saveDefaultConfig();
        // acrescenta o exemplo de grupo ao config.yml e relê se o arquivo mudou
        if (ConfigDoSite.acrescentarExemploDeGrupo(new File(getDataFolder(), "config.yml"), getLogger())) {
            // Reloading keeps the in-memory config in step with the file that acharExemplo...
            // wait, with the file that was just rewritten with the group example.
            casca.reloadConfig();
        }

        // A static flag read once per load; it widens the logging in the download and revalidation
        // failure paths.
        LicenseClient.debug = getConfig().getBoolean("debug", false);
        // Called just before BancoGlobal is built, and again in aplicarConfigDoSite before it is
        // rebuilt from the site config.
        Numeros.esquecer();
        bancoGlobal = new BancoGlobal(getConfig(), getLogger());
        if (bancoGlobal.algumLigado()) {
            getLogger().info("Banco global ligado: " + bancoGlobal.resumo());
        }
        // The server port is passed to the LicenseClient together with the three site bases and
        // the running version.
        int serverPort = resolveServerPort();
        licenseClient = new LicenseClient(SITE, SITE_RESERVA, SITE_RESERVA2, serverPort,
                getDescription().getVersion(), getLogger());
        // sha do próprio jar, para detectar um jar novo publicado com a mesma versão
        shaDoMeuJar = calcularShaDoMeuJar();
        // leva ao site a config que o servidor já tem na máquina
        licenseClient.definirConfigLocal(
                ConfigDoSite.paraOSite(new File(getDataFolder(), "config.yml")));
        // The downloader uses the same LicenseClient, so it must be created after the client
        // exists.
        downloader = new PluginDownloader(licenseClient, getLogger());

        // Created last because prepararNoStart, called next, hands the downloaded jars to it.
        productManager = new ProductManager(casca, pluginsFolder, librariesFolder);
        // Runs synchronously inside onLoad, so the license round trip and every product download
        // hold up server startup until they finish.
        prepararNoStart();
    }

    /**
     * Chamado no {@code onEnable}: liga os menus, o comando, os produtos preparados, o coletor de
     * métricas e o heartbeat.
     */
    public void aoLigar() {
        // Set again because onEnable may see a fresh or cleared static after a reload.
        instance = this;
        // The reason was already logged in aoCarregar; here the plugin only disables itself.
        if (versaoIncompativel) {
            // já avisou no onLoad
            getServer().getPluginManager().disablePlugin(casca);
            return;
        }
        // o cacador tambem cobre o proprio loader
        cacadorDeErros = new CacadorDeErros(this);
        // Switched on before ligarTudo, so a failure while enabling can be reported through the
        // same hunter.
        cacadorDeErros.ligar();
        // qualquer falha ao ligar e' reportada e desativa o plugin em vez de derrubar o servidor
        try {
            // Any Throwable from enabling, including Errors, is logged, reported and turned into
            // disabling this plugin, so the server keeps running.
            ligarTudo();
        } catch (Throwable falha) {
            getLogger().log(Level.SEVERE, "O RenvoVan nao conseguiu iniciar neste servidor.", falha);
            cacadorDeErros.reportarDoLoader(falha);
            getServer().getPluginManager().disablePlugin(casca);
        }
    }

    /**
     * The order matters: listeners and the command exist before products activate, the error
     * hunter learns the new product packages only after activation, and the heartbeat, console and
     * self-update need the LicenseClient built in aoCarregar.
     */
    private void ligarTudo() {
        // métricas (bStats)
        new Metrics(casca, 27609);

        // O editor de arquivos precisa do PersistentDataContainer, que só existe a partir da 1.14.
        EditorDeArquivos editor = null;
        // On servers without PersistentDataContainer the editor stays null, and MenuPlugins
        // receives null for it.
        if (VersaoDoServidor.temPersistentData()) {
            editor = new EditorDeArquivos(this);
            Bukkit.getPluginManager().registerEvents(editor, casca);
        } else {
            getLogger().info("Editor de arquivos indisponivel neste servidor (" + VersaoDoServidor.texto()
                    + "): ele precisa de 1.14 ou mais novo. O resto do RenvoVan funciona normalmente.");
        }

        // GUI + comando
        MenuPlugins menu = new MenuPlugins(this, editor);
        // Each listener below is registered against the shell, so Bukkit ties their lifetime to
        // the shell plugin.
        Bukkit.getPluginManager().registerEvents(menu, casca);
        Bukkit.getPluginManager().registerEvents(new AvisoDeStaff(this), casca);
        MenuAvaliacoes avaliacoes = new MenuAvaliacoes(this);
        Bukkit.getPluginManager().registerEvents(avaliacoes, casca);
        Bukkit.getPluginManager().registerEvents(new CapturaDeComentario(), casca);
        Bukkit.getPluginManager().registerEvents(new AvisoDeAvaliacao(this), casca);
        Bukkit.getPluginManager().registerEvents(new GuardaDeMenus(productManager, casca), casca);
        RenvoVanCommand comando = new RenvoVanCommand(this, menu, avaliacoes);
        // getCommand returns null when the command is not declared for the plugin; the
        // NullPointerException that would follow is caught by aoLigar.
        getCommand("renvovan").setExecutor(comando);
        getCommand("renvovan").setTabCompleter(comando);

        // ativa os produtos preparados no onLoad
        ativarNoStart();

        // registra no cacador os produtos que acabaram de ativar
        atualizarPacotesDoCacador();
        // Started before the heartbeat so the first beat already has metrics to send.
        startColetorDeMetricas();
        startHeartbeat();

        // The remote console shares the LicenseClient that the heartbeat uses.
        consoleRemoto = new ConsoleRemoto(this, casca, licenseClient);
        consoleRemoto.iniciar();

        // The unload queue only acts on entries that conferirSaidasDaLicenca adds after a
        // heartbeat revalidation.
        startFilaDeDescarregamento();

        // At this point license already holds the onLoad validation, so an available loader update
        // can start downloading right away.
        atualizarLoaderSozinho();
    }

    /**
     * Avisa no console os produtos da licenca que vao ficar parados ate o restart porque querem um
     * loader mais novo que o que esta rodando.
     */
    private void avisarProdutosQueEsperamOLoader(LicenseResponse response) {
        // Nothing to warn about without a response.
        if (response == null) {
            return;
        }
        // Only products whose loaderMinimo is above the running loader version are logged; they
        // are the ones baixar filters out.
        for (LicensedPlugin licenciado : response.getPlugins()) {
            if (loaderAguenta(licenciado)) {
                continue;
            }
            getLogger().warning(licenciado.getName() + " " + licenciado.getVersion()
                    + " pede o RenvoVan v" + licenciado.getLoaderMinimo()
                    + " e este servidor esta na v" + getDescription().getVersion()
                    + "; ele entra no proximo restart.");
        }
    }

    /**
     * Baixa no ato a atualização do próprio loader. Só tem efeito com {@code atualizar-sozinho} ligado
     * (padrão); quem desligar recebe o aviso e usa o comando na mão, como nos plugins.
     *
     * Não troca nada na própria JVM: a versão nova só entra no próximo restart.
     *
     * Idempotente por versão: depois de baixada, {@link #loaderBaixado} trava a repetição.
     * Uma versão nova depois volta a baixar.
     */
    private void atualizarLoaderSozinho() {
        // Recreates config.yml if it was deleted while running, before the auto-update flag is
        // read; a missing key counts as on.
        saveDefaultConfig();
        if (!getConfig().getBoolean("atualizar-sozinho", true)) {
            return;
        }
        // Null when there is no license or nothing to replace; see atualizacaoDoLoader for the
        // three cases that return a version.
        String nova = atualizacaoDoLoader();
        if (nova == null) {
            return; // ja' na versao publicada
        }
        // loaderBaixado is set by trocarJarDoLoader on success, so the same version is never
        // downloaded twice, while a later version passes this check.
        if (nova.equals(loaderBaixado)) {
            return; // ja' baixou esta; espera o restart
        }
        // Only the caller that flips the flag from false to true proceeds; the finally block in
        // the task clears it whether the download succeeded or failed.
        if (!baixandoLoader.compareAndSet(false, true)) {
            return; // outro download do loader ja' esta' rodando
        }
        getLogger().info("RenvoVan v" + nova + " disponivel: baixando para o proximo restart...");
        // The network download and the file writes run off the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(casca, () -> {
            try {
                byte[] jar;
                try {
                    // Reads the volatile license once, so the null check and the URL come from the
                    // same response.
                    LicenseResponse atual = license;
                    // A null URL is passed when no license has been stored yet.
                    jar = licenseClient.baixarLoader(atual == null ? null : atual.getLoaderDownloadUrl());
                } catch (IOException erro) {
                    if (LicenseClient.debug) {
                        getLogger().info("Download do RenvoVan v" + nova + " falhou: " + erro.getMessage());
                    }
                    getLogger().warning("Nao deu para baixar o RenvoVan v" + nova
                            + " agora. O servidor segue na versao atual.");
                    return;
                }
                // On success this also records ultimoDestinoDoJar and loaderBaixado, which the log
                // line below and later guards read.
                String problema = trocarJarDoLoader(jar);
                if (problema != null) {
                    getLogger().warning("Nao deu para trocar o jar do RenvoVan: " + problema);
                    return;
                }
                getLogger().info("RenvoVan v" + nova + " gravado como " + ultimoDestinoDoJar
                        + " (" + (jar.length / 1024) + " KB). Ele entra no proximo restart do servidor.");
                // Scheduled back onto the main thread because the notice walks the online players
                // and sends them chat.
                Bukkit.getScheduler().runTask(casca, () -> avisarLoaderBaixado(nova));
            } finally {
                // Cleared in every outcome, including the early returns, so the next heartbeat can
                // try again.
                baixandoLoader.set(false);
            }
        });
    }

    /** Um aviso no chat de quem administra, para o servidor nao reiniciar sem perceber a atualizacao. */
    private void avisarLoaderBaixado(String nova) {
        // Only players holding renvovan.admin receive the notice; it only informs and has no click
        // action.
        for (Player jogador : Bukkit.getOnlinePlayers()) {
            if (!jogador.hasPermission("renvovan.admin")) {
                continue;
            }
            jogador.sendMessage(ChatColor.AQUA.toString() + ChatColor.BOLD + "RenvoVan"
                    + ChatColor.WHITE + " o loader v" + nova + " foi baixado "
                    + ChatColor.GRAY + "(reinicie para aplicar).");
        }
    }

    /** Descarrega de verdade quem passou do prazo e não voltou para a licença. */
    private void startFilaDeDescarregamento() {
        // Runs on the main thread every 400 ticks (20 seconds), first after 20 seconds, so
        // products are unloaded on the main thread even though the schedule is filled from the
        // heartbeat thread.
        Bukkit.getScheduler().runTaskTimer(casca, () -> {
            // Cheap exit for the common case of an empty queue.
            if (descarregamentoAgendado.isEmpty()) {
                return;
            }
            long agora = System.currentTimeMillis();
            // Iterates over a copy because entries are removed during the loop.
            for (Map.Entry<String, Long> entrada : new ArrayList<>(descarregamentoAgendado.entrySet())) {
                // The deadline has not passed yet; the entry stays for a later run.
                if (entrada.getValue() > agora) {
                    continue;
                }
                String nome = entrada.getKey();
                // Removed before the lookup, so a name whose product is already gone does not stay
                // queued forever.
                descarregamentoAgendado.remove(nome);
                LoadedProduct produto = productManager.get(nome);
                // The product was already unloaded some other way, for example through
                // descarregar.
                if (produto == null) {
                    continue;
                }
                getLogger().info(produto.getName() + " saiu da licença: descarregando agora.");
                // Unloads by the product's own name, not the lower-case key.
                productManager.unload(produto.getName());
            }
        }, 20 * 20L, 20 * 20L);
    }

    /** Agenda o descarregamento de quem saiu da licença e cancela o de quem voltou. */
    private void conferirSaidasDaLicenca() {
        // The licensed names are lower-cased so comparisons with the lower-case queue keys ignore
        // case.
        Set<String> naLicenca = new HashSet<>();
        for (String nome : nomesLicenciados()) {
            naLicenca.add(nome.toLowerCase());
        }
        // Each loaded product missing from the license gets a deadline of now plus 300000 ms.
        // Example: dropped at T, it is unloaded by the first queue run at or after T+300 s, which
        // can be up to 20 s later.
        for (LoadedProduct produto : productManager.getLoaded()) {
            String chave = produto.getName().toLowerCase();
            // An already-queued product keeps its first deadline, so repeated revalidations never
            // push the unload back.
            if (naLicenca.contains(chave) || descarregamentoAgendado.containsKey(chave)) {
                continue;
            }
            descarregamentoAgendado.put(chave, System.currentTimeMillis() + ESPERA_PARA_DESCARREGAR_MS);
            getLogger().warning(produto.getName() + " foi retirado da licença. Ele será descarregado "
                    + "em 5 minutos — marque de novo no painel para cancelar.");
        }
        // The second pass cancels entries whose product came back into the license before its
        // deadline.
        for (String chave : new ArrayList<>(descarregamentoAgendado.keySet())) {
            if (!naLicenca.contains(chave)) {
                continue;
            }
            descarregamentoAgendado.remove(chave);
            LoadedProduct produto = productManager.get(chave);
            getLogger().info((produto != null ? produto.getName() : chave) + " voltou para a licença: descarregamento cancelado.");
        }
    }

    /** Última versão já anunciada no aviso, p/ não repetir o mesmo update em toda revalidação. */
    private final Map<String, String> atualizacoesAvisadas = new ConcurrentHashMap<>();

    /** Versão do loader já anunciada no aviso — não repetir o mesmo update a cada revalidação. */
    private volatile String atualizacaoDoLoaderAvisada;

    /** SHA-256 do próprio jar, para detectar um jar novo publicado com a mesma versão. */
    private volatile String shaDoMeuJar;

    /**
     * Chamado a cada revalidação: anuncia, no console e no chat de quem administra, qualquer
     * plugin da licença que tenha ganho versão nova desde a última vez que a gente olhou.
     */
    private void avisarAtualizacoesNovas() {
        // Runs on the main thread, scheduled by the heartbeat after a valid revalidation.
        for (String nome : nomesLicenciados()) {
            // Once a product has no pending update its remembered version is dropped, so a later
            // release is announced again.
            if (!temAtualizacao(nome)) {
                atualizacoesAvisadas.remove(nome.toLowerCase());
                continue;
            }
            String versao = versaoLicenciada(nome);
            // Announces once per name and version. Example: 1.2 is announced, the next
            // revalidation with 1.2 is skipped, and 1.3 is announced.
            if (versao == null || versao.equals(atualizacoesAvisadas.get(nome.toLowerCase()))) {
                continue;
            }
            atualizacoesAvisadas.put(nome.toLowerCase(), versao);
            anunciarAtualizacao(nome, versao);
        }
        // The loader's own update is checked after every product has been handled.
        avisarAtualizacaoDoLoader();
    }

    /** Atualização do próprio loader publicada no site. */
    private void avisarAtualizacaoDoLoader() {
        // A null result resets the memory, so a version published later is announced as new.
        String nova = atualizacaoDoLoader();
        if (nova == null) {
            atualizacaoDoLoaderAvisada = null;
            return;
        }
        // The jar is already on disk; only a restart is missing, so this counts as announced and
        // no chat is sent.
        if (nova.equals(loaderBaixado)) {
            atualizacaoDoLoaderAvisada = nova; // ja' baixada: o unico impedimento e' o restart
            return;
        }
        // com atualizar-sozinho ligado quem baixa e' o atualizarLoaderSozinho, sem aviso aqui
        if (getConfig().getBoolean("atualizar-sozinho", true)) {
            // In auto-update mode the download path is taken instead of a notice;
            // atualizarLoaderSozinho has its own per-version and concurrency guards.
            atualizarLoaderSozinho();
            return;
        }
        // In manual mode each loader version is announced only once.
        if (nova.equals(atualizacaoDoLoaderAvisada)) {
            return;
        }
        atualizacaoDoLoaderAvisada = nova;
        getLogger().info("RenvoVan tem atualização disponível: v" + nova + " — use /renvovan atualizar loader");
        for (Player jogador : Bukkit.getOnlinePlayers()) {
            if (!jogador.hasPermission("renvovan.admin")) {
                continue;
            }
            // Admins get a clickable message that runs the loader update command.
            Mensagens.comClique(jogador,
                    ChatColor.AQUA.toString() + ChatColor.BOLD + "RenvoVan" + ChatColor.WHITE
                            + " o loader foi atualizado para a v" + nova + " " + ChatColor.GRAY + "(vale no próximo restart)",
                    ChatColor.GOLD + "Clique para baixar agora", "renvovan atualizar loader", true);
        }
    }

    /** Anuncia no console e no chat de quem administra a versão nova de um produto. */
    private void anunciarAtualizacao(String nome, String versao) {
        // Logs to the console and sends a clickable update command to every online player with
        // renvovan.admin.
        getLogger().info(nome + " tem atualização disponível: v" + versao + " — use /renvovan atualizar " + nome);
        for (Player jogador : Bukkit.getOnlinePlayers()) {
            if (!jogador.hasPermission("renvovan.admin")) {
                continue;
            }
            Mensagens.comClique(jogador,
                    ChatColor.AQUA.toString() + ChatColor.BOLD + "RenvoVan" + ChatColor.WHITE
                            + " " + nome + " foi atualizado para a v" + versao + ".",
                    ChatColor.GOLD + "Clique para atualizar agora", "renvovan atualizar " + nome, true);
        }
    }

    /** Segundos restantes até o descarregamento agendado, ou null se não está na fila. */
    public Long segundosAteDescarregar(String nome) {
        // Queue keys are lower-case, so the lookup ignores the caller's casing.
        Long prazo = descarregamentoAgendado.get(nome.toLowerCase());
        if (prazo == null) {
            return null;
        }
        // Whole seconds, rounded down, and clamped at 0 between a passed deadline and the next
        // queue run. Example: 90500 ms left returns 90.
        return Math.max(0, (prazo - System.currentTimeMillis()) / 1000);
    }

    /** Task que atualiza as métricas do servidor na main a cada 10s. */
    private BukkitTask metricasTask;

    /** Liga a leitura do sistema e atualiza os dados do servidor na main a cada 10s. */
    private void startColetorDeMetricas() {
        // One refresh before the timer starts, so the first heartbeat already carries server data.
        coletorDeMetricas.atualizarDoServidor(); // primeira foto já no primeiro beat
        coletorDeMetricas.iniciarLeituraDoSistema();
        // Refreshes every 200 ticks (10 seconds) on the main thread, where reading server state is
        // allowed; the handle is kept so aoDesligar can cancel it.
        metricasTask = Bukkit.getScheduler().runTaskTimer(casca,
                coletorDeMetricas::atualizarDoServidor, 10 * 20L, 10 * 20L);
    }

    /**
     * Inicia o heartbeat assíncrono a cada 2 min (2400 ticks), que também revalida a licença.
     */
    private void startHeartbeat() {
        // 20 ticks times 120 seconds gives 2400 ticks between beats.
        long intervalo = 20L * HEARTBEAT_SECONDS; // 2 min: frequencia de heartbeat+revalidacao
        // Runs off the main thread, with the first beat one full interval after enabling.
        heartbeatTask = Bukkit.getScheduler().runTaskTimerAsynchronously(casca, () -> {
            // The loaded names and the latest metrics snapshot are set on the client before the
            // heartbeat call that sends them.
            licenseClient.definirCarregados(nomesCarregados());
            licenseClient.definirMetricas(coletorDeMetricas.retrato());
            licenseClient.heartbeat();
            // Lets the error hunter learn packages of products that were loaded since the last
            // beat.
            atualizarPacotesDoCacador(); // captura packages dos produtos NOVOS que subiram
            // With BATIDAS_POR_REVALIDACAO at 1, every beat revalidates; batidas is only touched
            // by this timer.
            if (++batidas % BATIDAS_POR_REVALIDACAO == 0) {
                // revalidar can return the previous stored license when the call fails, so a
                // network error still lets the checks below run on the old data.
                LicenseResponse resposta = revalidar();
                if (resposta != null && resposta.isValid()) {
                    // licença válida: conferir a fila de descarregamento e anunciar atualizações novas
                    conferirSaidasDaLicenca();
                    // Announcements are sent from the main thread because they message online
                    // players.
                    Bukkit.getScheduler().runTask(casca, this::avisarAtualizacoesNovas);
                }
            }
        }, intervalo, intervalo);
    }

    /** task do heartbeat do loader; cancelada no disable pra evitar ping fantasma pós-reload. */
    private BukkitTask heartbeatTask;

    /** Console remoto do painel. */
    private ConsoleRemoto consoleRemoto;

    /**
     * Timers and the remote console stop first, pending panel calls are aborted, the error hunter
     * is turned off, and only then are products unloaded; the static instance is cleared last.
     */
    public void aoDesligar() {
        if (metricasTask != null) {
            metricasTask.cancel();
            metricasTask = null;
        }
        // Stops the system reading started in startColetorDeMetricas.
        coletorDeMetricas.pararLeituraDoSistema();
        if (consoleRemoto != null) {
            consoleRemoto.parar();
            consoleRemoto = null;
        }
        if (heartbeatTask != null) {
            // Without cancelling, the async timer would keep running after a plugin reload.
            heartbeatTask.cancel(); // sem isso o heartbeat continua batendo pós-reload
            heartbeatTask = null;
        }
        // aborta chamadas pendentes ao painel
        if (licenseClient != null) {
            // Pending calls to the panel are aborted so no request is still running after disable.
            licenseClient.abortarChamadas();
        }
        if (cacadorDeErros != null) {
            cacadorDeErros.desligar();
            cacadorDeErros = null;
        }
        if (productManager != null) {
            // Every loaded product is unloaded together with the loader.
            productManager.unloadAll();
        }
        instance = null;
    }

    /**
     * Chamado no onLoad: valida a licença, baixa os jars dos produtos autorizados e prepara todos.
     */
    private void prepararNoStart() {
        // The flag is set for exactly the duration of the onLoad preparation; the finally block
        // clears it.
        syncing.set(true);
        try {
            // A null sender means a failed validation shuts the server down instead of only
            // reporting.
            LicenseResponse response = autenticar(null);
            // Null covers both an invalid license and a valid one with no products marked.
            if (response == null) {
                return; // licença inválida ou sem plugins marcados
            }
            PluginDownloader.Result result = baixar(response);
            // Jars are kept in memory before preparation, so later reload and load commands can
            // reuse them without downloading again.
            guardarJars(result);
            productManager.prepararTodos(result.getJars(), result.getVersions());
        } catch (RuntimeException e) {
            getLogger().severe("Falha ao preparar os plugins: " + e.getMessage());
        } finally {
            syncing.set(false);
        }
    }

    /** Ativa no onEnable os produtos preparados no onLoad. */
    private void ativarNoStart() {
        // Guards the incompatible-version path, where productManager was never created.
        if (productManager == null) {
            return;
        }
        // Nothing was prepared in onLoad, so no activation and no summary line.
        int esperados = productManager.preparadosPendentes();
        if (esperados == 0) {
            return;
        }
        // The log reports how many of the prepared products actually started, for example 3 of 4.
        int ativos = productManager.ativarPreparados();
        getLogger().info("RenvoVan pronto: " + ativos + " de " + esperados + " plugin(s) ativos.");
        if (bancoGlobal != null) {
            // The global database summary is printed after activation.
            bancoGlobal.resumir();
        }
    }

    /**
     * Etapa de validação que só fala com o painel: não baixa nem registra nada.
     */
    private LicenseResponse autenticar(CommandSender feedback) {
        // The response is stored even when invalid, unlike in revalidar, which keeps the last
        // valid one.
        LicenseResponse response = licenseClient.validate();
        this.license = response;
        if (!response.isValid()) {
            // Without a sender this ends in a server shutdown; with one it only messages the
            // sender.
            falhaDeAutenticacao(response, feedback);
            return null;
        }
        // a config do site vence o config.yml; aplicada antes de baixar qualquer jar
        aplicarConfigDoSite(response);
        getLogger().info("IP da máquina: " + response.getEndereco());
        // Because a recalled version must differ from the running one, a result equal to the
        // running version can only mean the same version with a different published SHA-256.
        String disponivel = atualizacaoDoLoader();
        getLogger().info("RenvoVan Versão: " + getDescription().getVersion()
                + (disponivel == null ? " (Versão atualizada.)"
                : disponivel.equals(getDescription().getVersion())
                    ? " (Disponível: jar novo da mesma versão)"
                    : " (Disponível: " + disponivel + ")"));
        getLogger().info("Plugins localizados: " + nomesDosPlugins(response));

        // Empty plugin list: the sender is told, null is returned and prepararNoStart stops;
        // unlike an invalid license, this does not shut the server down.
        if (response.getPlugins().isEmpty()) {
            getLogger().warning("Licença ativa, mas nenhum plugin está marcado nela.");
            getLogger().warning("Para carregar plugins: adquira ou compre no catálogo e marque-os nesta licença em https://painel.example/cliente/licencas");
            getLogger().warning("Depois reinicie o servidor para os plugins carregarem.");
            report(feedback, ChatColor.GREEN + "Licença ativa! " + ChatColor.YELLOW + "Mas nenhum plugin está marcado nela.");
            report(feedback, ChatColor.GRAY + "Marque os plugins em " + ChatColor.WHITE + "painel.example/cliente/licencas" + ChatColor.GRAY + " e reinicie o servidor.");
            return null;
        }
        return response;
    }

    /**
     * Aplica no servidor a config que o site mandou na validação.
     *
     * <p>Uma falha é logada e engolida: vale o config.yml local.
     */
    private void aplicarConfigDoSite(LicenseResponse response) {
        // Any RuntimeException here is logged and the local config.yml stays in effect.
        try {
            JsonObject site = response.getConfigDoLoader();
            // Without site config, ConfigDoSite.esquecer is called with the data folder and the
            // method returns.
            if (site == null) {
                ConfigDoSite.esquecer(getDataFolder());
                return;
            }
            List<String> definidas = ConfigDoSite.aplicar(getConfig(), site, getDataFolder(), getLogger());
            // No key was set from the site, so the current BancoGlobal is kept.
            if (definidas.isEmpty()) {
                return;
            }
            getLogger().info("Configuracao do site valendo (vence o config.yml): "
                    + String.join(", ", definidas) + ". Veja em plugins/RenvoVan/config-do-site.yml");
            // Numeros.esquecer runs before BancoGlobal is rebuilt, the same order as in
            // aoCarregar.
            Numeros.esquecer();
            // o banco global e' refeito com a config nova
            bancoGlobal = new BancoGlobal(getConfig(), getLogger());
            if (bancoGlobal.algumLigado()) {
                getLogger().info("Banco global: " + bancoGlobal.resumo());
            }
        } catch (RuntimeException falha) {
            getLogger().warning("Nao deu para aplicar a configuracao do site ("
                    + falha.getMessage() + "); valendo o config.yml local.");
        }
    }

    /** Baixa os jars dos produtos da licença, sem ler nem registrar nada neles. */
    private PluginDownloader.Result baixar(LicenseResponse response) {
        // Warnings for products held back are logged before the download starts.
        avisarProdutosQueEsperamOLoader(response);
        // os que pedem um loader mais novo ficam parados ate o restart
        List<LicensedPlugin> aguentados = response.getPlugins().stream().filter(this::loaderAguenta).toList();
        getLogger().info("Carregando " + aguentados.size() + " plugins, por favor aguarde...");
        // Failures are counted in the result rather than thrown, so one bad download does not stop
        // the others.
        PluginDownloader.Result result = downloader.fetch(aguentados);
        if (result.getFailed() > 0) {
            getLogger().warning(result.getFailed() + " plugin(s) não puderam ser carregados.");
        }
        return result;
    }

    /** Move as pastas de produtos da instalação antiga para plugins/ e apaga o cache antigo de jars. */
    private void limparInstalacaoAntiga(File pluginsFolder) {
        // Old layout: each subfolder of the data folder's produtos is moved to plugins/<name>, but
        // only when that destination does not exist yet; a failed rename is skipped silently.
        File produtos = new File(getDataFolder(), "produtos");
        File[] antigas = produtos.listFiles(File::isDirectory);
        if (antigas != null) {
            for (File pasta : antigas) {
                File destino = new File(pluginsFolder, pasta.getName());
                if (!destino.exists() && pasta.renameTo(destino)) {
                    getLogger().info("Configurações de " + pasta.getName() + " movidas para plugins/"
                            + pasta.getName());
                }
            }
            // File.delete only removes an empty folder, so produtos stays whenever a subfolder
            // could not be moved.
            produtos.delete();
        }
        // Only files ending in .jar, .spc or .spc.tmp are deleted from the old cache, and the
        // folder is removed only if that leaves it empty.
        File cacheAntigo = new File(getDataFolder(), "cache");
        File[] jars = cacheAntigo.listFiles((dir, nome) -> nome.endsWith(".jar") || nome.endsWith(".spc")
                || nome.endsWith(".spc.tmp"));
        if (jars != null) {
            for (File jar : jars) {
                jar.delete();
            }
            cacheAntigo.delete();
            getLogger().info("Cache antigo de jars removido: os plugins agora são carregados direto da memória.");
        }
    }

    /** Guarda em memória os jars baixados; jar sem descritor legível é ignorado. */
    private void guardarJars(PluginDownloader.Result result) {
        // Versions are keyed by jar file name; recarregar and carregarSemGuarda read them to load
        // a jar with the version it was downloaded as.
        versoesEmMemoria.putAll(result.getVersions());
        for (ProductJar jar : result.getJars()) {
            try {
                // The key is the descriptor's name in lower case, matching the lookups in
                // recarregar and carregarSemGuarda; a jar whose descriptor cannot be read is not
                // kept in memory, though prepararNoStart still passes it to prepararTodos.
                ProductDescription descricao = ProductDescription.read(jar);
                jarsEmMemoria.put(descricao.getName().toLowerCase(), jar);
            } catch (IOException e) {
            }
        }
    }

    /** Revalida a licença; se a chamada falhar, segue valendo a última resposta. */
    public LicenseResponse revalidar() {
        // Only a valid answer replaces the stored license; an invalid one is returned to the
        // caller while the last valid license stays in place.
        try {
            LicenseResponse resposta = licenseClient.validate();
            if (resposta.isValid()) {
                license = resposta;
            }
            return resposta;
        } catch (RuntimeException e) {
            if (LicenseClient.debug) {
                getLogger().info("Revalidacao falhou: " + e.getMessage());
            }
            getLogger().warning("Não foi possível revalidar a licença agora; segue valendo a última.");
            // On a failed call the previous license is returned, which is null if no validation
            // ever succeeded.
            return license;
        }
    }

    /**
     * Reads the field once; before aoCarregar creates the client, the result is an empty list.
     */
    public List<PluginParaAvaliar> avaliacoesPendentes(String nickname) {
        LicenseClient cliente = licenseClient;
        return cliente == null ? List.of() : cliente.avaliacoesPendentes(nickname);
    }

    public boolean nickVinculado() {
        LicenseClient cliente = licenseClient;
        // Counts as linked while there is no client yet.
        return cliente == null || cliente.isNickVinculado();
    }

    /**
     * Before validation, this returns a failed Avaliacao with a message instead of calling the
     * panel.
     */
    public LicenseClient.Avaliacao enviarAvaliacao(String nickname, int pluginId, int nota, String comentario) {
        LicenseClient cliente = licenseClient;
        return cliente == null
                ? new LicenseClient.Avaliacao(false, "A licença ainda não foi validada; tente de novo em instantes.", 0.0)
                : cliente.enviarAvaliacao(nickname, pluginId, nota, comentario);
    }

    /**
     * Reading the field once avoids a race with aoDesligar, which sets it to null.
     */
    public void reportarErroDeProduto(String nome, Throwable erro) {
        CacadorDeErros cacador = cacadorDeErros;
        if (cacador != null) {
            cacador.reportarDoProduto(nome, erro);
        }
    }

    /**
     * Public entry point that other components use to refresh the hunter's product packages.
     */
    public void atualizarPacotesDeErro() {
        atualizarPacotesDoCacador();
    }

    /**
     * Does nothing before the hunter is switched on or when no ProductManager exists.
     */
    private void atualizarPacotesDoCacador() {
        CacadorDeErros cacador = cacadorDeErros;
        if (cacador != null && productManager != null) {
            cacador.registrarProdutos(productManager.getLoaded());
        }
    }

    /**
     * Versão do loader publicada que deve substituir a que está rodando: mais nova, a mesma com jar
     * diferente, ou qualquer outra quando a versão rodando foi recolhida. Null se não há o que baixar.
     */
    public String atualizacaoDoLoader() {
        // Three cases return the published version: it is newer; it is the same version with a
        // different SHA-256; or the running version is in the recalled list. Example: running 1.5,
        // published 1.4, recalled [1.5] returns 1.4, which is a downgrade.
        LicenseResponse atual = license;
        if (atual == null) {
            return null;
        }
        String publicada = atual.getVersaoDoLoader();
        if (publicada != null && !publicada.isEmpty()) {
            String rodando = getDescription().getVersion();
            // Numeric part-by-part comparison. Example: published 1.4.10 against running 1.4.2
            // compares 10 with 2 and returns 1.4.10.
            if (maisNova(publicada, rodando)) {
                return publicada;
            }
            String shaPublicado = atual.getShaDoLoader();
            // The hash check needs both hashes present, and ignores case.
            if (publicada.equals(rodando) && shaPublicado != null && shaDoMeuJar != null
                    && !shaPublicado.equalsIgnoreCase(shaDoMeuJar)) {
                return publicada;
            }
            // A differing published version, even an older one, replaces a running version that
            // was recalled.
            if (!publicada.equals(rodando) && atual.getLoaderRecolhidas().contains(rodando)) {
                return publicada;
            }
            return null;
        }
        return null;
    }

    /** SHA-256 em hex do jar do loader (de preferência o da pasta de plugins), ou null se não der. */
    private String calcularShaDoMeuJar() {
        // Prefers plugins/<same file name> when that file exists, so the hash is of the jar the
        // server loads from the plugins folder.
        try {
            File atual = getFile();
            File pastaDePlugins = casca.getDataFolder().getParentFile();
            if (pastaDePlugins != null) {
                File original = new File(pastaDePlugins, atual.getName());
                if (original.isFile()) {
                    atual = original;
                }
            }
            if (atual == null || !atual.isFile()) {
                return null;
            }
            // The result is 64 lower-case hex characters, two per digest byte.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(Files.readAllBytes(atual.toPath()));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception naoDeu) {
            return null;
        }
    }

    /** SHA-256 em hex dos bytes, ou null se não der. */
    private static String shaDe(byte[] dados) {
        // Same hex format as calcularShaDoMeuJar, so trocarJarDoLoader can compare the two hashes
        // directly.
        if (dados == null) {
            return null;
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(dados);
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception naoDeu) {
            return null;
        }
    }

    /** true se a versão {@code a} é mais nova que {@code b}, comparando parte a parte só os dígitos. */
    static boolean maisNova(String a, String b) {
        // Null a is never newer; a non-null a beats a null b.
        if (a == null) {
            return false;
        }
        if (b == null) {
            return true;
        }
        // Split on literal dots; missing parts count as 0, so 1.2 and 1.2.0 are equal and the
        // result is false.
        String[] partesA = a.trim().split("[.]");
        String[] partesB = b.trim().split("[.]");
        for (int i = 0; i < Math.max(partesA.length, partesB.length); i++) {
            int numeroA = numero(partesA, i);
            int numeroB = numero(partesB, i);
            if (numeroA != numeroB) {
                // The first differing part decides. Example: 1.10 against 1.9 compares 10 with 9,
                // so 1.10 is newer.
                return numeroA > numeroB;
            }
        }
        return false;
    }

    /**
     * Non-digits are stripped before parsing, so 3-beta reads as 3; a part with no digits, or one
     * too large for int, reads as 0.
     */
    private static int numero(String[] partes, int i) {
        if (i >= partes.length) {
            return 0;
        }
        try {
            return Integer.parseInt(partes[i].replaceAll("[^0-9]", ""));
        } catch (NumberFormatException naoENumero) {
            return 0;
        }
    }

    /**
     * Grava o jar novo do loader como plugins/RenvoVan.jar. Se o jar antigo não puder ser apagado
     * nem renomeado, grava na pasta de update do servidor. Devolve o problema, ou null se deu certo.
     */
    public String trocarJarDoLoader(byte[] novoJar) {
        // When a non-blank SHA-256 is published, the downloaded bytes must match it, ignoring
        // case, before any file is touched; if the bytes cannot be hashed, the swap is refused
        // too.
        LicenseResponse licenca = license;
        String shaPublicado = licenca == null ? null : licenca.getShaDoLoader();
        if (shaPublicado != null && !shaPublicado.trim().isEmpty()) {
            String shaBaixado = shaDe(novoJar);
            if (shaBaixado == null || !shaPublicado.trim().equalsIgnoreCase(shaBaixado)) {
                return "o jar baixado não confere com o SHA-256 publicado; nada foi trocado.";
            }
        }
        // Targets plugins/<current file name> when that file exists and differs from getFile.
        File atual = getFile();
        File pastaDePlugins = casca.getDataFolder().getParentFile();
        if (pastaDePlugins != null) {
            File original = new File(pastaDePlugins, atual.getName());
            if (original.isFile() && !original.equals(atual)) {
                atual = original;
            }
        }
        // The new jar always ends up named RenvoVan.jar, in the folder of the jar being replaced,
        // whatever the old name was.
        File pasta = atual.getParentFile();
        File destino = new File(pasta, "RenvoVan.jar");
        // O jar novo é gravado ao lado antes de o antigo sair: se a gravação falhar (disco cheio),
        // o antigo continua no lugar.
        File novo = new File(pasta, "RenvoVan.jar.novo");
        try {
            // If this write fails, the old jar has not been touched yet and the partial .novo file
            // is removed.
            Files.write(novo.toPath(), novoJar);
        } catch (IOException erro) {
            novo.delete();
            return "não deu para gravar o jar novo: " + erro.getMessage();
        }
        // The old jar leaves first by deletion; if that fails it is renamed to <name>.antigo,
        // replacing an earlier .antigo.
        boolean saiu = atual.delete();
        if (!saiu) {
            File velho = new File(pasta, atual.getName() + ".antigo");
            velho.delete();
            saiu = atual.renameTo(velho);
        }
        // The old jar could not leave its place: the .novo file is discarded and the bytes go into
        // the server's update folder under the old jar's name instead.
        if (!saiu) {
            novo.delete();
            File pastaUpdate = new File(pasta, pastaDeUpdate());
            if (!pastaUpdate.isDirectory() && !pastaUpdate.mkdirs()) {
                return "não deu para remover o jar antigo (" + atual.getName() + ") nem criar a pasta "
                        + pastaUpdate.getName() + ". Apague na mão e baixe o novo pelo site.";
            }
            try {
                Files.write(new File(pastaUpdate, atual.getName()).toPath(), novoJar);
            } catch (IOException erro) {
                return "não deu para gravar o jar novo em " + pastaUpdate.getName() + ": " + erro.getMessage();
            }
            // Relative path shown in the log, for example update/<name>.
            ultimoDestinoDoJar = pastaUpdate.getName() + "/" + atual.getName();
            // Marks the pending version as downloaded so atualizarLoaderSozinho and
            // avisarAtualizacaoDoLoader stop repeating it.
            loaderBaixado = atualizacaoDoLoader();
            return null;
        }
        try {
            // Moves the already-written .novo onto the destination, replacing whatever is there.
            Files.move(novo.toPath(), destino.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException erro) {
            return "não deu para gravar o jar novo: " + erro.getMessage();
        }
        ultimoDestinoDoJar = destino.getName();
        loaderBaixado = atualizacaoDoLoader();
        return null;
    }

    /**
     * True only while the version waiting to be applied is the one already written; a newer
     * publication makes it false.
     */
    public boolean loaderJaBaixado() {
        String nova = atualizacaoDoLoader();
        return nova != null && nova.equals(loaderBaixado);
    }

    public String ultimoDestinoDoJar() {
        return ultimoDestinoDoJar;
    }

    /** Pasta de update configurada no Bukkit, ou "update" se não houver. */
    private String pastaDeUpdate() {
        // Uses the update folder configured in Bukkit; a null or blank value, or any Throwable,
        // falls back to update.
        try {
            String configurada = Bukkit.getUpdateFolder();
            if (configurada == null || configurada.trim().isEmpty()) {
                return "update";
            }
            return configurada.trim();
        } catch (Throwable e) {
            return "update";
        }
    }

    /**
     * Names in the loaded products' own casing; the heartbeat sends this list to the panel.
     */
    public List<String> nomesCarregados() {
        List<String> nomes = new ArrayList<>();
        for (LoadedProduct produto : productManager.getLoaded()) {
            nomes.add(produto.getName());
        }
        return nomes;
    }

    /**
     * Case-insensitive, first match wins; null without a license or when the name is not licensed.
     */
    public String versaoLicenciada(String nome) {
        LicenseResponse atual = license;
        if (atual == null) {
            return null;
        }
        for (LicensedPlugin plugin : atual.getPlugins()) {
            if (plugin.getName().equalsIgnoreCase(nome)) {
                return plugin.getVersion();
            }
        }
        return null;
    }

    /** true se o produto carregado está numa versão diferente da licenciada e o loader aguenta a nova. */
    public boolean temAtualizacao(String nome) {
        // Any difference between the licensed and the loaded version counts, not only a newer one:
        // licensed 1.0 against loaded 1.1 is reported as an update.
        LoadedProduct produto = productManager.get(nome);
        if (produto == null) {
            return false;
        }
        String licenciada = versaoLicenciada(nome);
        if (licenciada != null && !licenciada.equals(produto.getLicensedVersion())) {
            // A differing version still does not count as an update when the loader is below the
            // product's minimum.
            return loaderAguenta(acharLicenciado(nome));
        }
        return false;
    }

    /** true se o loader rodando atende o mínimo pedido pelo produto. */
    public boolean loaderAguenta(LicensedPlugin licenciado) {
        // A product that is not in the license puts no minimum on the loader.
        if (licenciado == null) {
            return true;
        }
        String minimo = licenciado.getLoaderMinimo();
        // Rejects only when the minimum is newer than the running version. Example: minimum 2.1
        // against running 2.0.5 compares 1 with 0, so false.
        return minimo == null || !maisNova(minimo, getDescription().getVersion());
    }

    /**
     * Licensed names whose product is not loaded right now.
     */
    public List<String> nomesParaCarregar() {
        List<String> nomes = new ArrayList<>();
        for (String nome : nomesLicenciados()) {
            if (productManager.get(nome) == null) {
                nomes.add(nome);
            }
        }
        return nomes;
    }

    /**
     * Names in license order and casing; an empty list when no license is stored.
     */
    public List<String> nomesLicenciados() {
        List<String> nomes = new ArrayList<>();
        LicenseResponse atual = license;
        if (atual != null) {
            for (LicensedPlugin plugin : atual.getPlugins()) {
                nomes.add(plugin.getName());
            }
        }
        return nomes;
    }

    public boolean descarregar(String nome) {
        // Cancels a pending delayed unload first, so the queue does not try again later.
        descarregamentoAgendado.remove(nome.toLowerCase());
        return productManager.unload(nome);
    }

    /** Recarrega o produto a partir do jar em memória; sem jar guardado, carrega do zero. */
    public void recarregar(String nome, CommandSender feedback, Consumer<Boolean> aoTerminar) {
        // Recarregar, carregar and atualizar all start with this check; only
        // carregarDuranteConversao skips it.
        if (recusarDuranteConversao(nome, feedback, aoTerminar)) {
            return;
        }
        // Looks up the jar by lower-case name, the key guardarJars uses.
        ProductJar jar = jarsEmMemoria.get(nome.toLowerCase());
        if (jar == null) {
            carregar(nome, feedback, aoTerminar);
            return;
        }
        // o jar em memoria segue com a versao com que estava carregado, nao a que a licenca tem agora
        LoadedProduct carregado = productManager.get(nome);
        // Version priority: the loaded product's licensed version, then the version saved for this
        // jar file, then the version the license has now. versaoLicenciada is evaluated eagerly,
        // because getOrDefault receives its result.
        String versao = carregado != null ? carregado.getLicensedVersion()
                : versoesEmMemoria.getOrDefault(jar.getFileName(), versaoLicenciada(nome));
        // Unload and load run on the calling thread with no hop to the main thread.
        productManager.unload(nome);
        // When no version is known, the product is loaded with desconhecida.
        boolean ok = carregarJar(jar, versao != null ? versao : "desconhecida");
        report(feedback, ok
                ? ChatColor.GREEN + nome + " recarregado."
                : ChatColor.RED + "Falha ao recarregar " + nome + " — veja o relatório no menu.");
        if (aoTerminar != null) {
            aoTerminar.accept(ok);
        }
    }

    public void carregar(String nome, CommandSender feedback, Consumer<Boolean> aoTerminar) {
        if (recusarDuranteConversao(nome, feedback, aoTerminar)) {
            return;
        }
        carregarSemGuarda(nome, feedback, aoTerminar);
    }

    public void carregarDuranteConversao(String nome, Consumer<Boolean> aoTerminar) {
        carregarSemGuarda(nome, null, aoTerminar);
    }

    /** Confere a licença e baixa o jar fora da main; a carga em si volta para a main. */
    private void carregarSemGuarda(String nome, CommandSender feedback, Consumer<Boolean> aoTerminar) {
        // Already loaded: the callback gets false right away on the calling thread.
        if (productManager.get(nome) != null) {
            report(feedback, ChatColor.YELLOW + nome + " já está carregado.");
            if (aoTerminar != null) {
                aoTerminar.accept(false);
            }
            return;
        }
        // License lookup and download run off the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(casca, () -> {
            LicensedPlugin licenciado = acharLicenciado(nome);
            // One revalidation and a second lookup cover a product that was added to the license
            // after the last check.
            if (licenciado == null) {
                revalidar();
                licenciado = acharLicenciado(nome);
            }
            if (licenciado == null) {
                report(feedback, ChatColor.RED + nome + " não está na licença deste servidor.");
                if (aoTerminar != null) {
                    aoTerminar.accept(false);
                }
                return;
            }
            // A jar kept in memory is reused instead of downloading again.
            ProductJar jar = jarsEmMemoria.get(nome.toLowerCase());
            if (jar == null) {
                PluginDownloader.Result baixado = downloader.fetch(List.of(licenciado));
                if (baixado.getJars().isEmpty()) {
                    report(feedback, ChatColor.RED + "Não foi possível baixar " + nome + ".");
                    if (aoTerminar != null) {
                        aoTerminar.accept(false);
                    }
                    return;
                }
                guardarJars(baixado);
                // The single requested product yields at most one jar, taken from the first
                // position.
                jar = baixado.getJars().get(0);
            }
            ProductJar paraCarregar = jar;
            // o jar em memoria pode ser de uma versao anterior da licenca: ele carrega com a dele
            String versao = versoesEmMemoria.getOrDefault(jar.getFileName(), licenciado.getVersion());
            // The actual load returns to the main thread.
            Bukkit.getScheduler().runTask(casca, () -> {
                boolean ok = carregarJar(paraCarregar, versao);
                report(feedback, ok
                        ? ChatColor.GREEN + nome + " carregado."
                        : ChatColor.RED + "Falha ao carregar " + nome + " — veja o relatório no menu.");
                if (aoTerminar != null) {
                    aoTerminar.accept(ok);
                }
            });
        });
    }

    /** Revalida, baixa a versão licenciada e troca o produto carregado por ela. */
    public void atualizar(String nome, CommandSender feedback, Consumer<Boolean> aoTerminar) {
        // Unlike carregar, this always revalidates and always downloads fresh, ignoring any jar
        // already in memory.
        if (recusarDuranteConversao(nome, feedback, aoTerminar)) {
            return;
        }
        Bukkit.getScheduler().runTaskAsynchronously(casca, () -> {
            revalidar();
            LicensedPlugin licenciado = acharLicenciado(nome);
            if (licenciado == null) {
                report(feedback, ChatColor.RED + nome + " não está na licença deste servidor.");
                if (aoTerminar != null) {
                    aoTerminar.accept(false);
                }
                return;
            }
            // A product that needs a newer loader is not downloaded; the sender is told to restart
            // once the new loader is in place.
            if (!loaderAguenta(licenciado)) {
                report(feedback, ChatColor.YELLOW + nome + " " + licenciado.getVersion()
                        + " precisa do RenvoVan v" + licenciado.getLoaderMinimo() + " (este servidor está na v"
                        + getDescription().getVersion() + "). " + ChatColor.GRAY
                        + "Reinicie o servidor para aplicar o loader novo.");
                if (aoTerminar != null) {
                    aoTerminar.accept(false);
                }
                return;
            }
            PluginDownloader.Result baixado = downloader.fetch(List.of(licenciado));
            if (baixado.getJars().isEmpty()) {
                report(feedback, ChatColor.RED + "Não foi possível baixar " + nome + ".");
                if (aoTerminar != null) {
                    aoTerminar.accept(false);
                }
                return;
            }
            // The fresh jar replaces the memory entry, so a later recarregar uses the new version.
            guardarJars(baixado);
            ProductJar jar = baixado.getJars().get(0);
            Bukkit.getScheduler().runTask(casca, () -> {
                // Unload and load run together on the main thread; if the load fails, the product
                // stays unloaded.
                productManager.unload(nome);
                boolean ok = carregarJar(jar, licenciado.getVersion());
                report(feedback, ok
                        ? ChatColor.GREEN + nome + " atualizado para a v" + licenciado.getVersion() + "."
                        : ChatColor.RED + "Falha ao atualizar " + nome + " — veja o relatório no menu.");
                if (aoTerminar != null) {
                    aoTerminar.accept(ok);
                }
            });
        });
    }

    /**
     * Only an IOException from reading the descriptor becomes false; whatever productManager.load
     * does on failure is reflected in its own return value.
     */
    private boolean carregarJar(ProductJar jar, String versao) {
        try {
            ProductDescription descricao = ProductDescription.read(jar);
            return productManager.load(descricao, jar, versao);
        } catch (IOException e) {
            getLogger().severe("Jar inválido: " + e.getMessage());
            return false;
        }
    }

    /**
     * Case-insensitive, first match; the same search as versaoLicenciada, but it returns the whole
     * LicensedPlugin.
     */
    private LicensedPlugin acharLicenciado(String nome) {
        LicenseResponse atual = license;
        if (atual == null) {
            return null;
        }
        for (LicensedPlugin plugin : atual.getPlugins()) {
            if (plugin.getName().equalsIgnoreCase(nome)) {
                return plugin;
            }
        }
        return null;
    }

    /** Lista os nomes dos plugins em JSON-like pro log de boot. */
    private String nomesDosPlugins(LicenseResponse response) {
        // Example: products A and B give ["A","B"]; an empty list gives [].
        StringBuilder nomes = new StringBuilder("[");
        for (int i = 0; i < response.getPlugins().size(); i++) {
            if (i > 0) nomes.append(',');
            nomes.append('"').append(response.getPlugins().get(i).getName()).append('"');
        }
        return nomes.append(']').toString();
    }

    /** Sem feedback, loga e encerra o servidor quando a autenticação falha; com feedback, só avisa. */
    private void falhaDeAutenticacao(LicenseResponse response, CommandSender feedback) {
        // Missing code and address are shown as erro and endereço não identificado.
        String motivo = response.getCode() != null ? response.getCode() : "erro";
        String onde = response.getEndereco() != null ? response.getEndereco() : "endereço não identificado";
        // With a sender the failure is only reported, and the server keeps running.
        if (feedback != null) {
            report(feedback, ChatColor.RED + "Falha na autenticação (" + motivo + ": " + onde + ").");
            report(feedback, ChatColor.RED + response.getError());
            return;
        }
        getLogger().warning("Falha na autenticação (" + motivo + ": " + onde + "), desligando servidor...");
        getLogger().warning("Siga nosso tutorial de autenticação em: https://painel.example/tutorial");
        // During onLoad this runs on the main thread and shuts down at once; from another thread
        // the shutdown is scheduled on the main thread.
        if (Bukkit.isPrimaryThread()) {
            Bukkit.shutdown();
        } else {
            Bukkit.getScheduler().runTask(casca, Bukkit::shutdown);
        }
    }

    /** Manda a mensagem ao sender na main thread; com sender null não manda nada. */
    private void report(CommandSender sender, String message) {
        // Always scheduled, even on the main thread, so the message arrives on the next tick.
        if (sender == null) return;
        Bukkit.getScheduler().runTask(casca, () -> sender.sendMessage(message));
    }

    private int resolveServerPort() {
        // The port Bukkit reports, passed to the LicenseClient.
        return Bukkit.getPort();
    }

    public ProductManager getProductManager() { return productManager; }

    /**
     * Produtos sendo convertidos agora (nome em minúsculas). Enquanto convertem, recarregar, carregar
     * e atualizar são recusados.
     */
    private final Set<String> emConversao = ConcurrentHashMap.newKeySet();

    /** Marca o produto como em conversão. false se já estava marcado (conversão em andamento). */
    public boolean marcarConversao(String nome) {
        // add on the concurrent set is atomic, so only one caller gets true for the same
        // lower-case name.
        return emConversao.add(nome.toLowerCase());
    }

    /**
     * Removing a name that was never marked has no effect.
     */
    public void desmarcarConversao(String nome) {
        emConversao.remove(nome.toLowerCase());
    }

    public boolean emConversao(String nome) {
        return emConversao.contains(nome.toLowerCase());
    }

    /** Para /recarregar, /carregar e /atualizar: informa e recusa se o produto está convertendo. */
    private boolean recusarDuranteConversao(String nome, CommandSender feedback, Consumer<Boolean> aoTerminar) {
        // Not converting: the caller goes on. Converting: the sender is told, the callback gets
        // false, and true is returned so the caller stops.
        if (!emConversao(nome)) {
            return false;
        }
        report(feedback, ChatColor.RED + nome + " esta convertendo o banco agora; ele liga sozinho no fim.");
        if (aoTerminar != null) {
            aoTerminar.accept(false);
        }
        return true;
    }

    /**
     * Nome com a caixa "oficial" do produto: o carregado se estiver ligado, senão o da licença.
     * Null se desconhecido.
     */
    public String nomeCanonico(String nome) {
        // The loaded product's name wins; otherwise the license name that matches ignoring case;
        // otherwise null.
        LoadedProduct carregado = productManager == null ? null : productManager.get(nome);
        if (carregado != null) {
            return carregado.getName();
        }
        for (String licenciado : nomesLicenciados()) {
            if (licenciado.equalsIgnoreCase(nome)) {
                return licenciado;
            }
        }
        return null;
    }

    /** Pasta do produto: plugins/<nome>/, do lado da pasta do RenvoVan. */
    public File pastaDoProduto(String nome) {
        // Only builds the path; the folder is not checked for existence.
        return new File(getDataFolder().getParentFile(), nome);
    }

    /**
     * Inclui ou tira o produto da lista-negra do banco global, na config efetiva e no config.yml local.
     */
    public void listaNegraDoBancoGlobal(String nome, boolean incluir) {
        // Three places are updated in turn: the live BancoGlobal, the in-memory config and the
        // config.yml file.
        if (bancoGlobal != null) {
            bancoGlobal.listaNegra(nome, incluir);
        }
        List<String> lista = new ArrayList<>(getConfig().getStringList("database-global.lista-negra"));
        // Adding only happens when no entry matches ignoring case; removing drops every case
        // variant. Example: removing abc also removes ABC.
        boolean mudou = incluir
                ? (lista.stream().noneMatch(n -> n.equalsIgnoreCase(nome)) && lista.add(nome))
                : lista.removeIf(n -> n.equalsIgnoreCase(nome));
        // When the in-memory list did not change, the file is left alone as well.
        if (!mudou) {
            return;
        }
        getConfig().set("database-global.lista-negra", lista);

        File arquivo = new File(getDataFolder(), "config.yml");
        // config.yml is read fresh from disk, so saving writes only the list change and none of
        // the site values applied to the in-memory config.
        YamlConfiguration local = YamlConfiguration.loadConfiguration(arquivo);
        List<String> listaLocal = new ArrayList<>(local.getStringList("database-global.lista-negra"));
        boolean mudouLocal = incluir
                ? (listaLocal.stream().noneMatch(n -> n.equalsIgnoreCase(nome)) && listaLocal.add(nome))
                : listaLocal.removeIf(n -> n.equalsIgnoreCase(nome));
        // The file already had the desired state, so it is not saved.
        if (!mudouLocal) {
            return;
        }
        local.set("database-global.lista-negra", listaLocal);
        try {
            // A failed save is only logged; the in-memory change stays in effect.
            local.save(arquivo);
        } catch (IOException erro) {
            getLogger().warning("Nao deu para gravar a lista-negra no config.yml: " + erro.getMessage());
        }
    }

    /**
     * Null before aoCarregar creates the client and on an unsupported server.
     */
    public LicenseClient getLicenseClient() { return licenseClient; }

    /**
     * Null under the same conditions as the client.
     */
    public PluginDownloader getDownloader() { return downloader; }

    /** Último retorno de validação. */
    public LicenseResponse getLicense() { return license; }

}
