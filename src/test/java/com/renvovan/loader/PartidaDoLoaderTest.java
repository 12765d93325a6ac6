/*
 * Boots the server with the loader and no reachable panel. It checks the startup messages, the
 * created config file, and the status and list commands for a licence never validated. It also
 * checks permission handling in both the command and tab completion, and that stopping the server
 * disables the loader and clears its static instance.
 */
package com.renvovan.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvovan.servidor.Jogador;

import java.io.File;
import java.util.List;

import org.bukkit.command.TabCompleter;
import org.junit.jupiter.api.Test;

class PartidaDoLoaderTest {

    @Test
    void semPainelSobeAtendeORenvovanEDesligaLimpo() throws Exception {
        try (ServidorComRenvoVan s = new ServidorComRenvoVan()) {
            String partida = s.servidor.saida();
            assertTrue(partida.contains("Servidor detectado: 1.21.4"), partida);
            // With no panel reachable, preparing products fails with this message, yet the loader
            // still enables.
            assertTrue(partida.contains("Falha ao preparar os plugins: Nenhum site da licença respondeu"), partida);
            assertTrue(partida.contains("Ligando RenvoVan"), partida);
            assertTrue(new File(s.pasta, "plugins/RenvoVan/config.yml").isFile());

            assertTrue(s.servidor.executar("renvovan status").contains("Situação: ainda não validada"));
            assertTrue(s.servidor.executar("renvovan lista").contains("Nenhum plugin marcado nesta licença"));
            s.servidor.executar("join ana");
            assertTrue(s.servidor.executar("as ana renvovan xyz").contains("[ana] RenvoVan Você só pode ver a lista"));
            TabCompleter comando = (TabCompleter) s.loader().getCommand("renvovan").getExecutor();
            Jogador ana = s.servidor.jogador("ana");
            // A player without admin gets only lista and avaliar as completions. Once
            // renvovan.usar is revoked, completion is empty and the command answers Sem permissão.
            assertEquals(List.of("lista", "avaliar"), comando.onTabComplete(ana, null, "renvovan", new String[] {""}));
            ana.permitir("renvovan.usar", false);
            assertTrue(s.servidor.executar("as ana renvovan").contains("[ana] RenvoVan Sem permissão."));
            assertEquals(List.of(), comando.onTabComplete(ana, null, "renvovan", new String[] {""}));

            s.servidor.parar();
            assertTrue(s.servidor.saida().contains("Desligando RenvoVan"));
            // After shutdown the static instance returned by get() is cleared.
            assertNull(RenvoVanBootstrap.get());
        }
    }
}
