// Substituto da API Bukkit: org.bukkit.configuration.file.YamlConfiguration (YAML via SnakeYAML).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {

    private final Yaml yaml;

    public YamlConfiguration() {
        DumperOptions saida = new DumperOptions();
        saida.setIndent(2);
        saida.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        saida.setAllowUnicode(true);
        saida.setWidth(4096);
        yaml = new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(saida), saida);
    }

    @Override
    public String saveToString() {
        StringBuilder texto = new StringBuilder();
        String header = options().header();
        if (header != null && !header.isEmpty()) {
            for (String linha : header.split("\n", -1)) {
                texto.append(linha.isEmpty() ? "#" : "# " + linha).append('\n');
            }
            texto.append('\n');
        }
        Map<String, Object> valores = comoMapa(this);
        if (!valores.isEmpty()) {
            StringWriter escrito = new StringWriter();
            yaml.dump(valores, escrito);
            texto.append(escrito);
        }
        return texto.toString();
    }

    /** Secoes viram mapas aninhados; com copyDefaults, os padroes entram tambem (pelo getKeys). */
    private static Map<String, Object> comoMapa(ConfigurationSection secao) {
        Map<String, Object> mapa = new LinkedHashMap<>();
        for (String chave : secao.getKeys(false)) {
            Object valor = secao.get(chave);
            mapa.put(chave, valor instanceof ConfigurationSection filha ? comoMapa(filha) : valor);
        }
        return mapa;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object lido;
        try {
            lido = yaml.load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        } catch (ClassCastException e) {
            throw new InvalidConfigurationException("O topo do YAML nao e um mapa");
        }
        // Leading comments are not read into options().header() here, unlike Bukkit, so a file
        // that is loaded and then saved loses its header unless the header is set again.
        map.clear();
        if (lido == null) {
            return;
        }
        if (!(lido instanceof Map<?, ?> raiz)) {
            throw new InvalidConfigurationException("O topo do YAML nao e um mapa");
        }
        for (Map.Entry<?, ?> e : raiz.entrySet()) {
            String chave = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> filha) {
                createSection(chave, filha);
            } else {
                set(chave, e.getValue());
            }
        }
    }

    @Override
    public YamlConfigurationOptions options() {
        if (options == null) {
            options = new YamlConfigurationOptions(this);
        }
        return (YamlConfigurationOptions) options;
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException | java.nio.file.NoSuchFileException semArquivo) {
            // arquivo ausente: config vazia, sem aviso
        } catch (IOException | InvalidConfigurationException ex) {
            avisar("Nao deu para ler " + file, ex);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            StringBuilder texto = new StringBuilder();
            char[] buf = new char[8192];
            int n;
            while ((n = reader.read(buf)) > 0) {
                texto.append(buf, 0, n);
            }
            config.loadFromString(texto.toString());
        } catch (IOException | InvalidConfigurationException ex) {
            avisar("Nao deu para ler a configuracao", ex);
        }
        return config;
    }

    private static void avisar(String mensagem, Throwable erro) {
        // With no server set, read errors are dropped silently here, while Bukkit always logs
        // through the server's logger.
        if (Bukkit.getServer() != null) {
            Bukkit.getLogger().log(Level.SEVERE, mensagem, erro);
        }
    }
}
