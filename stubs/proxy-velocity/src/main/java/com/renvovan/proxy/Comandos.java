// Proxy substituto: o gerenciador de comandos. Guarda os comandos pelos aliases e roda os SimpleCommand.
package com.renvovan.proxy;

import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

final class Comandos implements CommandManager {

    private final Map<String, Command> porAlias = new ConcurrentHashMap<>();

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        return new CommandMeta.Builder() {
            // The plugin is ignored, while Velocity keeps it in the built meta.
            @Override
            public CommandMeta.Builder plugin(Object plugin) {
                return this;
            }

            @Override
            public CommandMeta build() {
                return () -> List.of(alias);
            }
        };
    }

    @Override
    public void register(CommandMeta meta, Command command) {
        for (String alias : meta.getAliases()) {
            porAlias.put(alias.toLowerCase(Locale.ROOT), command);
        }
    }

    @Override
    public void unregister(String alias) {
        porAlias.remove(alias.toLowerCase(Locale.ROOT));
    }

    @Override
    public Collection<String> getAliases() {
        return Set.copyOf(porAlias.keySet());
    }

    /** Roda a linha (sem a barra) como {@code quem}; false se o comando nao existe. */
    boolean rodar(CommandSource quem, String linha) {
        SimpleCommand.Invocation invocacao = invocacao(quem, linha);
        Command comando = porAlias.get(alias(linha));
        if (!(comando instanceof SimpleCommand simples)) {
            return false;
        }
        if (!simples.hasPermission(invocacao)) {
            quem.sendMessage(Component.text("Voce nao tem permissao para este comando."));
            return true;
        }
        simples.execute(invocacao);
        return true;
    }

    /** As sugestoes do comando para o fim da linha; espaco no fim pede o proximo argumento. */
    List<String> sugerir(CommandSource quem, String linha) {
        Command comando = porAlias.get(alias(linha));
        if (!(comando instanceof SimpleCommand simples)) {
            return List.of();
        }
        SimpleCommand.Invocation invocacao = invocacao(quem, linha);
        return simples.hasPermission(invocacao) ? simples.suggest(invocacao) : List.of();
    }

    private static String alias(String linha) {
        return linha.trim().split(" ", 2)[0].toLowerCase(Locale.ROOT);
    }

    private static SimpleCommand.Invocation invocacao(CommandSource quem, String linha) {
        String semInicio = linha.stripLeading();
        int espaco = semInicio.indexOf(' ');
        String[] argumentos = espaco < 0 ? new String[0] : semInicio.substring(espaco + 1).split(" ", -1);
        return new SimpleCommand.Invocation() {
            @Override
            public CommandSource source() {
                return quem;
            }

            @Override
            public String[] arguments() {
                return argumentos;
            }
        };
    }
}
