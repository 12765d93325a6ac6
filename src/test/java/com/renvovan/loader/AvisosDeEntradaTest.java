/*
 * Checks the notices shown when players join. A staff player gets a clickable summary of pending
 * work, and a regular player gets only the invitation to review. The setup creates each condition.
 * Arena's seeded config lacks a key its jar's default has. Copa is given an installed version.
 * Quebrado throws in onEnable. The license offers a newer loader. The panel reports one pending
 * review.
 */
package com.renvovan.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AvisosDeEntradaTest {

    @Test
    void staffVeOQueEsperaPorEleComCliqueEQuemTemPendenteVeOConviteParaAvaliar() throws Exception {
        // The seeded Arena config lacks key b, which the jar's default config.yml has.
        try (ServidorComRenvoVan s = new ServidorComRenvoVan(Map.of("plugins/Arena/config.yml", "a: 1\n"));
                PainelDeTeste painel = new PainelDeTeste("Arena", "Copa", "Quebrado")) {
            painel.licenciar(s.loader());
            painel.respostas.put("/api/reviews/pending", "{\"valid\":true,\"plugins\":[{\"id\":3,\"nome\":\"Arena\"}]}");
            s.loader().getLicense().comVersaoDoLoader("9.0.0");
            String corpo = "{ public void onEnable() { } }";
            String falha = "{ public void onEnable() { throw new IllegalStateException(\"sem mapa\"); } }";
            var jars = List.of(Produtos.jar("Arena", "", corpo, Map.of("config.yml", "a: 1\nb: 2\n")), Produtos.jar("Copa", "", corpo),
                    Produtos.jar("Quebrado", "", falha));
            // Preparing and activating run on the main thread. Only 2 of 3 activate, because
            // Quebrado throws in onEnable.
            assertEquals(2, (int) s.naPrincipal(() -> {
                s.produtos().prepararTodos(jars, Map.of("Copa.jar", "0.9"));
                return s.produtos().ativarPreparados();
            }));

            s.servidor.executar("join bia");
            s.servidor.executar("join ana admin");
            // Waits for the review notice, then runs 45 more ticks so later notices are captured
            // as well.
            String avisos = s.servidor.esperar("/renvovan avaliar", 10_000) + s.servidor.passarTicks(45);
            assertTrue(avisos.contains("[ana] RenvoVan — tem coisa esperando você:\n"
                    + "[ana]   • 1 plugin(s) com atualização disponível (menu) [clique: /renvovan menu]\n"
                    + "[ana]   • 1 plugin(s) com correções pendentes na configuração (menu) [clique: /renvovan menu]\n"
                    + "[ana]   • 1 plugin(s) com relatório de erro (menu) [clique: /renvovan menu]\n"
                    + "[ana]   • O RenvoVan tem a versão v9.0.0 disponível\n"
                    + "[ana] /renvovan atualizar loader [clique: /renvovan atualizar loader]\n"
                    + "[ana]   Abrir o menu /renvovan menu [clique: /renvovan menu]"), avisos);
            assertTrue(avisos.contains("[bia] RenvoVan 1 plugin seu está esperando avaliação. Use /renvovan avaliar e avalie seus plugins."
                    + " [clique: /renvovan avaliar]"), avisos);
            // The regular player must not receive the staff summary.
            assertFalse(avisos.contains("[bia] RenvoVan — tem coisa"), avisos);
        }
    }
}
