/*
 * Checks that a product whose onEnable throws is left out while the other product still loads. The
 * failed product's command, its join listener and its one-tick timer, all registered before the
 * throw, must be gone. The status and list commands must report the split between loaded and
 * failed products. The test panel must also receive an error report for each product: Firme's
 * comes from an exception inside a scheduled task, and Quebra's from its failed enable.
 */
package com.renvovan.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FalhaDeProdutoTest {

    @Test
    void produtoQueFalhaAoLigarMostraAFalhaSemDerrubarOsOutrosEOCacadorAtribuiOErroAoDono() throws Exception {
        try (ServidorComRenvoVan s = new ServidorComRenvoVan(); PainelDeTeste painel = new PainelDeTeste("Firme", "Quebra")) {
            // licenciar swaps in this panel's client and revalidates, so both names are licensed
            // before carregar runs.
            painel.licenciar(s.loader());
            // ouvinte e tarefa registrados no onEnable que falha saem com ele
            String quebra = "{ public void onEnable() { Bukkit.getScheduler().runTaskTimer(getLoader(),"
                    + " () -> System.setProperty(\"quebra.tarefa\", \"rodou\"), 1, 1);"
                    + " Bukkit.getPluginManager().registerEvents(new Listener() { @EventHandler public void entrou("
                    + "org.bukkit.event.player.PlayerJoinEvent e) { e.getPlayer().sendMessage(\"Quebra ouviu\"); } }, getLoader());"
                    + " throw new IllegalStateException(\"quebrou\"); } }";
            String firme = "{ public void onEnable() { Bukkit.getScheduler().runTask(getLoader(), () -> {"
                    + " throw new UnsupportedOperationException(\"falha de Firme\"); }); } }";
            // carregar returns how many products ended up loaded; 1 means only Firme, because
            // Quebra throws after registering its task and listener.
            assertEquals(1, s.carregar(Produtos.jar("Quebra", "commands:\n  quebra: {}\n", quebra),
                    Produtos.jar("Firme", "", firme)));

            // The stored failure keeps the exception type, its message and the first frame in the
            // product's Main, joined by " | ".
            assertTrue(s.produtos().getFalha("Quebra").startsWith("IllegalStateException: quebrou | em p.quebra.Main.onEnable:"),
                    s.produtos().getFalha("Quebra"));
            assertTrue(s.servidor.executar("quebra").contains("Comando desconhecido"));
            assertFalse(s.servidor.executar("join ana").contains("Quebra ouviu"));
            // Three ticks give the one-tick timer several chances to run; the property staying
            // null shows it never ran once Quebra failed.
            s.servidor.passarTicks(3);
            assertNull(System.getProperty("quebra.tarefa"));
            String status = s.servidor.executar("renvovan status");
            assertTrue(status.contains("Licenciados: 2 · carregados: 1 · fora: 1") && status.contains("com erro: 1"), status);
            String lista = s.servidor.executar("renvovan lista");
            assertTrue(lista.contains("RenvoVan (1/2):\n") && lista.contains("Firme, Quebra"), lista);

            // Error reports reach the panel over HTTP, so the test polls every 50 ms for up to 10
            // seconds until two have arrived. It then matches each report by content, not by
            // order.
            long prazo = System.currentTimeMillis() + 10_000;
            while (painel.recebidos.stream().filter(r -> r.startsWith("/api/error-report")).count() < 2
                    && System.currentTimeMillis() < prazo) {
                Thread.sleep(50);
            }
            assertTrue(painel.recebidos.stream().anyMatch(r -> r.startsWith("/api/error-report")
                    && r.contains("\"plugin\":\"Firme\"") && r.contains("falha de Firme")), painel.recebidos.toString());
            assertTrue(painel.recebidos.stream().anyMatch(r -> r.startsWith("/api/error-report")
                    && r.contains("\"plugin\":\"Quebra\"") && r.contains("quebrou")), painel.recebidos.toString());
        }
    }
}
