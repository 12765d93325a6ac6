/*
 * Checks that a product's commands answer by name, by alias and with the "plugin:" prefix, from
 * both the console and a player. It also checks that declared permissions and permission-message
 * apply. Finally, a Maven coordinate under libraries must resolve to a jar in the loader's
 * libraries folder that the product's class loader can see.
 */
package com.renvovan.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ComandosDeProdutoTest {

    @Test
    void comandosComAliasEPrefixoEPermissoesAtendemConsoleEJogadorComABibliotecaDoProduto() throws Exception {
        try (ServidorComRenvoVan s = new ServidorComRenvoVan()) {
            // Repository layout is group path, artifact, version, then artifact-version.jar, so
            // org.exemplo:ajuda:1.0 maps to this file.
            Path biblioteca = s.pasta.toPath().resolve("plugins/RenvoVan/libraries/org/exemplo/ajuda/1.0/ajuda-1.0.jar");
            Files.createDirectories(biblioteca.getParent());
            // Builds a jar with no resources that holds lib.Ajuda from this source. The product
            // reaches it only through Class.forName.
            Files.write(biblioteca, JarDeProduto.montar(Map.of(),
                    "package lib; public class Ajuda { public static String texto() { return \"da biblioteca\"; } }"));
            String yaml = """
                    libraries: [org.exemplo:ajuda:1.0]
                    commands:
                      loja:
                        aliases: [shop]
                        permission: loja.usar
                      caixa:
                        permission: loja.caixa
                        permission-message: Sem acesso ao caixa.
                    permissions:
                      loja.usar:
                        default: true
                      loja.caixa:
                        default: op
                    """;
            String corpo = """
                    implements CommandExecutor {
                        public void onEnable() { }
                        public boolean onCommand(CommandSender quem, Command comando, String rotulo, String[] args) {
                            try {
                                Object ajuda = Class.forName("lib.Ajuda").getMethod("texto").invoke(null);
                                quem.sendMessage("Loja/" + comando.getName() + " " + rotulo + " " + String.join(",", args) + " " + ajuda);
                            } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
                            return true;
                        }
                    }
                    """;
            assertEquals(1, s.carregar(Produtos.jar("Loja", yaml, corpo)));

            assertTrue(s.servidor.executar("loja a b").contains("Loja/loja loja a,b da biblioteca"));
            // With no args the join is empty, which leaves two spaces before the library text.
            assertTrue(s.servidor.executar("shop").contains("Loja/loja shop  da biblioteca"));
            // The label keeps the prefix, while getName() stays the declared command name.
            assertTrue(s.servidor.executar("loja:shop x").contains("Loja/loja loja:shop x da biblioteca"));
            s.servidor.executar("join bia");
            // loja.usar (nome com ponto, "default: true" sem aspas) vale para quem nao e op
            assertTrue(s.servidor.executar("as bia loja:loja").contains("[bia] Loja/loja loja:loja  da biblioteca"));
            // bia is not op, so loja.caixa with "default: op" denies her, and the declared
            // permission-message is sent instead of running the executor.
            assertTrue(s.servidor.executar("as bia caixa").contains("[bia] Sem acesso ao caixa."));
            // Granting the permission directly to bia lets the same command through.
            s.servidor.jogador("bia").permitir("loja.caixa", true);
            assertTrue(s.servidor.executar("as bia caixa 1").contains("[bia] Loja/caixa caixa 1 da biblioteca"));
        }
    }
}
