/*
 * Checks the in-game file editor. The file list shows small files as writable books and refuses
 * large or non-UTF-8 files. Clicking a file swaps the book into the player's main hand. The
 * original item returns when the player switches slot, reopens the menu, finishes the book or
 * quits.
 */
package com.renvovan.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvovan.servidor.Jogador;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class EditorDeArquivosTest {

    @Test
    void trocarDeSlotOuAbrirUmInventarioDevolveOItemDaMaoEArquivoGrandeNaoViraLivro() throws Exception {
        // grande.yml has a single line over 300 characters. velho.yml is written as ISO-8859-1,
        // whose single byte for ã is not valid UTF-8.
        try (ServidorComRenvoVan s = new ServidorComRenvoVan(Map.of("plugins/Arena/config.yml", "premio: 10\n",
                "plugins/Arena/mapas/grande.yml", "nome: " + "x".repeat(300) + "\n",
                "plugins/Arena/velho.yml", "nome: Jo\u00e3o\n".getBytes(StandardCharsets.ISO_8859_1)))) {
            assertEquals(1, s.carregar(Produtos.jar("Arena", "", "{ public void onEnable() { } }")));
            // Joins ana as admin before she opens the loader menu.
            s.servidor.executar("join ana admin");
            Jogador ana = s.servidor.jogador("ana");
            s.naPrincipal(() -> {
                // The gold ingot is what must come back once the book leaves her hand.
                ana.getInventory().setItemInMainHand(new ItemStack(Material.GOLD_INGOT));
                return null;
            });
            s.servidor.executar("as ana renvovan arena");
            // Slot 20 of the Arena menu opens its file list.
            String arquivos = s.servidor.executar("click ana 20");
            // Both refused files appear as PAPER with the size rounded to 0 KB, and velho.yml
            // shows 0 lines.
            assertTrue(arquivos.contains("0: WRITABLE_BOOK \"config.yml\"")
                    && arquivos.contains("1: PAPER \"mapas/grande.yml\" [Tamanho: 0 KB | Linhas: 1 |  | Grande demais para o livro.")
                    && arquivos.contains("2: PAPER \"velho.yml\" [Tamanho: 0 KB | Linhas: 0 |  | Grande demais"), arquivos);
            // Clicking a paper entry puts nothing in her hand.
            assertFalse(s.servidor.executar("click ana 1").contains("na mão"));
            assertTrue(s.servidor.executar("click ana 0").contains("[ana] na mão: WRITABLE_BOOK \"Arena · config.yml\""));

            s.naPrincipal(() -> {
                // Switching the hotbar slot from 0 to 1 must end the edit, and the ingot comes
                // back one tick later.
                Bukkit.getPluginManager().callEvent(new PlayerItemHeldEvent(ana, 0, 1));
                return null;
            });
            assertTrue(s.servidor.passarTicks(1).contains("[ana] na mão: GOLD_INGOT"));
            assertEquals(Material.GOLD_INGOT, ana.getInventory().getItemInMainHand().getType());

            s.servidor.executar("as ana renvovan menu Arena");
            s.servidor.executar("click ana 20");
            assertTrue(s.servidor.executar("click ana 0").contains("[ana] na mão: WRITABLE_BOOK"));
            String menu = s.servidor.executar("as ana renvovan menu");
            // Reopening the menu gives the ingot back before the menu inventory opens.
            assertTrue(menu.indexOf("[ana] na mão: GOLD_INGOT") < menu.indexOf("abriu o inventário \"RenvoVan"), menu);
            // With the book gone, the test server refuses to write into it.
            assertTrue(s.servidor.executar("book ana premio: 1").contains("ana nao esta com um livro na mao"));
        }
    }

    @Test
    void concluirOLivroOuSairNoMeioDevolveOItemParaAMao() throws Exception {
        try (ServidorComRenvoVan s = new ServidorComRenvoVan(Map.of("plugins/Arena/config.yml", "premio: 10\n"))) {
            assertEquals(1, s.carregar(Produtos.jar("Arena", "", "{ public void onEnable() { } }")));
            s.servidor.executar("join ana admin");
            Jogador ana = s.servidor.jogador("ana");
            s.naPrincipal(() -> {
                // Ten ingots go in her hand plus one in slot 3, so the returned count tells the
                // original stack apart from any other.
                ana.getInventory().setItemInMainHand(new ItemStack(Material.GOLD_INGOT, 10));
                ana.getInventory().setItem(3, new ItemStack(Material.GOLD_INGOT));
                return null;
            });
            s.servidor.executar("as ana renvovan menu Arena");
            s.servidor.executar("click ana 20");
            s.servidor.executar("click ana 0");
            // Writes premio: 2 into the book and waits for the reload message before checking her
            // hand.
            s.executarAte("book ana premio: 2\\n", "Recarregando Arena");
            // Ten rather than one shows the original stack came back, not the ingot from slot 3.
            assertEquals(10, (int) s.naPrincipal(() -> ana.getInventory().getItemInMainHand().getAmount()));

            s.servidor.executar("as ana renvovan menu Arena");
            s.servidor.executar("click ana 20");
            s.servidor.executar("click ana 0");
            // Quitting in the middle of an edit must also restore the item in her hand.
            s.servidor.executar("quit ana");
            assertEquals(Material.GOLD_INGOT, ana.getInventory().getItemInMainHand().getType());
        }
    }
}
