package com.renvovan.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvovan.loader.product.ProductJar;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CorrigirConfigTest {

    @Test
    void corrigirCompletaAChaveQueFaltaERecarregaOProdutoETodosPegaOsOutros() throws Exception {
        try (ServidorComRenvoVan s = new ServidorComRenvoVan(Map.of(
                "plugins/Um/config.yml", "a: 1\n", "plugins/Dois/config.yml", "a: 1\n"));
                PainelDeTeste painel = PainelDeTeste.comLicenca(PainelDeTeste.licenca("", "Um", "1.1", "Dois", "1.0"))) {
            painel.licenciar(s.loader());
            // This default config is bundled in both jars. The files on disk hold only a: 1, so
            // b.c is pending.
            Map<String, String> padrao = Map.of("config.yml", "a: 1\nb:\n  c: 2\n");
            String corpo = "{ public void onEnable() { getLogger().info(\"onEnable \" + getName() + \" c=\""
                    + " + getConfig().getString(\"b.c\")); } }";
            ProductJar um = Produtos.jar("Um", "", corpo, padrao);
            ProductJar dois = Produtos.jar("Dois", "", corpo, padrao);
            assertEquals(2, s.carregar(um, dois));
            assertEquals(List.of("b.c"), s.produtos().getPendenciasDeConfig("Um"));
            // The licence offers Um 1.1 while the jar is 1.0, so an update is pending.
            assertTrue(s.loader().temAtualizacao("Um"));
            // o recarregar depois da correcao le o jar guardado em memoria, como os baixados no start
            Field campo = RenvoVanBootstrap.class.getDeclaredField("jarsEmMemoria");
            campo.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, ProductJar> emMemoria = (Map<String, ProductJar>) campo.get(s.loader());
            emMemoria.put("um", um);
            emMemoria.put("dois", dois);

            String corrigir = s.servidor.executar("renvovan corrigir Um");
            assertTrue(corrigir.contains("Configuração de Um completada:\n") && corrigir.contains("• b.c")
                    && corrigir.contains("onEnable Um c=2") && corrigir.contains("Um recarregado."), corrigir);
            // Exactly two matching lines are expected: the original a: 1 is kept and c: 2 is added
            // under b.
            assertEquals(2, Files.readAllLines(new File(s.pasta, "plugins/Um/config.yml").toPath()).stream()
                    .filter(l -> l.contains("c: 2") || l.contains("a: 1")).count());
            assertTrue(s.produtos().getPendenciasDeConfig("Um").isEmpty());
            assertTrue(new File(s.pasta, "plugins/Um/config.yml.bak").isFile());
            // o jar em memoria e o 1.0: recarregado, ele segue com a 1.1 da licenca por instalar
            assertTrue(corrigir.contains("Carregado: Um v1.0") && s.loader().temAtualizacao("Um"), corrigir);

            String todos = s.servidor.executar("renvovan corrigir todos");
            // Um is already fixed, so only Dois is counted.
            assertTrue(todos.contains("Corrigindo a configuração de 1 plugin(s)...") && todos.contains("Dois: 1 ajuste(s)")
                    && todos.contains("Dois recarregado."), todos);
            assertTrue(s.produtos().getPendenciasDeConfig().isEmpty());
            assertEquals(2, s.produtos().count());
        }
    }
}
