/*
 * Checks where a product's files end up: its data folder is plugins/<name> under the server
 * folder. The test seeds a config.yml there before loading, then loads a jar that calls
 * saveDefaultConfig and saveResource. After one tick, onEnable logs the values it read and the
 * folder path, and the files on disk are compared.
 */
package com.renvovan.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ArquivosDoProdutoTest {

    @Test
    void configRecursosEPastaDoProdutoFicamEmPluginsComONomeDele() throws Exception {
        // The seeded config.yml has mensagem but not limite. So limite=5 in the log can only come
        // from the jar's bundled defaults, while mensagem=oi shows the file on disk wins.
        try (ServidorComRenvoVan s = new ServidorComRenvoVan(Map.of("plugins/Diario/config.yml", "mensagem: oi\n"))) {
            String corpo = """
                    {
                        public void onEnable() {
                            saveDefaultConfig();
                            saveResource("textos/boas-vindas.txt", false);
                            getLogger().info("mensagem=" + getConfig().getString("mensagem") + " limite="
                                    + getConfig().getString("limite") + " pasta=" + getDataFolder().getAbsolutePath());
                        }
                    }
                    """;
            assertEquals(1, s.carregar(Produtos.jar("Diario", "", corpo,
                    Map.of("config.yml", "mensagem: ola\nlimite: 5\n", "textos/boas-vindas.txt", "Bem-vindo!"))));

            File pasta = new File(s.pasta, "plugins/Diario");
            String saida = s.servidor.passarTicks(1);
            assertTrue(saida.contains("mensagem=oi limite=5 pasta=" + pasta.getAbsolutePath()), saida);
            // saveDefaultConfig left the existing file alone: its text is still exactly what was
            // seeded.
            assertEquals("mensagem: oi\n", Files.readString(new File(pasta, "config.yml").toPath()));
            assertEquals("Bem-vindo!", Files.readString(new File(pasta, "textos/boas-vindas.txt").toPath()));
        }
    }
}
