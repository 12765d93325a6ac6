/*
 * Checks the account plugins view. The panel's answer for /api/account/plugins opens as an
 * inventory for a player and prints as text in the console. When the loader's client is pointed at
 * a separate panel that refuses every licence, that refusal reaches the player as a chat message.
 */
package com.renvovan.loader;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvovan.loader.license.LicenseClient;
import com.renvovan.painel.Painel;
import com.sun.net.httpserver.HttpServer;

import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class LicencaNoJogoTest {

    @Test
    void contaAbreNaTelaDoJogadorSaiEmTextoNoConsoleEARecusaDoPainelChegaAoJogador() throws Exception {
        // Port 0 lets the system pick a free port; the finally block stops this server even when
        // an assertion fails.
        HttpServer recusa = Painel.iniciar(0);
        try (ServidorComRenvoVan s = new ServidorComRenvoVan(); PainelDeTeste painel = new PainelDeTeste("Arena")) {
            painel.licenciar(s.loader());
            painel.respostas.put("/api/account/plugins", "{\"valid\":true,\"licenca\":\"L-7\",\"tipo\":\"Mini\",\"plugins\":"
                    + "[{\"nome\":\"Bolsa\",\"naLicenca\":false,\"doTipo\":true},{\"nome\":\"Arena\",\"naLicenca\":true}]}");
            s.servidor.executar("join ana admin");

            // executarAte is given "Plugins da conta", the title of the last slot expected, as the
            // text to wait for.
            String tela = s.executarAte("as ana renvovan licenca", "Plugins da conta");
            assertTrue(tela.contains("abriu o inventário \"Plugins da licença (1/1)\"")
                    && tela.contains("0: LIME_DYE \"Arena\" [Na licença · fora do ar |  | Clique para tirar da licença]")
                    && tela.contains("1: GRAY_DYE \"Bolsa\" [Fora da licença | Plugin de Mini |  | Clique para pôr na licença]")
                    && tela.contains("49: BOOK \"Plugins da conta\" [Licença: L-7 | Tipo: Mini | 1 na licença · 1 fora"), tela);
            String console = s.executarAte("renvovan licenca", "/renvovan ativar");
            assertTrue(console.contains("RenvoVan Plugins da conta (licença L-7)") && console.contains("  Na licença (1): Arena")
                    && console.contains("  Fora (1): Bolsa"), console);

            // definir replaces the private licenseClient field, so the next command asks the
            // refusing server instead of the test panel.
            PainelDeTeste.definir(s.loader(), "licenseClient", new LicenseClient("http://127.0.0.1:" + recusa.getAddress().getPort(),
                    null, null, 25565, "2.0.94", Logger.getLogger("LicencaNoJogoTest")));
            assertTrue(s.executarAte("as ana renvovan licenca", "Licença inválida")
                    .contains("[ana] RenvoVan Licença inválida: este é o painel substituto, que recusa toda licença."));
        } finally {
            recusa.stop(0);
        }
    }
}
