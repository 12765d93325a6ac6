package com.renvovan.loader;

import com.renvovan.loader.product.ProductJar;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/** Jars de produto montados no teste: plugin.yml, classe principal p.<nome>.Main e outros arquivos. */
final class Produtos {

    private Produtos() {
    }

    /** O jar do produto {@code nome}; {@code yaml} completa o plugin.yml, {@code corpo} a classe principal. */
    static ProductJar jar(String nome, String yaml, String corpo, Map<String, String> arquivos, String... outras)
            throws IOException {
        Map<String, String> tudo = new LinkedHashMap<>(arquivos);
        tudo.put("plugin.yml", "name: " + nome + "\nversion: '1.0'\nmain: p." + nome.toLowerCase() + ".Main\n" + yaml);
        String[] fontes = new String[outras.length + 1];
        fontes[0] = principal(nome, corpo);
        System.arraycopy(outras, 0, fontes, 1, outras.length);
        return ProductJar.read(nome + ".jar", JarDeProduto.montar(tudo, fontes));
    }

    static ProductJar jar(String nome, String yaml, String corpo) throws IOException {
        return jar(nome, yaml, corpo, Map.of());
    }

    /** A classe principal: {@code corpo} comeca com o que vem depois do nome da classe (implements, chave...). */
    static String principal(String nome, String corpo) {
        return "package p." + nome.toLowerCase() + ";\n"
                + "import org.bukkit.*; import org.bukkit.command.*; import org.bukkit.event.*;\n"
                + "import org.bukkit.entity.*; import org.bukkit.inventory.*; import java.util.*;\n"
                + "public class Main extends com.renvovan.platform.StarPlugin " + corpo;
    }
}
