/*
 * Loads the Ping product with the loader's global database turned on. It then checks that the
 * product's command, event listener and repeating task work, and that unloading removes all three.
 * The global host, port and password must replace the database defaults in Ping's own config.yml,
 * while its other keys are kept.
 */
package com.renvovan.proxyloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvovan.proxyloader.product.ContainerDoProduto;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ProdutoNoProxyTest {

    @Test
    void sobeComBancoGlobalAtendeESaiComComandosOuvintesETarefas() throws Exception {
        String config = "database-global:\n  ativado: true\n  host: db.rede\n  porta: 3307\n  banco: rede\n"
                + "  usuario: rede\n  senha: segredo\n";
        try (ProxyComRenvoVan p = new ProxyComRenvoVan(config)) {
            assertTrue(p.loader.getProductManager().load(ProxyComRenvoVan.jarDoPing(), "Ping", "1.0"));
            assertTrue(p.executar("ping", "pong").contains("pong 1 ping"));
            String dados = Files.readString(p.plugins.resolve("ping/config.yml"));
            // a chave numerica com secao dentro (niveis.1) nao impede o banco global
            assertTrue(dados.contains("host: db.rede") && dados.contains("port: 3307") && dados.contains("password: segredo")
                    && dados.contains("premio: 10"), dados);
            // Ping's listener copies any String it receives into the ping.ouvido system property.
            p.proxy.getEventManager().fire("antes");
            assertEquals("antes", System.getProperty("ping.ouvido"));
            ContainerDoProduto container = p.loader.getProductManager().get("Ping").getContainer();
            // The repeating task is registered under the product's container, so the scheduler
            // counts exactly one task for it.
            assertEquals(1, p.proxy.getScheduler().tasksByPlugin(container).size());

            assertTrue(p.executar("starpluginsproxy descarregar Ping", "descarregado.").contains("Ping descarregado."));
            assertTrue(p.executar("ping", "desconhecido").contains("Comando desconhecido."));
            p.proxy.getEventManager().fire("depois");
            // The value is still antes: the listener went away with the product, so depois is not
            // received.
            assertEquals("antes", System.getProperty("ping.ouvido"));
            assertTrue(p.proxy.getScheduler().tasksByPlugin(container).isEmpty());
            String tarefa = System.getProperty("ping.tarefa");
            // The task repeats every 20 ms, so an unchanged ping.tarefa after 100 ms shows that it
            // was cancelled.
            Thread.sleep(100);
            assertEquals(tarefa, System.getProperty("ping.tarefa"));
            assertTrue(p.loader.getProductManager().getLoaded().isEmpty());
        }
    }
}
