// Substituto da API Bukkit: org.bukkit.command.PluginCommandYamlParser (os comandos do plugin.yml).
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;

public class PluginCommandYamlParser {

    public static List<Command> parse(Plugin plugin) {
        List<Command> comandos = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : plugin.getDescription().getCommands().entrySet()) {
            Map<String, Object> props = e.getValue();
            // Command names and aliases containing ':' are kept here, while Bukkit logs an error
            // and skips them.
            PluginCommand comando = new PluginCommand(e.getKey(), plugin);
            if (props.get("description") != null) {
                comando.setDescription(String.valueOf(props.get("description")));
            }
            if (props.get("usage") != null) {
                comando.setUsage(String.valueOf(props.get("usage")));
            }
            if (props.get("permission") != null) {
                comando.setPermission(String.valueOf(props.get("permission")));
            }
            if (props.get("permission-message") != null) {
                comando.setPermissionMessage(String.valueOf(props.get("permission-message")));
            }
            Object aliases = props.get("aliases");
            List<String> lista = new ArrayList<>();
            if (aliases instanceof List<?> l) {
                l.forEach(a -> lista.add(String.valueOf(a)));
            } else if (aliases != null) {
                lista.add(String.valueOf(aliases));
            }
            comando.setAliases(lista);
            comandos.add(comando);
        }
        return comandos;
    }
}
