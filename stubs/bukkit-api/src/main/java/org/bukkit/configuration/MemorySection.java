// Substituto da API Bukkit: org.bukkit.configuration.MemorySection (valores num mapa, caminhos com
// ponto ou o separador das opcoes, leitura caindo nos padroes da raiz).
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final String fullPath;

    /** Para a raiz: so uma {@link Configuration} pode usar. */
    protected MemorySection() {
        if (!(this instanceof Configuration)) {
            throw new IllegalStateException("Secao raiz so numa Configuration");
        }
        this.root = (Configuration) this;
        this.fullPath = "";
    }

    protected MemorySection(ConfigurationSection parent, String path) {
        this.root = parent.getRoot();
        this.fullPath = createPath(parent, path);
    }

    /** Caminho completo de {@code key} dentro de {@code section}. */
    private static String createPath(ConfigurationSection section, String key) {
        String base = section.getCurrentPath();
        if (base == null || base.isEmpty()) {
            return key == null ? "" : key;
        }
        return key == null || key.isEmpty() ? base : base + section.getRoot().options().pathSeparator() + key;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> chaves = new LinkedHashSet<>();
        if (copiaPadroes()) {
            Object padrao = getDefault("");
            if (padrao instanceof ConfigurationSection secao) {
                chaves.addAll(secao.getKeys(deep));
            }
        }
        juntarChaves(this, "", separador(), deep, chaves);
        return chaves;
    }

    private static void juntarChaves(MemorySection secao, String prefixo, char separador, boolean fundo,
                                     Set<String> chaves) {
        for (Map.Entry<String, Object> e : secao.map.entrySet()) {
            chaves.add(prefixo + e.getKey());
            if (fundo && e.getValue() instanceof MemorySection filha) {
                juntarChaves(filha, prefixo + e.getKey() + separador, separador, true, chaves);
            }
        }
    }

    private char separador() {
        return root == null ? '.' : root.options().pathSeparator();
    }

    private boolean copiaPadroes() {
        return root != null && root.getDefaults() != null && root.options().copyDefaults();
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        if (copiaPadroes()) {
            return contains(path);
        }
        return get(path, null) != null;
    }

    @Override
    public String getCurrentPath() { return fullPath; }

    @Override
    public Configuration getRoot() { return root; }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        int ponto = path.indexOf(separador());
        if (ponto < 0) {
            Object valor = map.get(path);
            return valor == null ? def : valor;
        }
        Object filha = map.get(path.substring(0, ponto));
        if (!(filha instanceof ConfigurationSection secao)) {
            return def;
        }
        return secao.get(path.substring(ponto + 1), def);
    }

    @Override
    public void set(String path, Object value) {
        int ponto = path.indexOf(separador());
        if (ponto >= 0) {
            String chave = path.substring(0, ponto);
            Object filha = map.get(chave);
            ConfigurationSection secao = filha instanceof ConfigurationSection s ? s : null;
            if (secao == null) {
                if (value == null) {
                    return;
                }
                secao = createSection(chave);
            }
            secao.set(path.substring(ponto + 1), value);
            return;
        }
        if (value == null) {
            map.remove(path);
        } else {
            map.put(path, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int ponto = path.indexOf(separador());
        if (ponto >= 0) {
            String chave = path.substring(0, ponto);
            Object filha = map.get(chave);
            ConfigurationSection secao = filha instanceof ConfigurationSection s ? s : createSection(chave);
            return secao.createSection(path.substring(ponto + 1));
        }
        MemorySection nova = new MemorySection(this, path);
        map.put(path, nova);
        return nova;
    }

    /** Cria a secao com o conteudo do mapa (mapas aninhados viram secoes). */
    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection secao = createSection(path);
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String chave = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> mapa) {
                secao.createSection(chave, mapa);
            } else {
                secao.set(chave, e.getValue());
            }
        }
        return secao;
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object val = get(path, def);
        // Other non-null values, such as lists or sections, give def here, while Bukkit returns
        // their toString().
        return val != null && (val instanceof String || val instanceof Number || val instanceof Boolean
                || val instanceof Character) ? val.toString() : def;
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, getDefault(path) instanceof Boolean b && b);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public boolean isBoolean(String path) {
        return get(path) instanceof Boolean;
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public List<String> getStringList(String path) {
        List<?> lista = get(path) instanceof List<?> l ? l : null;
        List<String> textos = new ArrayList<>();
        if (lista != null) {
            for (Object o : lista) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    textos.add(String.valueOf(o));
                }
            }
        }
        return textos;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        // A section found only in the defaults comes back as the defaults' own object, so writes
        // to it change the defaults, while Bukkit creates a matching section in this
        // configuration.
        Object val = get(path, null);
        if (val != null) {
            return val instanceof ConfigurationSection secao ? secao : null;
        }
        // So existe nos padroes: devolve a secao dos padroes.
        return getDefault(path) instanceof ConfigurationSection secao ? secao : null;
    }

    @Override
    public void addDefault(String path, Object value) {
        root.addDefault(createPath(this, path), value);
    }

    protected Object getDefault(String path) {
        Configuration padroes = root == null ? null : root.getDefaults();
        return padroes == null ? null : padroes.get(createPath(this, path));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "', root='"
                + (root == null ? null : root.getClass().getSimpleName()) + "']";
    }
}
