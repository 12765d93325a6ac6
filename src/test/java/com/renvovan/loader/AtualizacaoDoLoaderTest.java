/*
 * Covers two loader-update paths against the test panel. In the first, the update command must
 * refuse a download whose SHA-256 differs from the published one and keep the old jar. In the
 * second, the heartbeat with a corrected license downloads the new jar and writes it over
 * plugins/RenvoVan.jar for the next restart. A separate test runs the private start preparation by
 * reflection. It shows that a product demanding a newer loader is held back while its download is
 * still requested once.
 */
package com.renvovan.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvovan.loader.license.PluginDownloader;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class AtualizacaoDoLoaderTest {

    @Test
    void baixaOJarPublicadoRecusaShaQueNaoConfereEGravaParaOProximoRestart() throws Exception {
        String novo = "jar do RenvoVan 2.1.0";
        // The expected hash is computed from the same text the panel serves for /dl/loader.jar. So
        // only a license carrying this value can match.
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(novo.getBytes(StandardCharsets.UTF_8)));
        // A JSON fragment spliced into the license, with %s as the published hash. It is first
        // filled with a value that cannot match, later with the real one.
        String publicado = "\"versaoDoLoader\":\"2.1.0\",\"loaderDownloadUrl\":\"/dl/loader.jar\",\"loader\":{\"sha256\":\"%s\"},";
        try (ServidorComRenvoVan s = new ServidorComRenvoVan();
                PainelDeTeste painel = PainelDeTeste.comLicenca(PainelDeTeste.licenca(publicado.formatted("00ff")))) {
            painel.respostas.put("/dl/loader.jar", novo);
            painel.licenciar(s.loader());
            Path jar = s.pasta.toPath().resolve("plugins/RenvoVan.jar");
            byte[] antigo = Files.readAllBytes(jar);

            String recusa = s.servidor.executar("renvovan atualizar loader");
            // The refusal may be printed asynchronously, so the test waits for it only if the
            // command output didn't already contain it.
            recusa += recusa.contains("Não deu para trocar") ? "" : s.servidor.esperar("Não deu para trocar", 5000);
            assertTrue(recusa.contains("o jar baixado não confere com o SHA-256 publicado; nada foi trocado."), recusa);
            // The unchanged size shows the jar on disk was not replaced after the refusal.
            assertEquals(antigo.length, Files.size(jar));

            // atualizar-sozinho (padrao ligado): a batida do heartbeat baixa a versao nova
            painel.respostas.put("/api/validate", PainelDeTeste.licenca(publicado.formatted(sha)));
            s.servidor.executar("join ana admin");
            // 20L * 60 * 2 = 2400 ticks, two minutes at 20 ticks per second. The task registered
            // with that period is run at once, and the asserts below show it is the one that
            // downloads the loader.
            ServidorComRenvoVan.rodarTarefaDe(20L * 60 * 2);
            String baixado = s.servidor.esperar("[ana] RenvoVan o loader v2.1.0 foi baixado", 5000);
            // The size reads 0 KB because the served jar is only a short string.
            assertTrue(baixado.contains("RenvoVan v2.1.0 gravado como RenvoVan.jar (0 KB). Ele entra no proximo restart"), baixado);
            assertEquals(novo, Files.readString(jar));
            assertTrue(s.loader().loaderJaBaixado());
        }
    }

    @Test
    void produtoQuePedeUmLoaderMaisNovoFicaParadoNoStart() throws Exception {
        String licenca = PainelDeTeste.licenca("", "Arena", "1.0", "Nova", "2.0")
                .replace("\"version\":\"2.0\"", "\"version\":\"2.0\",\"loaderMinimo\":\"2.1.0\"");
        try (ServidorComRenvoVan s = new ServidorComRenvoVan(); PainelDeTeste painel = PainelDeTeste.comLicenca(licenca)) {
            painel.licenciar(s.loader());
            PainelDeTeste.definir(s.loader(), "downloader", new PluginDownloader(painel.cliente, Logger.getLogger("teste")));
            // o preparo do onLoad, que so fala com os sites do codigo, agora com este painel
            Method start = RenvoVanBootstrap.class.getDeclaredMethod("prepararNoStart");
            start.setAccessible(true);
            // Reflection is needed because prepararNoStart is private. It runs after the license
            // and downloader are set, so it works against this panel.
            start.invoke(s.loader());

            String saida = s.servidor.passarTicks(1);
            // The held-back product is announced for the next restart, yet one plugin still loads.
            assertTrue(saida.contains("Nova 2.0 pede o RenvoVan v2.1.0 e este servidor esta na v2.0.94;"
                    + " ele entra no proximo restart.") && saida.contains("Carregando 1 plugins"), saida);
            assertTrue(painel.ultimo("/api/download").contains("\"pluginId\":1,"), painel.recebidos.toString());
            // Exactly one download request reached the panel, for pluginId 1.
            assertEquals(1, painel.recebidos.stream().filter(r -> r.startsWith("/api/download ")).count());
        }
    }
}
