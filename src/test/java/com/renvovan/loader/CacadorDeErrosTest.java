/*
 * Checks that errors a licensed product logs at SEVERE with an exception reach the panel as
 * /api/error-report requests. Each report carries the plugin, its version, the exception class,
 * the message and the stack. A repeated error is sent once, INFO records are ignored, and reports
 * stop at 30. The product logs from a scheduled task, so the test polls the panel until enough
 * reports arrive.
 */
package com.renvovan.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class CacadorDeErrosTest {

    @Test
    void erroLogadoPeloProdutoVaiUmaVezComProdutoVersaoEPilhaAte30() throws Exception {
        // Um INFO com excecao (nao vai) e 36 erros logados pelo produto: o segundo repete o primeiro, os outros 34 sao diferentes
        String corpo = """
                {
                    public void onEnable() {
                        Bukkit.getScheduler().runTask(getLoader(), () -> {
                            IllegalStateException info = new IllegalStateException("so info");
                            info.setStackTrace(new StackTraceElement[] {new StackTraceElement("p.arena.Main", "aviso", "Main.java", 3)});
                            getLogger().log(java.util.logging.Level.INFO, "nao e erro", info);
                            for (int i = 0; i < 36; i++) {
                                IllegalStateException e = new IllegalStateException("quebrou " + i);
                                e.setStackTrace(new StackTraceElement[] {
                                        new StackTraceElement("p.arena.Main", "passo" + (i == 1 ? 0 : i), "Main.java", 7)});
                                getLogger().log(java.util.logging.Level.SEVERE, "falhou", e);
                            }
                        });
                    }
                }
                """;
        // The licence lists Arena 1.0, which is the version every report must carry.
        try (ServidorComRenvoVan s = new ServidorComRenvoVan();
                PainelDeTeste painel = PainelDeTeste.comLicenca(PainelDeTeste.licenca("", "Arena", "1.0"))) {
            painel.licenciar(s.loader());
            assertEquals(1, s.carregar(Produtos.jar("Arena", "", corpo)));
            List<String> reportes = reportes(painel);
            // Polls every 100 ms for up to 20 s (200 rounds) until 30 reports exist. The 36 logged
            // errors minus the one repeat leave 35 distinct ones, so 30 is the cap and not the
            // total.
            for (int i = 0; i < 200 && reportes.size() < 30; i++) {
                Thread.sleep(100);
                reportes = reportes(painel);
            }
            // The extra half second gives any report past the 30th time to arrive, so the exact
            // count below proves the cap rather than a slow sender.
            Thread.sleep(500);
            assertEquals(30, reportes(painel).size());
            String todos = String.join("\n", reportes);
            // Stack lines are expected as "\n    em Class.method(File.java:line)", right after
            // "Class: message".
            assertTrue(todos.contains("\"plugin\":\"Arena\",\"versaoDoPlugin\":\"1.0\",\"classeDoErro\":\"java.lang.IllegalStateException\","
                    + "\"mensagem\":\"quebrou 0\",\"pilha\":\"java.lang.IllegalStateException: quebrou 0\\n    em p.arena.Main.passo0(Main.java:7)"),
                    todos);
            // The i=1 error reuses passo0's frame with the message "quebrou 1", so its absence
            // shows the repeat is dropped even though its message differs. The closing quote keeps
            // "quebrou 1" from matching "quebrou 10" to "quebrou 19".
            assertTrue(!todos.contains("quebrou 1\"") && todos.contains("quebrou 2\"") && !todos.contains("so info"));
        }
    }

    /**
     * Recorded requests start with their path and a space, so this prefix selects only error
     * reports.
     */
    private static List<String> reportes(PainelDeTeste painel) {
        return painel.recebidos.stream().filter(r -> r.startsWith("/api/error-report ")).toList();
    }
}
