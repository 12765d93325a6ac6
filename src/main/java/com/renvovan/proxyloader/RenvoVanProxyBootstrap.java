package com.renvovan.proxyloader;

import com.google.inject.Inject;
import com.renvovan.loader.license.LicenseClient;
import com.renvovan.loader.license.LicenseResponse;
import com.renvovan.loader.license.LicensedPlugin;
import com.renvovan.proxyloader.command.ComandoRenvoVan;
import com.renvovan.proxyloader.license.PluginDownloader;
import com.renvovan.proxyloader.product.BancoGlobalProxy;
import com.renvovan.proxyloader.product.ProductJar;
import com.renvovan.proxyloader.product.VelocityLoadedProduct;
import com.renvovan.proxyloader.product.VelocityProductManager;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.yaml.snakeyaml.Yaml;

/**
 * Entrada do RenvoVanProxy no Velocity: le o config.yml (banco global), registra o
 * /starpluginsproxy, valida a licenca no painel e carrega da memoria os plugins licenciados.
 */
@Plugin(id = "renvovanproxy", name = "RenvoVanProxy", version = RenvoVanProxyBootstrap.VERSAO)
public final class RenvoVanProxyBootstrap {

    public static final String VERSAO = "2.0.94";
    private static final String SITE = "https://painel.example";
    private static final String SITE_RESERVA = "https://reserva.example";
    private static final String SITE_RESERVA2 = "https://armazem.example";

    private final ProxyServer server;
    private final Logger logger;
    private final Path pasta;

    private BancoGlobalProxy bancoGlobal;
    private LicenseClient licenseClient;
    private PluginDownloader downloader;
    private VelocityProductManager productManager;
    /** Ultima resposta do painel; null ate a primeira. */
    private volatile LicenseResponse license;

    @Inject
    public RenvoVanProxyBootstrap(ProxyServer server, Logger logger, @DataDirectory Path pasta) {
        this.server = server;
        this.logger = logger;
        this.pasta = pasta;
    }

    /** O que um carregar, atualizar ou descarregar fez: o erro (null se deu certo) e as contagens. */
    public static final class Resultado {
        private final String erro;
        private final int carregados;
        private final int licenciados;
        private final int falhas;

        Resultado(String erro, int carregados, int licenciados, int falhas) {
            this.erro = erro;
            this.carregados = carregados;
            this.licenciados = licenciados;
            this.falhas = falhas;
        }

        static Resultado erro(String erro) {
            return new Resultado(erro, 0, 0, 0);
        }

        public String getErro() { return erro; }
        public int getCarregados() { return carregados; }
        public int getLicenciados() { return licenciados; }
        public int getFalhas() { return falhas; }
    }

    @Subscribe
    public void aoIniciar(ProxyInitializeEvent evento) {
        Map<String, Object> config = lerConfig();
        LicenseClient.debug = Boolean.TRUE.equals(config.get("debug"));
        bancoGlobal = BancoGlobalProxy.montar(config, logger);
        if (bancoGlobal.algumLigado()) {
            logger.info("Banco global ligado: " + bancoGlobal.resumo());
        }
        licenseClient = new LicenseClient(SITE, SITE_RESERVA, SITE_RESERVA2, server.getBoundAddress().getPort(),
                VERSAO, java.util.logging.Logger.getLogger("RenvoVanProxy"));
        downloader = new PluginDownloader(licenseClient, logger);
        // os produtos ganham a pasta deles ao lado da do loader, como um plugin do Velocity
        productManager = new VelocityProductManager(server, logger, pasta.getParent(), this);
        CommandManager comandos = server.getCommandManager();
        comandos.register(comandos.metaBuilder("starpluginsproxy").plugin(this).build(),
                new ComandoRenvoVan(this, server));

        Resultado resultado = recarregarProdutos();
        if (resultado.getErro() != null) {
            logger.warn("{} O proxy segue sem os plugins.", resultado.getErro());
            return;
        }
        logger.info("RenvoVanProxy pronto: {} de {} plugin(s) ativos.", resultado.getCarregados(), resultado.getLicenciados());
        bancoGlobal.resumir();
    }

    @Subscribe
    public void aoDesligar(ProxyShutdownEvent evento) {
        if (productManager != null) {
            productManager.unloadAll();
        }
    }

