/*
 * Starts the remote console against the test panel and checks one heartbeat to /api/console. That
 * heartbeat must carry the console lines, the output of a command the panel queued and the results
 * of queued file operations: write, read, list, a path leaving the plugins folder, and
 * diagnostics. Paths are relative to the plugins folder, so RenvoVan/nota.yml lands in the
 * loader's data folder.
 */
package com.renvovan.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvovan.loader.console.ConsoleRemoto;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ConsoleRemotoTest {

    @Test
    void consoleAtivoLevaAsLinhasRodaOsComandosEAsOperacoesDeArquivo() throws Exception {
        try (ServidorComRenvoVan s = new ServidorComRenvoVan();
                PainelDeTeste painel = PainelDeTeste.comLicenca(PainelDeTeste.licenca("", "Arena", "1.0"))) {
            RenvoVanBootstrap loader = s.loader();
            painel.licenciar(loader);
            // The reply sets a one-second interval, so the 20 s wait below covers many rounds.
            painel.respostas.put("/api/console", "{\"valid\":true,\"ativo\":true,\"intervaloSegundos\":1,"
                    + "\"comandos\":[\"renvovan status\"],\"operacoesDeArquivo\":["
                    + "{\"id\":\"1\",\"action\":\"write\",\"path\":\"RenvoVan/nota.yml\",\"content\":\"a: 1\"},"
                    + "{\"id\":\"2\",\"action\":\"read\",\"path\":\"RenvoVan/nota.yml\"},"
                    + "{\"id\":\"3\",\"action\":\"list\",\"path\":\"RenvoVan\"},"
                    + "{\"id\":\"4\",\"action\":\"read\",\"path\":\"../eula.txt\"},"
                    + "{\"id\":\"5\",\"action\":\"diagnostics\"}]}");
            ConsoleRemoto console = new ConsoleRemoto(loader, loader.casca(), painel.cliente);
            console.iniciar();
            String batida = null;
            try {
                for (int i = 0; i < 200 && batida == null; i++) {
                    Thread.sleep(100);
                    for (String r : painel.recebidos) {
                        // The status text and operation 5 must be in the same request, because
                        // earlier heartbeats may go out before the command and the operations have
                        // run.
                        if (r.startsWith("/api/console ") && r.contains("Situação: ativa") && r.contains("\"id\":\"5\"")) {
                            batida = r;
                        }
                    }
                }
            } finally {
                // Stopping in finally keeps the console's polling from outliving the test even
                // when the wait fails.
                console.parar();
            }
            assertNotNull(batida, String.join("\n", painel.recebidos));
            assertTrue(batida.contains("Console conectado ao servidor."), batida);
            assertTrue(batida.contains("{\"id\":\"1\",\"ok\":true,\"path\":\"RenvoVan/nota.yml\"}"), batida);
            assertTrue(batida.contains("{\"id\":\"2\",\"ok\":true,\"path\":\"RenvoVan/nota.yml\",\"content\":\"a: 1\"}"), batida);
            // The listing of RenvoVan shows config.yml as a plain file.
            assertTrue(batida.contains("{\"name\":\"config.yml\",\"dir\":false"), batida);
            assertTrue(batida.contains("{\"id\":\"4\",\"ok\":false,\"error\":\"Caminho fora da pasta de plugins.\"}"), batida);
            // Arena is licensed but was never loaded, hence loaded false.
            assertTrue(batida.contains("\"problemas\":0,\"plugins\":[{\"name\":\"Arena\",\"loaded\":false,\"update\":false"), batida);
            assertEquals("a: 1", Files.readString(loader.getDataFolder().toPath().resolve("nota.yml")));
        }
    }
}
