package com.renvovan.loader.license;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.renvovan.loader.RenvoVanBootstrap;
import com.renvovan.loader.ServidorComRenvoVan;
import com.renvovan.painel.Painel;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LicenseClientTest {

    private static final Logger LOG = Logger.getLogger("teste");
    private HttpServer servidor;

    /** Um painel do proprio teste: cada caminho responde 200 com o corpo dado; /api/console nunca responde. */
    private String painelDoTeste(Map<String, String> respostas) throws IOException {
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", troca -> {
            try (troca) {
                String corpo = respostas.get(troca.getRequestURI().getPath());
                if (corpo == null) {
                    Thread.sleep(30_000);
                    return;
                }
                byte[] bytes = corpo.getBytes(StandardCharsets.UTF_8);
                troca.sendResponseHeaders(200, bytes.length);
                try (OutputStream saida = troca.getResponseBody()) {
                    saida.write(bytes);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        servidor.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        servidor.start();
        return "http://127.0.0.1:" + servidor.getAddress().getPort();
    }

    private static String portaFechada() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return "http://127.0.0.1:" + s.getLocalPort();
        }
    }

    @AfterEach
    void parar() {
        if (servidor != null) servidor.stop(0);
    }

    @Test
    void licencaRecusadaNaPartidaDesligaOServidor() throws Exception {
        servidor = Painel.iniciar(0);
        try (ServidorComRenvoVan s = new ServidorComRenvoVan()) {
            RenvoVanBootstrap loader = s.loader();
            Field cliente = RenvoVanBootstrap.class.getDeclaredField("licenseClient");
            cliente.setAccessible(true);
            cliente.set(loader, new LicenseClient("http://127.0.0.1:" + servidor.getAddress().getPort(),
                    null, null, 25565, "2.0.94", LOG));
            Method preparar = RenvoVanBootstrap.class.getDeclaredMethod("prepararNoStart");
            preparar.setAccessible(true);
            preparar.invoke(loader);

            assertFalse(loader.getLicense().isValid());
            String saida = s.servidor.esperar("Desligando RenvoVan", 5000);
            assertTrue(saida.contains("Falha na autenticação (LICENCA_INVALIDA: 127.0.0.1:25565), desligando servidor..."), saida);
            for (int i = 0; i < 100 && s.servidor.rodando(); i++) Thread.sleep(50);
            assertFalse(s.servidor.rodando());
        }
    }

    @Test
    void respostaValidaDoSiteReservaViraPluginsLoaderEConfig() throws Exception {
        String site = painelDoTeste(Map.of(
                "/api/validate", "{\"valid\":true,\"licenseId\":7,\"serverName\":\"Rede\",\"endereco\":\"10.0.0.1:25565\","
                        + "\"versaoDoLoader\":\"2.1.0\",\"loaderDownloadUrl\":\"/dl/loader.jar\","
                        + "\"configDoLoader\":{\"npc\":\"CITIZENS\"},\"loader\":{\"sha256\":\"ab12\",\"recolhidas\":[\"2.0.93\"]},"
                        + "\"plugins\":[{\"pluginId\":3,\"name\":\"StarX\",\"versionId\":11,\"version\":\"1.2\",\"fileSize\":4,"
                        + "\"versionMode\":\"STABLE\",\"downloadUrl\":\"/dl/starx.jar\",\"loaderMinimo\":\"2.0.90\"},{\"pluginId\":4}]}",
                "/dl/starx.jar", "JAR!"));
        LicenseClient cliente = new LicenseClient(portaFechada(), site, null, 25565, "2.0.94", LOG);

        LicenseResponse r = cliente.validate();
        assertTrue(r.isValid());
        assertEquals("Rede", r.getServerName());
        assertEquals("2.1.0", r.getVersaoDoLoader());
        assertEquals("ab12", r.getShaDoLoader());
        assertEquals(List.of("2.0.93"), r.getLoaderRecolhidas());
        assertEquals("CITIZENS", r.getConfigDoLoader().get("npc").getAsString());
        assertEquals(1, r.getPlugins().size());
        LicensedPlugin starx = r.getPlugins().get(0);
        assertEquals("2.0.90", starx.getLoaderMinimo());
        assertArrayEquals("JAR!".getBytes(StandardCharsets.UTF_8), cliente.download(starx));
    }

    @Test
    void semNenhumSiteValidateLancaEOsOutrosDevolvemErro() throws Exception {
        LicenseClient cliente = new LicenseClient(portaFechada(), portaFechada(), null, 25565, "2.0.94", LOG);
        assertThrows(RuntimeException.class, cliente::validate);
        assertFalse(cliente.enviarAvaliacao("ana", 3, 5, "bom").sucesso);
        assertTrue(cliente.pluginsDaConta().plugins.isEmpty());
        cliente.heartbeat();
    }

    @Test
    void consoleAvaliacaoEContaLeemAResposta() throws Exception {
        LicenseClient cliente = new LicenseClient(painelDoTeste(Map.of(
                "/api/console", "{\"valid\":true,\"ativo\":true,\"comandos\":[\"say oi\"],\"intervaloSegundos\":5,"
                        + "\"operacoesDeArquivo\":[{\"id\":\"1\",\"action\":\"read\",\"path\":\"server.properties\"}]}",
                "/api/reviews/send", "{\"valid\":true,\"mensagem\":\"Valeu!\",\"premio\":250.5}",
                "/api/account/plugins", "{\"valid\":true,\"licenca\":\"L-1\",\"tipo\":\"rede\",\"pausada\":false,"
                        + "\"plugins\":[{\"nome\":\"StarX\",\"naLicenca\":true,\"assinatura\":true}]}")),
                null, null, 25565, "2.0.94", LOG);

        LicenseClient.ConsoleResposta console = cliente.consolePoll(List.of("[INFO] ok"), new JsonArray(), 0);
        assertTrue(console.ativo);
        assertEquals(List.of("say oi"), console.comandos);
        assertEquals("server.properties", console.operacoesDeArquivo.get(0).get("path").getAsString());
        assertEquals(5, console.intervaloSegundos);

        LicenseClient.Avaliacao avaliacao = cliente.enviarAvaliacao("ana", 3, 5, "bom");
        assertTrue(avaliacao.sucesso);
        assertEquals(250.5, avaliacao.premio);

        LicenseClient.PluginsDaConta conta = cliente.pluginsDaConta();
        assertNull(conta.erro);
        assertEquals("rede", conta.tipo);
        assertTrue(conta.plugins.get(0).naLicenca && conta.plugins.get(0).assinatura);
    }

    @Test
    void painelSubstitutoRecusaComCodigoETexto() throws Exception {
        servidor = Painel.iniciar(0);
        LicenseClient cliente = new LicenseClient("http://127.0.0.1:" + servidor.getAddress().getPort(),
                null, null, 25565, "2.0.94", LOG);

        LicenseResponse r = cliente.validate();
        assertFalse(r.isValid());
        assertEquals("LICENCA_INVALIDA", r.getCode());
        assertTrue(r.getError().contains("recusa toda licença"));
        LicenseClient.Avaliacao avaliacao = cliente.enviarAvaliacao("ana", 3, 5, "bom");
        assertFalse(avaliacao.sucesso);
        assertEquals(r.getError(), avaliacao.mensagem);
        assertEquals(r.getError(), cliente.pluginsDaConta().erro);
        assertFalse(cliente.alterarNaLicenca("StarX", true).sucesso);
        assertFalse(cliente.consolePoll(List.of(), null, 0).ativo);
        IOException download = assertThrows(IOException.class,
                () -> cliente.download(new LicensedPlugin(3, "StarX", 11, "1.2", 4, "STABLE")));
        assertEquals(r.getError(), download.getMessage());
    }

    @Test
    void abortarChamadasEncerraAEscutaDoConsole() throws Exception {
        LicenseClient cliente = new LicenseClient(painelDoTeste(Map.of()), null, null, 25565, "2.0.94", LOG);
        CompletableFuture<LicenseClient.ConsoleResposta> escuta =
                CompletableFuture.supplyAsync(() -> cliente.consolePoll(List.of(), new JsonArray(), 40));
        Thread.sleep(500);
        cliente.abortarChamadas();
        assertFalse(escuta.get(5, java.util.concurrent.TimeUnit.SECONDS).ativo);
    }
}
