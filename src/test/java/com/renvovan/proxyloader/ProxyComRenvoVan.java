/*
 * Builds a started substitute Velocity proxy in a fresh temporary folder, with RenvoVanProxy.jar
 * in plugins/, and exposes the loaded RenvoVanProxyBootstrap to the tests. Tests drive the proxy
 * by sending console lines through executar and reading its output. They can repoint license
 * traffic to a local panel with painel, and they get the test product Ping from ping or jarDoPing.
 * The class is meant for try-with-resources, since close stops the proxy even when an assertion
 * fails.
 */
package com.renvovan.proxyloader;

import com.renvovan.loader.JarDeProduto;
import com.renvovan.loader.license.LicenseClient;
import com.renvovan.proxy.ProxySubstituto;
import com.renvovan.proxyloader.license.PluginDownloader;
import com.renvovan.proxyloader.product.ProductJar;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.slf4j.LoggerFactory;

/** O proxy substituto numa pasta temporaria, com o RenvoVanProxy.jar montado em plugins/, ja iniciado. */
final class ProxyComRenvoVan implements AutoCloseable {

    final ProxySubstituto proxy = new ProxySubstituto(System.out);
    /**
     * This is the plugins folder itself, not plugins/renvovanproxy; paths such as
     * renvovanproxy/config.yml and ping/config.yml are resolved from it.
     */
    final Path plugins;
    /**
     * The instance the proxy loaded under the id renvovanproxy, cast to the bootstrap class so
     * that painel can replace its private fields.
     */
    final RenvoVanProxyBootstrap loader;

    /** @param config o config.yml do loader, ou null para o padrao do jar */
    ProxyComRenvoVan(String config) throws IOException {
        File pasta = Files.createTempDirectory("proxy").toFile();
        // createDirectories makes plugins and plugins/renvovanproxy in one call and returns the
        // inner folder, so getParent gives plugins.
        plugins = Files.createDirectories(pasta.toPath().resolve("plugins/renvovanproxy")).getParent();
        // The jar path comes from the renvovanproxy.jar system property, which the test run must
        // set; without it, the constructor fails here.
        Files.copy(Path.of(System.getProperty("renvovanproxy.jar")), plugins.resolve("RenvoVanProxy.jar"));
        // The config is written before iniciar so the loader finds it at startup; with null, the
        // loader writes its own default file.
        if (config != null) {
            Files.writeString(plugins.resolve("renvovanproxy/config.yml"), config);
        }
        proxy.iniciar(pasta);
        loader = (RenvoVanProxyBootstrap) proxy.plugin("renvovanproxy");
    }

    /** Roda a linha no console e devolve o que sai ate aparecer {@code ate}. */
    String executar(String linha, String ate) throws InterruptedException {
        proxy.executar(linha);
        // Blocks until the output contains ate, with 10_000 as the limit, and returns what was
        // read.
        return proxy.esperar(ate, 10_000);
    }

    /** Aponta o loader para o painel em {@code site}: troca o cliente e o downloader que o usa. */
    void painel(String site) throws ReflectiveOperationException {
        LicenseClient cliente = new LicenseClient(site, null, null, 25577, "2.0.94",
                java.util.logging.Logger.getLogger("teste"));
        // The new client is installed first, and the downloader is then built around that same
        // instance, so validation and downloads both go to site.
        definir("licenseClient", cliente);
        definir("downloader", new PluginDownloader(cliente, LoggerFactory.getLogger("teste")));
    }

    private void definir(String campo, Object valor) throws ReflectiveOperationException {
        // The field names are looked up at run time, so renaming those fields in
        // RenvoVanProxyBootstrap shows up only as a NoSuchFieldException here, not as a compile
        // error.
        Field f = RenvoVanProxyBootstrap.class.getDeclaredField(campo);
        f.setAccessible(true);
        f.set(loader, valor);
    }

    /**
     * Os bytes do produto Velocity {@code Ping}: responde {@code /ping} com as vezes que iniciou e a pasta
     * dele, ouve eventos String e tem uma tarefa repetida (as duas marcam propriedades do sistema).
     */
    static byte[] ping() throws IOException {
        // config.yml holds a numeric key with a section under it (niveis.1) and a database section
        // with local defaults; ProdutoNoProxyTest expects the global database to replace those
        // defaults while premio: 10 remains. In the source, inicios is raised on each
        // ProxyInitializeEvent of one Main instance, and the task writes System.nanoTime into
        // ping.tarefa every 20 ms.
        return JarDeProduto.montar(Map.of("config.yml", "niveis:\n  1:\n    premio: 10\ndatabase:\n  host: localhost\n  port: 3306\n"
                + "  database: ping\n  username: root\n  password: ''\n"),
                "package p.ping;\n"
                + "import com.google.inject.Inject; import com.velocitypowered.api.command.SimpleCommand;\n"
                + "import com.velocitypowered.api.event.Subscribe; import com.velocitypowered.api.event.proxy.*;\n"
                + "import com.velocitypowered.api.plugin.Plugin; import com.velocitypowered.api.plugin.annotation.DataDirectory;\n"
                + "import com.velocitypowered.api.proxy.ProxyServer; import java.nio.file.Path; import java.util.concurrent.TimeUnit;\n"
                + "import net.kyori.adventure.text.Component;\n"
                + "@Plugin(id = \"ping\", name = \"Ping\", version = \"1.0\")\n"
                + "public class Main {\n"
                + "  private final ProxyServer server; private final Path pasta; private int inicios;\n"
                + "  @Inject public Main(ProxyServer server, org.slf4j.Logger logger, @DataDirectory Path pasta) {\n"
                + "    this.server = server; this.pasta = pasta; }\n"
                + "  @Subscribe public void iniciar(ProxyInitializeEvent e) {\n"
                + "    inicios++;\n"
                + "    server.getCommandManager().register(server.getCommandManager().metaBuilder(\"ping\").plugin(this).build(),\n"
                + "        (SimpleCommand) i -> i.source().sendMessage(Component.text(\"pong \" + inicios + \" \" + pasta.getFileName())));\n"
                + "    server.getEventManager().register(this, new Ouvinte());\n"
                + "    server.getScheduler().buildTask(this, () -> System.setProperty(\"ping.tarefa\", \"\" + System.nanoTime()))\n"
                + "        .repeat(20, TimeUnit.MILLISECONDS).schedule(); }\n"
                + "  public static class Ouvinte { @Subscribe public void ouvir(String s) { System.setProperty(\"ping.ouvido\", s); } }\n"
                + "}\n");
    }

    static ProductJar jarDoPing() throws IOException {
        // Wraps the same bytes under the name Ping.jar so tests can load Ping through the product
        // manager with no license or download.
        return ProductJar.read("Ping.jar", ping());
    }

    @Override
    public void close() {
        proxy.parar();
    }
}