    /** Le o config.yml da pasta do loader, gravando antes o padrao do jar se ainda nao houver um. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> lerConfig() {
        Path arquivo = pasta.resolve("config.yml");
        try {
            if (!Files.isRegularFile(arquivo)) {
                Files.createDirectories(pasta);
                try (InputStream padrao = getClass().getResourceAsStream("/config.yml")) {
                    Files.copy(padrao, arquivo);
                }
            }
            try (Reader leitor = Files.newBufferedReader(arquivo, StandardCharsets.UTF_8)) {
                Object lido = new Yaml().load(leitor);
                if (lido instanceof Map) {
                    return (Map<String, Object>) lido;
                }
            }
        } catch (IOException | RuntimeException erro) {
            logger.warn("Nao deu para ler o config.yml do RenvoVanProxy ({}); segue com o padrao.", erro.getMessage());
        }
        return new HashMap<>();
    }

    /** Confere a licenca no painel: o problema, ou null se ela esta ativa. Sem painel, vale a ultima resposta. */
    private String conferirLicenca() {
        try {
            license = licenseClient.validate();
        } catch (RuntimeException semPainel) {
            return "Nao foi possivel validar a licenca: " + semPainel.getMessage() + ".";
        }
        return license.isValid() ? null : "Licenca recusada: " + license.getError();
    }

    /** Baixa e carrega os plugins dados; o que nao baixa ou nao sobe conta como falha. */
    private Resultado carregar(List<LicensedPlugin> plugins) {
        PluginDownloader.Result baixados = downloader.fetch(plugins);
        int carregados = 0;
        for (ProductJar jar : baixados.getJars()) {
            if (productManager.load(jar, baixados.getNomes().get(jar.getFileName()),
                    baixados.getVersions().get(jar.getFileName()))) {
                carregados++;
            }
        }
        return new Resultado(null, carregados, plugins.size(), plugins.size() - carregados);
    }

    private static LicensedPlugin licenciado(LicenseResponse licenca, String nome) {
        for (LicensedPlugin plugin : licenca.getPlugins()) {
            if (plugin.getName().equalsIgnoreCase(nome)) {
                return plugin;
            }
        }
        return null;
    }

    /** Confere a licenca e recarrega todos os plugins dela. */
    public synchronized Resultado recarregarProdutos() {
        String problema = conferirLicenca();
        if (problema != null) {
            return Resultado.erro(problema);
        }
        productManager.unloadAll();
        return carregar(license.getPlugins());
    }

    /** Sobe um plugin da licenca que nao esta rodando. */
    public synchronized Resultado carregarProduto(String nome) {
        LicenseResponse licenca = license;
        if (licenca == null || !licenca.isValid()) {
            return Resultado.erro("A licenca deste proxy nao esta ativa; veja /starpluginsproxy status.");
        }
        if (productManager.get(nome) != null) {
            return Resultado.erro(nome + " ja esta carregado.");
        }
        LicensedPlugin plugin = licenciado(licenca, nome);
        return plugin == null ? Resultado.erro(nome + " nao esta na licenca deste proxy.") : carregar(List.of(plugin));
    }

    /** Desliga um plugin carregado ate o proximo carregar ou restart. */
    public synchronized Resultado descarregarProduto(String nome) {
        VelocityLoadedProduct produto = productManager.get(nome);
        if (produto == null || !productManager.unload(produto)) {
            return Resultado.erro(nome + " nao esta carregado neste proxy.");
        }
        return new Resultado(null, 0, 0, 0);
    }

    /** Confere a licenca e troca um plugin pela versao licenciada agora. */
    public synchronized Resultado atualizarProduto(String nome) {
        String problema = conferirLicenca();
        if (problema != null) {
            return Resultado.erro(problema);
        }
        LicensedPlugin plugin = licenciado(license, nome);
        if (plugin == null) {
            return Resultado.erro(nome + " nao esta na licenca deste proxy.");
        }
        VelocityLoadedProduct atual = productManager.get(plugin.getName());
        if (atual != null) {
            productManager.unload(atual);
        }
        return carregar(List.of(plugin));
    }

    /** Baixa a versao publicada do loader por cima do jar dele; vale no proximo restart do proxy. */
    public synchronized String atualizarLoaderAgora() {
        String problema = conferirLicenca();
        if (problema != null) {
            return problema;
        }
        String publicada = license.getVersaoDoLoader();
        if (publicada == null || publicada.isEmpty() || publicada.equals(VERSAO)) {
            return "O RenvoVanProxy ja esta na versao publicada (v" + VERSAO + ").";
        }
        try {
            byte[] novo = licenseClient.baixarLoader(license.getLoaderDownloadUrl());
            Path jar = Path.of(getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
            // grava ao lado e troca de uma vez: o jar aberto pelo proxy segue inteiro ate o restart
            Path temporario = jar.resolveSibling(jar.getFileName() + ".novo");
            Files.write(temporario, novo);
            Files.move(temporario, jar, StandardCopyOption.REPLACE_EXISTING);
            return "RenvoVanProxy v" + publicada + " baixado; entra no proximo restart do proxy.";
        } catch (IOException | java.net.URISyntaxException | RuntimeException erro) {
            return "Nao deu para baixar o RenvoVanProxy v" + publicada + ": " + erro.getMessage();
        }
    }

    public LicenseResponse getLicense() { return license; }

    public VelocityProductManager getProductManager() { return productManager; }

    public BancoGlobalProxy bancoGlobal() { return bancoGlobal; }
}
