// Substituto da API Bukkit: org.bukkit.plugin.PluginDescriptionFile (o plugin.yml, lido com SnakeYAML).
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {

    private final String name;
    private final String main;
    private final String version;
    private final List<String> depend;
    private final List<String> softDepend;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Map<?, ?> yml;
        try {
            Object lido = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
            if (!(lido instanceof Map<?, ?> mapa)) {
                throw new InvalidDescriptionException("O plugin.yml nao e um mapa");
            }
            yml = mapa;
        } catch (RuntimeException e) {
            throw new InvalidDescriptionException(e, "plugin.yml invalido");
        }
        // Bukkit rejects a name with characters outside letters, digits, space, underscore, dot
        // and dash, turns its spaces into underscores and rejects a main in org.bukkit; this stub
        // takes both as written.
        name = texto(yml, "name");
        main = texto(yml, "main");
        version = String.valueOf(yml.get("version"));
        if (name == null || main == null || yml.get("version") == null) {
            throw new InvalidDescriptionException("O plugin.yml precisa de name, main e version");
        }
        depend = lista(yml.get("depend"));
        softDepend = lista(yml.get("softdepend"));
        if (yml.get("commands") instanceof Map<?, ?> cmds) {
            for (Map.Entry<?, ?> e : cmds.entrySet()) {
                Map<String, Object> props = new LinkedHashMap<>();
                if (e.getValue() instanceof Map<?, ?> m) {
                    m.forEach((k, v) -> props.put(String.valueOf(k), v));
                }
                commands.put(String.valueOf(e.getKey()), props);
            }
        }
        if (yml.get("permissions") instanceof Map<?, ?> perms) {
            for (Map.Entry<?, ?> e : perms.entrySet()) {
                Permission p = new Permission(String.valueOf(e.getKey()));
                if (e.getValue() instanceof Map<?, ?> m) {
                    if (m.get("description") != null) {
                        p.setDescription(String.valueOf(m.get("description")));
                    }
                    PermissionDefault padrao = m.get("default") == null ? null
                            : PermissionDefault.getByName(String.valueOf(m.get("default")));
                    // An unknown default is silently skipped here, leaving OP; Bukkit throws on
                    // it.
                    if (padrao != null) {
                        p.setDefault(padrao);
                    }
                    if (m.get("children") instanceof Map<?, ?> filhas) {
                        filhas.forEach((k, v) -> p.getChildren().put(String.valueOf(k), !Boolean.FALSE.equals(v)));
                    }
                }
                permissions.add(p);
            }
        }
    }

    private static String texto(Map<?, ?> yml, String chave) {
        Object valor = yml.get(chave);
        return valor == null ? null : String.valueOf(valor);
    }

    private static List<String> lista(Object valor) {
        List<String> saida = new ArrayList<>();
        if (valor instanceof List<?> l) {
            l.forEach(o -> saida.add(String.valueOf(o)));
        } else if (valor != null) {
            saida.add(String.valueOf(valor));
        }
        return Collections.unmodifiableList(saida);
    }

    public String getName() { return name; }

    public String getMain() { return main; }

    public String getVersion() { return version; }

    public String getFullName() { return name + " v" + version; }

    public List<String> getDepend() { return depend; }

    public List<String> getSoftDepend() { return softDepend; }

    public Map<String, Map<String, Object>> getCommands() { return commands; }

    public List<Permission> getPermissions() { return permissions; }
}
