/*
 * Checks listing, status and unloading of a product. Unloading runs onDisable, closes inventories
 * the product holds, and removes its commands (plain and prefixed), permissions, listeners and
 * scheduled tasks. A product that disabled itself must not get onDisable a second time. Loading or
 * reloading again must reuse the jar downloaded earlier and keep its version even after the
 * licence moves on.
 */
package com.renvovan.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Map;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

class DescarregarProdutoTest {

    @Test
    void listaEStatusMostramOProdutoEDescarregarTiraTudoDele() throws Exception {
        try (ServidorComRenvoVan s = new ServidorComRenvoVan(); PainelDeTeste painel = new PainelDeTeste("Arena")) {
            painel.licenciar(s.loader());
            String yaml = "commands:\n  arena: {}\npermissions:\n  arena.jogar:\n    default: true\n";
            String corpo = """
                    implements CommandExecutor, Listener, InventoryHolder {
                        public void onEnable() {
                            Bukkit.getPluginManager().registerEvents(this, getLoader());
                            Bukkit.getScheduler().runTaskTimer(getLoader(), () -> getLogger().info("tique Arena"), 5, 5);
                        }
                        public void onDisable() { getLogger().info("onDisable Arena"); }
                        @EventHandler public void entrou(org.bukkit.event.player.PlayerJoinEvent e) {
                            e.getPlayer().sendMessage("Arena te saúda");
                        }
                        public boolean onCommand(CommandSender quem, Command c, String r, String[] a) {
                            ((Player) quem).openInventory(Bukkit.createInventory(this, 9, "Arena"));
                            return true;
                        }
                        public Inventory getInventory() { return null; }
                    }
                    """;
            assertEquals(1, s.carregar(Produtos.jar("Arena", yaml, corpo)));

            String lista = s.servidor.executar("renvovan lista");
            // The counter reads loaded/licensed: 1/1 here and 0/1 after unloading.
            assertTrue(lista.contains("RenvoVan (1/1):\n") && lista.contains("]: Arena\n"), lista);
            String status = s.servidor.executar("renvovan status");
            assertTrue(status.contains("Situação: ativa") && status.contains("Licenciados: 1 · carregados: 1 · fora: 0"), status);
            assertTrue(s.servidor.executar("join ana").contains("[ana] Arena te saúda"));
            assertTrue(s.servidor.executar("as ana arena").contains("[ana] abriu o inventário \"Arena\""));
            assertTrue(s.servidor.passarTicks(6).contains("tique Arena"));

            String descarregar = s.servidor.executar("renvovan descarregar arena");
            // The reply echoes the name as typed in lower case, and ana's open Arena inventory is
            // closed during the unload.
            assertTrue(descarregar.contains("onDisable Arena") && descarregar.contains("[ana] fechou o inventário \"Arena\"")
                    && descarregar.contains("arena descarregado."), descarregar);
            assertNull(s.produtos().get("Arena"));
            assertTrue(s.servidor.executar("arena").contains("Comando desconhecido"));
            // The namespaced form is gone too, not just the plain label.
            assertTrue(s.servidor.executar("as ana arena:arena").contains("[ana] Comando desconhecido"));
            assertNull(s.naPrincipal(() -> Bukkit.getPluginManager().getPermission("arena.jogar")));
            // A new player joining shows the join listener was removed.
            assertFalse(s.servidor.executar("join bia").contains("Arena te saúda"));
            // Ten ticks would hold two timer runs if the task had survived.
            assertFalse(s.servidor.passarTicks(10).contains("tique Arena"));
            assertTrue(s.servidor.executar("renvovan lista").contains("RenvoVan (0/1):"));
        }
    }

    @Test
    void produtoQueSeDesligouNaoRodaOOnDisableDeNovoAoSerDescarregado() throws Exception {
        try (ServidorComRenvoVan s = new ServidorComRenvoVan(); PainelDeTeste painel = new PainelDeTeste("Solo")) {
            painel.licenciar(s.loader());
            assertEquals(1, s.carregar(Produtos.jar("Solo", "",
                    "{ public void onEnable() {} public void onDisable() { getLogger().info(\"onDisable Solo\"); } }")));
            // The product disables itself on the main thread before the unload is requested.
            s.naPrincipal(() -> { s.produtos().get("Solo").getInstance().disableSelf(); return null; });
            assertTrue(s.servidor.executar("renvovan descarregar Solo").contains("Solo descarregado."));
            // split with limit -1 keeps trailing empty pieces, so the number of pieces minus one
            // counts occurrences. One onDisable line gives two pieces, and 2 - 1 = 1.
            assertEquals(1, s.servidor.saida().split("onDisable Solo", -1).length - 1, s.servidor.saida());
        }
    }

    @Test
    void carregarDeNovoOJarGuardadoEmMemoriaFicaComAVersaoComQueFoiBaixado() throws Exception {
        // A jar whose plugin.yml states version 1.0, served over HTTP so the loader downloads it.
        byte[] jar = JarDeProduto.montar(Map.of("plugin.yml", "name: Arena\nversion: '1.0'\nmain: p.arena.Main\n"),
                Produtos.principal("Arena", "{ public void onEnable() {} }"));
        // Port 0 takes a free ephemeral port, which is read back when building the download URL.
        HttpServer loja = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        loja.createContext("/", troca -> {
            // try-with-resources closes the exchange, which ends the response.
            try (troca) {
                // Sends the exact byte count as the content length.
                troca.sendResponseHeaders(200, jar.length);
                troca.getResponseBody().write(jar);
            }
        });
        loja.start();
        // Inserts downloadUrl right after the version field of the Arena entry.
        String licenca = PainelDeTeste.licenca("", "Arena", "1.0").replace("\"version\":\"1.0\"",
                "\"version\":\"1.0\",\"downloadUrl\":\"http://127.0.0.1:" + loja.getAddress().getPort() + "/arena.jar\"");
        try (ServidorComRenvoVan s = new ServidorComRenvoVan(); PainelDeTeste painel = PainelDeTeste.comLicenca(licenca)) {
            painel.licenciar(s.loader());
            // Waits until the load reports it is done before checking the output.
            assertTrue(s.executarAte("renvovan carregar Arena", "Arena carregado.").contains("Carregado: Arena v1.0"));
            // a licenca passa para a 1.1; o jar guardado em memoria segue sendo o baixado na 1.0
            painel.respostas.put("/api/validate", PainelDeTeste.licenca("", "Arena", "1.1"));
            // After revalidation the licence says 1.1 while the loaded jar is 1.0, so an update is
            // flagged.
            s.loader().revalidar();
            s.servidor.executar("renvovan descarregar Arena");
            String deNovo = s.executarAte("renvovan carregar Arena", "Arena carregado.");
            assertTrue(deNovo.contains("Carregado: Arena v1.0") && s.loader().temAtualizacao("Arena"), deNovo);
            // o recarregar de quem esta fora (o editor de arquivos chama assim) le o mesmo jar
            s.servidor.executar("renvovan descarregar Arena");
            // The output length before the call marks where the reload's own lines start.
            int antes = s.servidor.saida().length();
            // A reload with null arguments while Arena is unloaded must still use the jar held in
            // memory.
            s.naPrincipal(() -> { s.loader().recarregar("Arena", null, null); return null; });
            String recarregado = s.servidor.saida().substring(antes);
            assertTrue(recarregado.contains("Carregado: Arena v1.0") && s.loader().temAtualizacao("Arena"), recarregado);
        } finally {
            loja.stop(0);
        }
    }
}
