package com.renvovan.platform;

import com.renvovan.loader.RenvoVanBootstrap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * <b><u>Base dos produtos carregados pelo RenvoVan.</u></b>
 *
 * <p>O loader carrega o jar do produto em um classloader próprio e inicializa aqui a instância dele.</p>
 *
 * <p>Espelha parte da API de {@link org.bukkit.plugin.java.JavaPlugin} (nome, versão, pasta de dados,
 * config.yml, recursos, comandos, ciclo de vida), para que o código do produto mude pouco.</p>
 */
public abstract class StarPlugin {

    /**
     * Instâncias vivas dos produtos, pela classe concreta de cada um.
     */
    private static final Map<Class<? extends StarPlugin>, StarPlugin> INSTANCES =
            new HashMap<Class<? extends StarPlugin>, StarPlugin>();

    private JavaPlugin loader;
    private ProductInfo info;

    /** Cache de {@link #getName()}/{@link #getVersion()}, pra ler o produto no {@link ProductInfo} uma vez só. */
    private String name;
    private String version;

    private File dataFolder; // pasta de dados PROPRIA, separada das dos outros produtos e da do loader
    private ClassLoader productClassLoader; // pra localizar recursos (config do produto está no jar do produto)
    private Logger logger;

    private boolean enabled;

    /** config.yml do produto (cache da API de {@link #getConfig()}) */
    private FileConfiguration config;
    private File configFile; 

    /** Comandos do produto. */
    private Map<String, PluginCommand> commands = Collections.emptyMap();

    /** Inicializa o produto. Uma vez só. */
    public final void init(final JavaPlugin loader, final ProductInfo info,
                           final File dataFolder, final ClassLoader productClassLoader) {
        // Checks info rather than a flag, so calling init is what marks the object as initialized.
        if (this.info != null) {
            throw new IllegalStateException("Produto " + info.getName() + " já foi inicializado");
        }
        this.loader = loader;
        this.info = info;
        this.name = info.getName();
        this.version = info.getVersion();
        this.dataFolder = dataFolder;
        this.productClassLoader = productClassLoader;
        this.logger = Logger.getLogger(info.getName());
        // Keyed by concrete class, so a second instance of the same class replaces the first in
        // the registry.
        INSTANCES.put(getClass(), this);
    }

    public final void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public final void setCommands(final Map<String, PluginCommand> commands) {
        // Null becomes an empty map, so getCommand never dereferences null. Keys are expected to
        // be lowercase because getCommand lowercases its argument.
        this.commands = commands == null ? Collections.<String, PluginCommand>emptyMap() : commands;
    }

    public final PluginCommand getCommand(final String name) {
        // The name must not be null. Lookup ignores case only if the stored keys are lowercase.
        return commands.get(name.toLowerCase());
    }

    /**
     * Desliga só este produto: marca como desabilitado e chama {@link #onDisable()}.
     *
     * <p>Idempotente: se o produto já estiver desligado, não faz nada, então {@code onDisable()} não
     * roda duas vezes.</p>
     */
    public final void disableSelf() {
        // Checking before clearing the flag makes repeated calls return early, so onDisable runs
        // at most once per enable.
        if (!enabled) {
            return;
        }
        logger.warning("Desligando " + name + ".");
        // The flag is cleared before onDisable, so the product already reports disabled even if
        // onDisable throws.
        enabled = false;
        try {
            onDisable();
        } catch (final Throwable ex) {
            logger.severe("Erro ao desligar " + name + ": " + ex.getMessage());
        }
    }

    /** Carregamento do produto. */
    public void onLoad() {
    }

    /** Ativação do produto. */
    public abstract void onEnable();

    /** Desligamento do produto. */
    public void onDisable() {
    }

    /** Plugin {@code RenvoVan} onde este produto vive. */
    public final JavaPlugin getLoader() {
        return loader;
    }

    /** Nome do produto lido no {@link ProductInfo}, memoizado em {@link #name}. */
    public final String getName() {
        return name;
    }

    /** Versão registrada no {@link ProductInfo}. memoizada em {@link #version}. */
    public final String getVersion() {
        return version;
    }

