/*
 * Runs the full licensed path against a local HTTP panel. atualizar validates the license,
 * downloads the Ping jar and loads it, and the test then checks status, the already-loaded guard,
 * an update, an unload and a reload of Ping. The panel always answers 200, sending the Ping jar
 * for /api/download and the license JSON for every other path.
 */
package com.renvovan.proxyloader;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class LicencaNoProxyTest {

    /**
     * A valid license that lists one plugin, Ping, with an endereco port equal to the 25577 that
     * ProxyComRenvoVan.painel gives the client.
     */
    private static final byte[] LICENCA = ("{\"valid\":true,\"licenseId\":7,\"serverName\":\"Rede\",\"endereco\":\"127.0.0.1:25577\","
            + "\"plugins\":[{\"pluginId\":3,\"name\":\"Ping\",\"versionId\":9,\"version\":\"1.0\"}]}").getBytes(StandardCharsets.UTF_8);

    @Test
    void comLicencaValidaBaixaCarregaEAtualizaOsLicenciados() throws Exception {
        byte[] jar = ProxyComRenvoVan.ping();
        // Port 0 lets the system pick a free port, which is read back below through getAddress.
        HttpServer painel = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        painel.createContext("/", troca -> {
            // Closing the exchange with try-with-resources ends each response, even when writing
            // fails.
            try (troca) {
                byte[] resposta = troca.getRequestURI().getPath().equals("/api/download") ? jar : LICENCA;
                troca.sendResponseHeaders(200, resposta.length);
                troca.getResponseBody().write(resposta);
            }
        });
        painel.start();
        try (ProxyComRenvoVan p = new ProxyComRenvoVan(null)) {
            p.painel("http://127.0.0.1:" + painel.getAddress().getPort());
            assertTrue(p.executar("starpluginsproxy atualizar", "ativos.").contains("1 de 1 plugin(s) ativos."));
            assertTrue(p.executar("ping", "pong").contains("pong 1 ping"));
            String status = p.executar("starpluginsproxy status", "licenciado(s)");
            assertTrue(status.contains("Situacao: ativa") && status.contains("Nome: Rede")
                    && status.contains("Plugins: 1 carregado(s) de 1 licenciado(s)"), status);
            assertTrue(p.executar("starpluginsproxy carregar Ping", "carregado.").contains("Ping ja esta carregado."));
            assertTrue(p.executar("starpluginsproxy atualizar Ping", "atualizado.").contains("Ping atualizado."));
            assertTrue(p.executar("starpluginsproxy descarregar Ping", "descarregado.").contains("Ping descarregado."));
            assertTrue(p.executar("starpluginsproxy carregar Ping", "carregado.").contains("Ping carregado."));
            // Seeing pong 1 again after the reload shows a new Main instance, because inicios is
            // an instance field that counts only its own starts.
            assertTrue(p.executar("ping", "pong").contains("pong 1 ping"));
        } finally {
            painel.stop(0);
        }
    }
}
