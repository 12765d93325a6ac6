/*
 * Drives the review flow with simulated inventory clicks and chat. A player opens the rating
 * screen, gives one rating to every pending plugin at once, then rates one plugin alone with a
 * comment typed in chat. The asserts read the menu text and the requests the panel recorded. Panel
 * responses are set by path before the player joins.
 */
package com.renvovan.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AvaliacoesTest {

    @Test
    void estrelasConfirmacaoEComentarioPeloChatVaoAoPainel() throws Exception {
        try (ServidorComRenvoVan s = new ServidorComRenvoVan(); PainelDeTeste painel = new PainelDeTeste()) {
            painel.licenciar(s.loader());
            // Two pending plugins, so the screen shows one row per plugin below the "rate all"
            // item in slot 0.
            painel.respostas.put("/api/reviews/pending", "{\"valid\":true,\"plugins\":[{\"id\":3,\"nome\":\"Arena\",\"versao\":\"1.0\"},"
                    + "{\"id\":4,\"nome\":\"Copa\",\"versao\":\"2.0\"}]}");
            // premio 1.5 per review gives the R$ 3.00 reported after two sends: 2 × 1.5 = 3.00.
            painel.respostas.put("/api/reviews/send", "{\"valid\":true,\"mensagem\":\"Valeu!\",\"premio\":1.5}");
            s.servidor.executar("join ana admin");

            String tela = s.executarAte("as ana renvovan avaliar", "Avaliar plugins");
            assertTrue(tela.contains("abriu o inventário \"Avaliar plugins (1/1)\"") && tela.contains("0: NETHER_STAR \"Avaliar todos\"")
                    && tela.contains("9: PAPER \"Arena\" [Versão: v1.0") && tela.contains("17: YELLOW_STAINED_GLASS_PANE \"★★★★★\"")
                    && tela.contains("18: PAPER \"Copa\""), tela);
            // Slot 5 picks two stars for the "all" item, which is shown as applying to both
            // plugins.
            assertTrue(s.servidor.executar("click ana 5").contains("4: NETHER_STAR \"Todos os plugins\" [Nota escolhida: ★★☆☆☆ | Vale para 2 plugins]"));
            String todos = s.executarAte("click ana 15", "Avaliar plugins");
            assertTrue(todos.contains("[ana] RenvoVan 2 de 2 avaliações enviadas. Você ganhou R$ 3.00 de saldo! Obrigado!"), todos);

            assertTrue(s.servidor.executar("click ana 17").contains("4: PAPER \"Arena\" [Nota escolhida: ★★★★★]"));
            assertTrue(s.servidor.executar("click ana 11").contains("[ana] RenvoVan Escreva sua avaliação no chat"));
            String chat = s.executarAte("chat ana muito bom", "Valeu!");
            // The chat line is taken as the comment and is not broadcast as a normal message.
            assertFalse(chat.contains("<ana> muito bom"), chat);
            assertTrue(painel.recebidos.stream().anyMatch(r -> r.startsWith("/api/reviews/send")
                    && r.contains("\"pluginId\":3,\"nota\":5,\"comentario\":\"muito bom\"")), painel.recebidos::toString);
            // Two sends with rating 2 and an empty comment come from the bulk step, one per
            // pending plugin.
            assertEquals(2, painel.recebidos.stream().filter(r -> r.contains("\"nota\":2,\"comentario\":\"\"")).count());
        }
    }
}