    public final ProductInfo getDescription() {
        return info;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final Server getServer() {
        return Bukkit.getServer();
    }

    public final Logger getLogger() {
        return logger;
    }

    /**
     * Pasta de dados PRÓPRIA do produto, criada se ainda não existir.
     *
     * <p>Separada da pasta de qualquer outro produto e da do loader. Ao ser usada, traz uma única vez
     * os dados da pasta antiga {@code plugins/<produto>/} (ver {@link #adotarPastaAntiga()}).</p>
     */
    public final File getDataFolder() {
        // If the folder cannot be created, it is returned as is and adoption is skipped.
        if (!dataFolder.isDirectory() && !dataFolder.mkdirs()) {
            logger.warning("Não foi possível criar a pasta de dados: " + dataFolder);
            return dataFolder;
        }
        // Runs on every call. The marker file makes every call after the first return early.
        adotarPastaAntiga();
        return dataFolder;
    }

    /**
     * Qual provider de NPC entregar a este produto, lido da chave {@code npc} do config do loader.
     *
     * <p>Valores: {@code AUTO} (padrão) ou o nome exato de um provider ({@code STARNPC},
     * {@code CITIZENS}, {@code FANCYNPCS}).</p>
     */
    public final String getNpcProvider() {
        // AUTO is passed both as the default and as an accepted value, so it also passes
        // validation when written explicitly.
        return preferenciaLoader("npc", "AUTO", "AUTO", "STARNPC", "CITIZENS", "FANCYNPCS");
    }

    /**
     * Distância (em blocos) na qual os NPCs deste produto ficam visíveis para o jogador.
     * Vale <b><u>96</u></b> blocos por padrão; valores negativos viram 0.
     *
     * <p>Chave {@code npc-distancia-visivel} no config do loader.</p>
     */
    public final int getNpcDistanciaVisivel() {
        if (loader == null) {
            return 96;
        }
        final int valor = loader.getConfig().getInt("npc-distancia-visivel", 96);
        // Negative values are clamped, for example -5 becomes 0. There is no upper bound.
        return valor < 0 ? 0 : valor;
    }

    /**
     * Qual provider de hologramas entregar a este produto, lido da chave {@code hologram} do config do
     * loader.
     *
     * <p>Valores: {@code AUTO} (padrão) ou o nome exato de um provider ({@code STARHOLOGRAMAS},
     * {@code FANCYHOLOGRAMS}, {@code DECENTHOLOGRAMS}, {@code HOLOGRAPHICDISPLAYS}).</p>
     */
    public final String getHologramProvider() {
        return preferenciaLoader("hologram", "AUTO", "AUTO",
                "STARHOLOGRAMAS", "FANCYHOLOGRAMS", "DECENTHOLOGRAMS", "HOLOGRAPHICDISPLAYS");
    }

    /**
     * Lê a preferência de plataforma no config do loader validando contra os aceitos. Cai no padrão se
     * ausente, e avisa se o valor não bate com nenhum aceito.
     */
    private String preferenciaLoader(final String chave, final String padrao, final String... aceitos) {
        if (loader == null) {
            return padrao;
        }
        final String bruto = loader.getConfig().getString(chave, padrao);
        // Compared uppercased with Locale.ROOT, so "citizens" is accepted as CITIZENS regardless
        // of the server locale.
        final String valor = bruto == null ? padrao : bruto.trim().toUpperCase(Locale.ROOT);
        for (final String ok : aceitos) {
            if (ok.equals(valor)) {
                return valor;
            }
        }
        // The raw value is logged, not the normalized one, so the admin sees exactly what was
        // typed.
        getLogger().warning("[" + name + "] Valor invalido em '" + chave + "' do config do RenvoVan: '"
                + bruto + "'. Aceitos: " + String.join(", ", aceitos)
                + ". Usando '" + padrao + "'. Ajuste em plugins/RenvoVan/config.yml.");
        return padrao;
    }

    /**
     * Traz, uma única vez, os dados da pasta antiga {@code plugins/<produto>/} para a pasta de dados
     * atual. Nada é sobrescrito e a pasta antiga fica intacta, como backup. Um arquivo-marca na pasta
     * de dados registra que a adoção já foi feita.
     */
    private void adotarPastaAntiga() {
        if (loader == null || dataFolder == null) {
            return;
        }
        final File marca = new File(dataFolder, ".dados-anteriores-adotados");
        if (marca.exists()) {
            return; // já adotado — roda uma vez só por produto
        }
        try {
            // The old folder is a sibling of the loader's folder with the product name, for
            // example plugins/<produto>/.
            final File antiga = new File(loader.getDataFolder().getParentFile(), name);
            // Canonical paths are compared because the data folder may itself be
            // plugins/<produto>/. Copying a folder into itself must be avoided.
            if (!antiga.isDirectory() || antiga.getCanonicalFile().equals(dataFolder.getCanonicalFile())) {
                // Nada antigo: nada a trazer. Marca só para nem checar lá em disco toda vez.
                marca.createNewFile();
                return;
            }
            final List<String> jaExistiam = new ArrayList<String>();
            // Existing files are never overwritten. Collisions are only listed.
            final int copiados = copiarConteudo(antiga, dataFolder, "", jaExistiam);
            if (copiados > 0) {
                logger.info("Dados de antes do loader trazidos de " + antiga.getPath() + ": " + copiados
                        + " arquivo(s). A pasta antiga continua lá, como backup.");
            }
            if (!jaExistiam.isEmpty()) {
                // Colisão: mantemos o que já está na pasta nova e deixamos a pasta antiga
                // intacta, pro admin decidir na mão.
                logger.warning("Estes arquivos existem nos dois lugares e foram mantidos como estão aqui: "
                        + String.join(", ", jaExistiam) + ". Se faltar dado antigo (banco, config), pare o servidor"
                        + " e copie o arquivo de " + antiga.getPath() + " por cima.");
            }
            // The marker is written only after a complete pass. If an error occurs midway,
            // adoption is retried on the next call, and files already copied then show up as
            // collisions.
            marca.createNewFile();
        } catch (final Throwable e) {
            // Falha na adoção não trava o produto: só avisa e segue com a pasta nova.
            logger.warning("Não foi possível trazer os dados de plugins/" + name + ": " + e.getMessage());
        }
    }

    /**
     * Copia {@code origem} para dentro de {@code destino};
     * Anota em {@code jaExistiam} qualquer arquivo que já estiver no destino (não sobrescreve, assim
     * um dado mais novo já migrado nunca é engolido pelo antigo).
     */
    private int copiarConteudo(
            final File origem, final File destino, final String prefixo, final List<String> jaExistiam)
            throws IOException {
        int copiados = 0;
        final File[] itens = origem.listFiles();
        // listFiles returns null for unreadable or non-directory paths, which counts as nothing
        // copied.
        if (itens == null) {
            return 0;
        }
        for (final File item : itens) {
            final File alvo = new File(destino, item.getName());
            final String caminho = prefixo + item.getName();
            if (item.isDirectory()) {
                // A subfolder that cannot be created on the destination is skipped without a
                // warning, along with all its contents.
                if (alvo.isDirectory() || alvo.mkdirs()) {
                    // The prefix builds relative paths such as "db/data.yml" for the collision
                    // list.
                    copiados += copiarConteudo(item, alvo, caminho + "/", jaExistiam);
                }
            } else if (alvo.exists()) {
                jaExistiam.add(caminho);
            } else {
                // Files.copy without options fails if the target appeared in the meantime. That
                // IOException aborts the whole adoption.
                Files.copy(item.toPath(), alvo.toPath());
                copiados++;
            }
        }
        return copiados;
    }

    /**
     * config.yml DO PRODUTO, na pasta de dados dele, com o {@code config.yml} do jar do produto como
     * padrão.
     *
     * <p>Não confundir com o config do loader, que guarda as preferências de plataforma.</p>
     */
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        // Reads from disk each time. Unsaved changes in the current config object are lost.
        config = YamlConfiguration.loadConfiguration(configFile());
        // Defaults from the jar are kept in memory only and are not written to disk.
        try (InputStream padrao = getResource("config.yml")) {
            if (padrao != null) {
                config.setDefaults(YamlConfiguration.loadConfiguration(
                        new InputStreamReader(padrao, StandardCharsets.UTF_8)));
            }
        } catch (final IOException e) {
            logger.warning("Não foi possível ler o config.yml embutido: " + e.getMessage());
        }
    }

