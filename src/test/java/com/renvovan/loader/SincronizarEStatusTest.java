package com.renvovan.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SincronizarEStatusTest {

    @Test
    void sincronizarReleALicencaEStatusMostraEnderecoVersaoEContagens() throws Exception {
        try (ServidorComRenvoVan s = new ServidorComRenvoVan();
                PainelDeTeste painel = PainelDeTeste.comLicenca(PainelDeTeste.licenca("", "Arena", "1.0"))) {
            painel.licenciar(s.loader());
            assertEquals(1, s.carregar(Produtos.jar("Arena", "", "{ public void onEnable() {} }")));
            painel.respostas.put("/api/validate", PainelDeTeste.licenca("", "Arena", "1.0", "Outro", "2.0"));

            String sincronizar = s.servidor.executar("renvovan sincronizar");
            sincronizar += sincronizar.contains("Use /renvovan carregar") ? "" : s.servidor.esperar("Use /renvovan carregar", 5000);
            assertTrue(sincronizar.contains("Relendo a licença...")
                    && sincronizar.contains("Licença atualizada: 2 na licença · 1 carregados")
                    && sincronizar.contains("Prontos para carregar: Outro"), sincronizar);

            String status = s.servidor.executar("renvovan status");
            assertTrue(status.contains("Servidor: 127.0.0.1:25565") && status.contains("Loader: v2.0.94")
                    && status.contains("Situação: ativa") && status.contains("Nome: Teste")
                    && status.contains("Licenciados: 2 · carregados: 1 · fora: 1"), status);
        }
    }
}
