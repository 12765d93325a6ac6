/*
 * Drives the loader's repeating tasks by hand to check the heartbeat. The heartbeat sends the
 * loaded products and player metrics to the panel and announces product and loader updates to an
 * admin. It also schedules a product that left the licence for unloading five minutes later, and
 * cancels that if the product comes back. Rather than waiting, the test makes the unload due by
 * writing into the loader's private map through reflection.
 */
package com.renvovan.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HeartbeatTest {

    /**
     * These are the periods passed to rodarTarefaDe, written as ticks at 20 per second: 2400 for
     * the heartbeat, 400 for the unload queue and 200 for metrics.
     */
    private static final long HEARTBEAT = 20L * 60 * 2;
    private static final long FILA_DE_DESCARREGAMENTO = 20L * 20;
    private static final long METRICAS = 10L * 20;

    @Test
    void batidaLevaCarregadosEMetricasRevalidaAnunciaEDescarregaQuemSaiuDaLicenca() throws Exception {
        try (ServidorComRenvoVan s = new ServidorComRenvoVan();
                PainelDeTeste painel = PainelDeTeste.comLicenca(
                        PainelDeTeste.licenca("\"versaoDoLoader\":\"2.1.0\",", "Arena", "1.1"))) {
            painel.licenciar(s.loader());
            s.loader().getConfig().set("atualizar-sozinho", false);
            assertEquals(1, s.carregar(Produtos.jar("Arena", "", "{ public void onEnable() {} }")));
            s.servidor.executar("join ana admin");

            // Metrics run before the heartbeat, whose body below must already hold jogadores 1 for
            // the one joined player.
            ServidorComRenvoVan.rodarTarefaDe(METRICAS);
            ServidorComRenvoVan.rodarTarefaDe(HEARTBEAT);
            String batida = painel.ultimo("/api/heartbeat");
            assertTrue(batida.contains("\"carregados\":[\"Arena\"],\"metricas\":{\"jogadores\":1,\"maxJogadores\":"), batida);
            // esperar waits up to 5000 ms for the last expected line and returns all the output
            // gathered up to then.
            String avisos = s.servidor.esperar("[ana] Clique para baixar agora", 5000);
            assertTrue(avisos.contains("Arena tem atualização disponível: v1.1 — use /renvovan atualizar Arena")
                    && avisos.contains("[ana] RenvoVan Arena foi atualizado para a v1.1.")
                    && avisos.contains("[ana] Clique para atualizar agora")
                    && avisos.contains("RenvoVan tem atualização disponível: v2.1.0 — use /renvovan atualizar loader"), avisos);

            String semArena = PainelDeTeste.licenca("");
            painel.respostas.put("/api/validate", semArena);
            ServidorComRenvoVan.rodarTarefaDe(HEARTBEAT);
            assertTrue(s.servidor.saida().contains("Arena foi retirado da licença. Ele será descarregado em 5 minutos"));
            // More than 290 seconds left shows the delay was just set to about five minutes (300
            // s).
            assertTrue(s.loader().segundosAteDescarregar("Arena") > 290);
            String status = s.servidor.executar("renvovan status");
            // During the grace period the licensed count drops to 0 while Arena stays loaded.
            assertTrue(status.contains("Licenciados: 0 · carregados: 1 · fora: 0"), status);
            painel.respostas.put("/api/validate", PainelDeTeste.licenca("", "Arena", "1.1"));
            ServidorComRenvoVan.rodarTarefaDe(HEARTBEAT);
            assertNull(s.loader().segundosAteDescarregar("Arena"));
            assertTrue(s.servidor.saida().contains("Arena voltou para a licença: descarregamento cancelado."));

            painel.respostas.put("/api/validate", semArena);
            ServidorComRenvoVan.rodarTarefaDe(HEARTBEAT);
            // Running the queue now changes nothing, because the deadline is still minutes away,
            // so Arena is still there.
            ServidorComRenvoVan.rodarTarefaDe(FILA_DE_DESCARREGAMENTO);
            assertNotNull(s.produtos().get("Arena"));
            // passados os 5 minutos
            Field fila = RenvoVanBootstrap.class.getDeclaredField("descarregamentoAgendado");
            fila.setAccessible(true);
            ((Map<String, Long>) fila.get(s.loader())).put("arena", System.currentTimeMillis());
            ServidorComRenvoVan.rodarTarefaDe(FILA_DE_DESCARREGAMENTO);
            assertNull(s.produtos().get("Arena"));
            assertTrue(s.servidor.saida().contains("Arena saiu da licença: descarregando agora."));
        }
    }
}
