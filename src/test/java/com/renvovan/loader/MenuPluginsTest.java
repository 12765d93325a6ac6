/*
 * Drives the admin menu through console commands and simulated clicks. It covers the plugin list,
 * a plugin's page with its load, unload, config-completion and update buttons, the file browser,
 * and the book editor for config.yml. It also covers batch actions on a list paged across two
 * pages and the error report of a product that failed. Every assertion reads the printed inventory
 * slots, so slot numbers and item materials are what the checks rely on.
 */
package com.renvovan.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MenuPluginsTest {

    /**
     * Shared product body: onEnable logs its config's premio value, so each product built with it
     * reads the config.yml in its own data folder.
     */
    private static final String CORPO = "{ public void onEnable() { getLogger().info(getName() + \" premio=\""
            + " + getConfig().getString(\"premio\")); } }";

    @Test
    void adminDescarregaPeloMenuEditaAConfigNoLivroEAvaliarResponde() throws Exception {
        // The server starts with plugins/Arena/config.yml holding only premio, while the jar's
        // default also has extra; that missing key is what the menu shows as a pending config.
        try (ServidorComRenvoVan s = new ServidorComRenvoVan(Map.of("plugins/Arena/config.yml", "premio: 10\n"))) {
            assertEquals(1, s.carregar(Produtos.jar("Arena", "", CORPO, Map.of("config.yml", "premio: 5\nextra: 1\n"))));
            s.servidor.executar("join ana admin");
            String lista = s.servidor.executar("as ana renvovan menu");
            assertTrue(lista.contains("abriu o inventário \"RenvoVan (1/1)\"")
                    && lista.contains("0: YELLOW_STAINED_GLASS_PANE \"Arena\" [Estado: Carregado, com pendências"), lista);
            // Clicking slot 0 opens that plugin's page, where Descarregar sits at 13 and the
            // config-fix cauldron at 24.
            String ficha = s.servidor.executar("click ana 0");
            assertTrue(ficha.contains("13: REDSTONE_BLOCK \"Descarregar\"") && ficha.contains("24: CAULDRON"), ficha);

            String descarregar = s.servidor.executar("click ana 13");
            assertTrue(descarregar.contains("[ana] RenvoVan Arena descarregado.")
                    && descarregar.contains("4: RED_STAINED_GLASS_PANE \"Arena\" [Estado: Descarregado")
                    && descarregar.contains("13: EMERALD_BLOCK \"Carregar\"") && !descarregar.contains("24: CAULDRON"), descarregar);
            // Unloading also clears the pending config entries, matching the cauldron's absence
            // from the reopened page.
            assertTrue(s.produtos().getPendenciasDeConfig().isEmpty());
            // No panel licenses Arena here, so loading it again is refused and the page reopens
            // with Carregar still shown.
            String carregar = s.executarAte("click ana 13", "EMERALD_BLOCK");
            assertTrue(carregar.contains("[ana] Arena não está na licença deste servidor.")
                    && carregar.contains("abriu o inventário \"Arena\""), carregar);

            // Slot 20 opens the plugin's folder, and the file listing appears even while the
            // plugin is unloaded.
            assertTrue(s.servidor.executar("click ana 20").contains("0: WRITABLE_BOOK \"config.yml\" [Tamanho: 0 KB | Linhas: 1"));
            String livro = s.servidor.executar("click ana 0");
            assertTrue(livro.contains("[ana] na mão: WRITABLE_BOOK \"Arena · config.yml\"")
                    && livro.contains("[ana] (barra de ação) Clique com o botão direito para editar"), livro);
            // Invalid YAML is rejected and the book is handed back; the file on disk keeps its old
            // text, as the next read checks.
            String invalido = s.servidor.executar("book ana premio: [");
            assertTrue(invalido.contains("Não salvei config.yml: o texto não é um YAML válido")
                    && invalido.contains("[ana] na mão: WRITABLE_BOOK \"Arena · config.yml\""), invalido);
            File config = new File(s.pasta, "plugins/Arena/config.yml");
            assertEquals("premio: 10\n", Files.readString(config.toPath()));

            // The escaped \n becomes a real newline in the saved file. Saving keeps the previous
            // text in config.yml.bak and is followed by a load attempt, which fails again on the
            // licence.
            String salvo = s.executarAte("book ana premio: 42\\n", "não está na licença");
            assertTrue(salvo.contains("config.yml salvo. (cópia anterior em config.yml.bak)")
                    && salvo.contains("[ana] Arena não está na licença deste servidor."), salvo);
            assertEquals("premio: 42\n", Files.readString(config.toPath()));
            assertEquals("premio: 10\n", Files.readString(new File(s.pasta, "plugins/Arena/config.yml.bak").toPath()));

            assertTrue(s.executarAte("as ana renvovan avaliar", "avaliação")
                    .contains("[ana] RenvoVan Você não tem plugins aguardando avaliação."));
        }
    }

    @Test
    void pluginDaListaComONomeDaLicencaEmOutraCaixaAbreAFichaEOsArquivosDaPastaDele() throws Exception {
        // The licence spells the plugin "arena" while the jar is named Arena. The list shows the
        // licence spelling, but clicking it still opens Arena's page and Arena's folder.
        try (ServidorComRenvoVan s = new ServidorComRenvoVan(Map.of("plugins/Arena/config.yml", "premio: 10\n"));
                PainelDeTeste painel = new PainelDeTeste("arena")) {
            painel.licenciar(s.loader());
            assertEquals(1, s.carregar(Produtos.jar("Arena", "", CORPO)));
            s.servidor.executar("join ana admin");
            assertTrue(s.servidor.executar("as ana renvovan menu").contains("0: LIME_STAINED_GLASS_PANE \"arena\""));
            String ficha = s.servidor.executar("click ana 0");
            assertTrue(ficha.contains("abriu o inventário \"Arena\""), ficha);
            String arquivos = s.servidor.executar("click ana 20");
            assertTrue(arquivos.contains("0: WRITABLE_BOOK \"config.yml\""), arquivos);
        }
    }

    @Test
    void listaPaginaPintaPorEstadoERodaOLoteReabrindoAPagina() throws Exception {
        // 45 filler names, P00 to P44, plus Arena and Copa are licensed, and Dado is loaded as
        // well, giving 48 entries. Page 1 fills slots 0 to 44 with Arena, Copa, Dado and P00 to
        // P41, so page 2 holds P42 to P44, with P44 in slot 2.
        String[] licenciados = new String[47];
        for (int i = 0; i < 45; i++) {
            licenciados[i] = String.format("P%02d", i);
        }
        licenciados[45] = "Arena";
        licenciados[46] = "Copa";
        try (ServidorComRenvoVan s = new ServidorComRenvoVan(Map.of("plugins/Arena/config.yml", "premio: 10\n"));
                PainelDeTeste painel = new PainelDeTeste(licenciados)) {
            painel.licenciar(s.loader());
            List<com.renvovan.loader.product.ProductJar> jars = List.of(Produtos.jar("Arena", "", CORPO,
                    Map.of("config.yml", "premio: 5\nextra: 1\n")), Produtos.jar("Copa", "", CORPO), Produtos.jar("Dado", "softdepend: [Vault]\n", CORPO));
            // Copa is given an installed version of 0.9 against the licence's 1.0, which marks it
            // for update. Both calls run on the main thread through naPrincipal and return the
            // count activated.
            assertEquals(3, (int) s.naPrincipal(() -> {
                s.produtos().prepararTodos(jars, Map.of("Copa.jar", "0.9"));
                return s.produtos().ativarPreparados();
            }));
            s.servidor.executar("join ana admin");

            String primeira = s.servidor.executar("as ana renvovan menu");
            assertTrue(primeira.contains("abriu o inventário \"RenvoVan (1/2)\"")
                    && primeira.contains("0: YELLOW_STAINED_GLASS_PANE \"Arena\" [Estado: Carregado, com pendências")
                    && primeira.contains("1: LIGHT_BLUE_STAINED_GLASS_PANE \"Copa\" [Estado: Atualização disponível | Versão: v0.9 | Na licença: v1.0")
                    && primeira.contains("2: LIME_STAINED_GLASS_PANE \"Dado\" [Estado: Carregado")
                    && primeira.contains("3: RED_STAINED_GLASS_PANE \"P00\" [Estado: Descarregado | Na licença: v1.0")
                    && primeira.contains("45: LIGHT_BLUE_DYE \"Atualizar todos\" [Atualiza de uma vez 1 plugin(s): |  • Copa")
                    && primeira.contains("46: YELLOW_DYE \"Corrigir todos\"") && primeira.contains("47: LIME_DYE \"Carregar todos\" [Liga de uma vez 45")
                    && primeira.contains("49: NETHER_STAR \"RenvoVan\" [Licenciados: 48 | Carregados: 3 | Com atualização: 1 | Config incompleta: 1")
                    && primeira.contains("50: ARROW \"Próxima página\"") && !primeira.contains("48: ARROW")
                    && primeira.contains("53: GOLD_INGOT \"Falta no servidor: economia\" [O Vault não está no servidor."), primeira);
            // Slot 50 is the next-page arrow; on the last page only the previous-page arrow at 48
            // is left.
            String segunda = s.servidor.executar("click ana 50");
            assertTrue(segunda.contains("abriu o inventário \"RenvoVan (2/2)\"") && segunda.contains("2: RED_STAINED_GLASS_PANE \"P44\"")
                    && segunda.contains("48: ARROW \"Página anterior\"") && !segunda.contains("50: ARROW"), segunda);

            String lote = s.executarAte("click ana 46", "abriu o inventário \"RenvoVan (2/2)\"");
            assertTrue(lote.contains("[ana] fechou o inventário \"RenvoVan (2/2)\"") && lote.contains("[ana]   • Arena: 1 ajuste(s)")
                    && lote.contains("46: GRAY_DYE \"Corrigir todos\" [Nenhum plugin com"), lote);
        }
    }

    @Test
    void fichaDoPluginMostraOErroCorrigeAConfigTentaAtualizarEVolta() throws Exception {
        try (ServidorComRenvoVan s = new ServidorComRenvoVan(Map.of("plugins/Arena/config.yml", "premio: 10\n"));
                PainelDeTeste painel = new PainelDeTeste("Arena", "Quebrado")) {
            painel.licenciar(s.loader());
            String falha = "{ public void onEnable() { throw new IllegalStateException(\"sem mapa\"); } }";
            assertEquals(1, s.carregar(Produtos.jar("Arena", "", CORPO, Map.of("config.yml", "premio: 5\nextra: 1\n")),
                    Produtos.jar("Quebrado", "", falha)));
            s.servidor.executar("join ana admin");

            // A plugin name after renvovan opens that plugin's page directly; slot 15 holds its
            // last error.
            String quebrado = s.servidor.executar("as ana renvovan Quebrado");
            assertTrue(quebrado.contains("15: BOOK \"Relatório de erro\" [IllegalStateException: sem mapa"), quebrado);
            String erro = s.servidor.executar("click ana 15");
            assertTrue(erro.contains("[ana] RenvoVan Último erro de Quebrado:\n[ana]   IllegalStateException: sem mapa"), erro);

            String ficha = s.servidor.executar("as ana renvovan menu Arena");
            assertTrue(ficha.contains("22: YELLOW_DYE \"Configuração incompleta\"") && ficha.contains("24: CAULDRON"), ficha);
            assertTrue(s.servidor.executar("click ana 22").contains("[ana] RenvoVan Faltando na configuração de Arena:\n[ana]   • extra"));
            // The cauldron at 24 copies the missing extra key from the jar defaults, then reopens
            // the page with the config marked complete.
            String corrigir = s.executarAte("click ana 24", "abriu o inventário \"Arena\"");
            assertTrue(corrigir.contains("[ana] RenvoVan Configuração de Arena completada:\n[ana]   • extra")
                    && corrigir.contains("22: LIME_DYE \"Configuração completa\""), corrigir);
            // Slot 11 starts an update. The test panel answers {} to every path except validation,
            // so the download fails and the page reopens.
            String atualizar = s.executarAte("click ana 11", "abriu o inventário \"Arena\"");
            assertTrue(atualizar.contains("[ana] RenvoVan Atualizando Arena...") && atualizar.contains("[ana] Não foi possível baixar Arena."),
                    atualizar);
            // Slot 31 returns to the list.
            assertTrue(s.servidor.executar("click ana 31").contains("abriu o inventário \"RenvoVan (1/1)\""));
        }
    }
}
