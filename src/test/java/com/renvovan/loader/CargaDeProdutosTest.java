/*
 * Loads six product jars in one batch and checks that depend, softdepend and loadbefore set the
 * order, with every onLoad running before any onEnable. It also checks that a product sees a
 * dependency's classes already in onLoad. Only the product with a missing dependency and the one
 * whose onLoad throws are left out, and the failed one leaves no command or permission behind.
 */
package com.renvovan.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

class CargaDeProdutosTest {

    /**
     * Logs the phase and the plugin name, so the load order can be read back from the server
     * output.
     */
    private static final String REGISTRA = "{ public void onLoad() { getLogger().info(\"onLoad \" + getName()); }"
            + " public void onEnable() { getLogger().info(\"onEnable \" + getName()); } }";

    @Test
    void loteDoStartSobeNaOrdemDasDependenciasESoOQueFalhaFicaDeFora() throws Exception {
        try (ServidorComRenvoVan s = new ServidorComRenvoVan()) {
            // Alfa depende de Beta e ja no onLoad ve a classe dela, vinda do jar de Beta
            String alfa = "{ public void onLoad() { try { getLogger().info(\"onLoad Alfa ve \""
                    + " + Class.forName(\"p.beta.Main\").getClassLoader()); } catch (Exception e) { } }"
                    + " public void onEnable() { getLogger().info(\"onEnable Alfa\"); } }";
            String morto = "{ public void onLoad() { throw new IllegalStateException(\"caiu no onLoad\"); }"
                    + " public void onEnable() { } }";
            // Six jars go in and four are expected to load, because Omega lacks Ausente and Morto
            // throws in onLoad.
            assertEquals(4, s.carregar(
                    Produtos.jar("Gama", "softdepend: [Alfa]\n", REGISTRA),
                    Produtos.jar("Alfa", "depend: [Beta]\n", alfa),
                    Produtos.jar("Omega", "depend: [Ausente]\n", REGISTRA),
                    Produtos.jar("Morto", "commands:\n  morto: {}\npermissions:\n  morto.usar: {}\n", morto),
                    Produtos.jar("Beta", "", REGISTRA),
                    Produtos.jar("Delta", "loadbefore: [Beta]\n", REGISTRA)));

            // The output of a single tick must already hold all eight onLoad and onEnable lines.
            String saida = s.servidor.passarTicks(1);
            List<Integer> posicoes = new ArrayList<>();
            for (String fase : List.of("onLoad", "onEnable")) {
                // Expected order: Delta loads before Beta, Alfa needs Beta, and Gama softly
                // follows Alfa.
                for (String nome : List.of("Delta", "Beta", "Alfa", "Gama")) {
                    posicoes.add(saida.indexOf(fase + " " + nome));
                }
            }
            List<Integer> ordenadas = new ArrayList<>(posicoes);
            ordenadas.sort(null);
            // A missing line gives -1, which would sort to the front. Requiring the first position
            // to be non-negative and the list to equal its sorted copy therefore proves all eight
            // lines exist in this order.
            assertTrue(posicoes.get(0) >= 0 && posicoes.equals(ordenadas), saida);
            // The class is looked up by name from Alfa's code, so getting Beta's
            // ProductClassLoader shows Alfa reaches classes from Beta's jar.
            assertTrue(saida.contains("onLoad Alfa ve ProductClassLoader(Beta)"), saida);
            assertTrue(saida.contains("Não foi possível carregar Omega: depende de Ausente, que não está presente."), saida);
            assertEquals("Depende de Ausente, que não está presente.", s.produtos().getFalha("Omega"));
            // The failure text is the exception's simple name, a colon and its message.
            assertTrue(s.produtos().getFalha("Morto").startsWith("IllegalStateException: caiu no onLoad"));
            // o que falhou no onLoad nao deixa comando nem permissao para tras
            assertTrue(s.servidor.executar("morto").contains("Comando desconhecido"));
            assertNull(s.naPrincipal(() -> Bukkit.getPluginManager().getPermission("morto.usar")));
            assertNull(s.produtos().get("Omega"));
            assertEquals(4, s.produtos().count());
        }
    }
}
