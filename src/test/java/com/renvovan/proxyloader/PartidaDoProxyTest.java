/*
 * Checks that the proxy starts and keeps running with no products. It first runs with no panel at
 * all, then after a panel from Painel.iniciar refuses the license on atualizar, which turns the
 * status to invalida and still loads nothing.
 */
package com.renvovan.proxyloader;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvovan.painel.Painel;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

class PartidaDoProxyTest {

    @Test
    void semPainelOuRecusadoOProxySegueSemProdutos() throws Exception {
        try (ProxyComRenvoVan p = new ProxyComRenvoVan(null)) {
            assertNull(p.loader.getLicense());
            assertTrue(p.loader.getProductManager().getLoaded().isEmpty());
            // The loader writes its default config.yml even when the test supplies none.
            assertTrue(p.plugins.resolve("renvovanproxy/config.yml").toFile().isFile());
            assertTrue(p.executar("starpluginsproxy status", "Situacao").contains("Situacao: ainda nao validada"));
            assertTrue(p.executar("starpluginsproxy lista", "Nenhum").contains("Nenhum. Direcione"));

            HttpServer painel = Painel.iniciar(0);
            try {
                p.painel("http://127.0.0.1:" + painel.getAddress().getPort());
                // The waited text is the refusal itself, so executar returns only once the panel
                // reply has been handled.
                assertTrue(p.executar("starpluginsproxy atualizar", "Licenca recusada").contains("Licenca recusada"));
            } finally {
                painel.stop(0);
            }
            assertTrue(p.executar("starpluginsproxy status", "Situacao").contains("Situacao: invalida - "));
            assertTrue(p.loader.getProductManager().getLoaded().isEmpty());
        }
    }
}
