package com.renvovan.loader.product;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Confere o config.yml que o produto tem na pasta dele contra o config.yml
 * que vem no jar: aponta os itens que faltam e, se pedido, completa com o
 * valor padrao do jar (o original fica salvo como .bak).
 *
 * <p>Sem config.yml no jar ou na pasta, ou com YAML quebrado na pasta, nao ha
 * o que conferir: devolve lista vazia.</p>
 */
final class ConferenciaDeConfig {

    private static final String ARQUIVO = "config.yml";

    private ConferenciaDeConfig() {
    }

    /** Itens do config.yml do jar que faltam no da pasta. Nao escreve nada. */
    static List<String> conferir(ProductJar jar, File pastaDoProduto) {
        YamlConfiguration padrao = padraoDoJar(jar);
        YamlConfiguration atual = padrao == null ? null : doDisco(new File(pastaDoProduto, ARQUIVO));
        return atual == null ? List.of() : faltando(padrao, atual);
    }

    /** Completa o config.yml da pasta com os itens que faltam e devolve o que foi adicionado. */
    static List<String> corrigir(ProductJar jar, File pastaDoProduto) {
        File arquivo = new File(pastaDoProduto, ARQUIVO);
        YamlConfiguration padrao = padraoDoJar(jar);
        YamlConfiguration atual = padrao == null ? null : doDisco(arquivo);
        if (atual == null) return List.of();
        List<String> faltam = faltando(padrao, atual);
        if (faltam.isEmpty()) return faltam;
        for (String chave : faltam) {
            atual.set(chave, padrao.get(chave));
        }
        try {
            Files.copy(arquivo.toPath(), new File(pastaDoProduto, ARQUIVO + ".bak").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            atual.save(arquivo);
        } catch (IOException e) {
            return List.of();
        }
        return faltam;
    }

    /** Folhas do padrao (nao secoes) que o atual nao tem. */
    private static List<String> faltando(YamlConfiguration padrao, YamlConfiguration atual) {
        List<String> faltam = new ArrayList<>();
        for (String chave : padrao.getKeys(true)) {
            if (!(padrao.get(chave) instanceof ConfigurationSection) && !atual.contains(chave)) {
                faltam.add(chave);
            }
        }
        return faltam;
    }

    private static YamlConfiguration padraoDoJar(ProductJar jar) {
        try (InputStream entrada = jar.openEntry(ARQUIVO)) {
            return entrada == null ? null
                    : YamlConfiguration.loadConfiguration(new InputStreamReader(entrada, StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
    }

    private static YamlConfiguration doDisco(File arquivo) {
        if (!arquivo.isFile()) return null;
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(arquivo);
            return yaml;
        } catch (IOException | InvalidConfigurationException e) {
            return null;
        }
    }
}
