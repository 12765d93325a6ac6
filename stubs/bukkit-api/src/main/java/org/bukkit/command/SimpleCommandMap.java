// Substituto da API Bukkit: org.bukkit.command.SimpleCommandMap, com o campo knownCommands
// (rotulo -> comando) que o loader le por reflexao.
package org.bukkit.command;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Server;

public class SimpleCommandMap implements CommandMap {

    protected final Map<String, Command> knownCommands = new HashMap<>();
    /**
     * Ignores the server and registers no default commands, unlike Bukkit, whose constructor keeps
     * the server and adds its built-in commands.
     */
    public SimpleCommandMap(Server server) {
    }

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        return register(command.getName(), fallbackPrefix, command);
    }

    /**
     * Grava o comando como "prefixo:rotulo" e, se o rotulo ainda estiver livre, tambem como
     * "rotulo"; o mesmo para cada alias. Devolve se o rotulo simples foi dele.
     */
    @Override
    public boolean register(String label, String fallbackPrefix, Command command) {
        label = label.toLowerCase(Locale.ROOT).trim();
        fallbackPrefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        boolean dele = gravar(label, fallbackPrefix, command);
        for (String alias : command.getAliases()) {
            gravar(alias.toLowerCase(Locale.ROOT).trim(), fallbackPrefix, command);
        }
        if (!dele) {
            command.setLabel(fallbackPrefix + ":" + label);
        }
        command.register(this);
        return dele;
    }

    private boolean gravar(String label, String fallbackPrefix, Command command) {
        knownCommands.put(fallbackPrefix + ":" + label, command);
        // A plain label already taken always stays with its holder here, while Bukkit lets a
        // command's main name replace a label held only by another command's alias.
        if (knownCommands.containsKey(label)) {
            return false;
        }
        knownCommands.put(label, command);
        return true;
    }

    @Override
    public boolean dispatch(CommandSender sender, String commandLine) throws CommandException {
        String[] partes = commandLine.split(" ");
        if (partes.length == 0 || partes[0].isEmpty()) {
            return false;
        }
        String rotulo = partes[0].toLowerCase(Locale.ROOT);
        Command alvo = getCommand(rotulo);
        if (alvo == null) {
            return false;
        }
        alvo.execute(sender, rotulo, Arrays.copyOfRange(partes, 1, partes.length));
        return true;
    }

    @Override
    public Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public Map<String, Command> getKnownCommands() {
        return knownCommands;
    }
}