    public void saveConfig() {
        // Nothing is saved if getConfig or reloadConfig has never run.
        if (config == null) {
            return;
        }
        try {
            config.save(configFile());
        } catch (final IOException e) {
            logger.severe("Não foi possível salvar o config.yml: " + e.getMessage());
        }
    }

    /** Copia o {@code config.yml} do jar para a pasta de dados deste produto, se ainda não existir. */
    public void saveDefaultConfig() {
        if (!configFile().exists()) {
            saveResource("config.yml", false);
        }
    }

    /**
     * Copia um recurso do jar do produto para {@link #getDataFolder()}, preservando o caminho.
     * Não sobrescreve, a menos que {@code replace}. Recurso ausente ou falha de escrita só gera aviso
     * no log.
     */
    public void saveResource(final String resourcePath, final boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("resourcePath não pode ser vazio");
        }
        // Backslashes are normalized because classloader resource names always use "/".
        final String relativo = resourcePath.replace('\\', '/');
        final File saida = new File(getDataFolder(), relativo);
        // Checked before opening the jar, so an existing file is left alone even if the resource
        // is missing.
        if (saida.exists() && !replace) {
            return;
        }
        try (InputStream entrada = getResource(relativo)) {
            if (entrada == null) {
                logger.warning("Recurso não encontrado no jar: " + relativo);
                return;
            }
            final File pasta = saida.getParentFile();
            if (pasta != null && !pasta.isDirectory() && !pasta.mkdirs()) {
                logger.warning("Não foi possível criar a pasta: " + pasta);
                return;
            }
            try (OutputStream out = Files.newOutputStream(saida.toPath())) {
                entrada.transferTo(out);
            }
        } catch (final IOException e) {
            logger.severe("Não foi possível extrair " + relativo + ": " + e.getMessage());
        }
    }

    /**
     * Lê um recurso do jar do produto pelo classloader do produto; o {@code InputStream} é do chamador
     * e deve ser fechado.
     */
    public InputStream getResource(final String filename) {
        if (filename == null) {
            throw new IllegalArgumentException("filename não pode ser nulo");
        }
        // Looks only in the product's own jar (then its libraries), not in the parent, so a product
        // without config.yml never gets the loader's config.yml.
        try {
            final URL url = ((URLClassLoader) productClassLoader).findResource(filename);
            return url == null ? null : url.openStream();
        } catch (final IOException e) {
            return null;
        }
    }

    /**
     * {@code true} se o produto chamado {@code nome} está registrado aqui ou consta entre os nomes
     * licenciados do bootstrap ({@link com.renvovan.loader.RenvoVanBootstrap#nomesLicenciados()}).
     */
    public static boolean temProduto(final String nome) {
        if (nome == null || nome.isEmpty()) {
            return false;
        }
        // Registered products are matched case-insensitively by name.
        for (final StarPlugin produto : INSTANCES.values()) {
            if (nome.equalsIgnoreCase(produto.getName())) {
                return true;
            }
        }
        // Fora do registro: consulta os nomes licenciados no bootstrap.
        try {
            final RenvoVanBootstrap loader = RenvoVanBootstrap.get();
            if (loader == null) {
                return false;
            }
            for (final String licenciado : loader.nomesLicenciados()) {
                if (nome.equalsIgnoreCase(licenciado)) {
                    return true;
                }
            }
        } catch (final Throwable ignorado) {
            // Qualquer falha na consulta vira um false limpo.
        }
        return false;
    }

    /**
     * Nome do produto cujo código carregou a classe {@code classe}, ou {@code null} se a classe não
     * vem de um produto nosso. Decide pelo {@link ClassLoader} de cada produto.
     */
    public static String produtoDaClasse(final Class<?> classe) {
        if (classe == null) {
            return null;
        }
        final ClassLoader deQuemPergunta = classe.getClassLoader();
        if (deQuemPergunta == null) {
            return null; // classe do classloader de bootstrap da JVM
        }
        for (final StarPlugin produto : INSTANCES.values()) {
            // Identity comparison: only the exact classloader a product was initialized with
            // counts, not its parent loaders.
            if (produto.productClassLoader == deQuemPergunta) {
                return produto.getName();
            }
        }
        return null;
    }

    /** Instância registrada de um produto, pelo tipo da classe concreta dele. */
    @SuppressWarnings("unchecked")
    public static <T extends StarPlugin> T getPlugin(final Class<T> type) {
        // The cast is unchecked but holds, because init stores each instance under its own
        // getClass().
        return (T) INSTANCES.get(type);
    }

    /** Visão somente leitura do registro de produtos. */
    public static Map<Class<? extends StarPlugin>, StarPlugin> getInstances() {
        // This is a live view. It reflects later init and forget calls but cannot be modified
        // through it.
        return Collections.unmodifiableMap(INSTANCES);
    }

    /** Tira este produto do registro. */
    public final void forget() {
        // Removes whatever is registered under this class, even if a later instance replaced this
        // one.
        INSTANCES.remove(getClass());
    }

    private File configFile() {
        if (configFile == null) {
            // Resolved once, and getDataFolder runs only on that first call, which also triggers
            // adoption.
            configFile = new File(getDataFolder(), "config.yml");
        }
        return configFile;
    }
}
