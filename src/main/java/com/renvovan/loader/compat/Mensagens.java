package com.renvovan.loader.compat;

import com.renvovan.loader.VersaoDoServidor;

import java.util.List;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Mensagens enviadas a um {@link CommandSender}, incluindo a <b>mensagem clicável</b>:
 * uma parte do texto que, ao clicar, executa um comando.
 *
 * <p>Só tenta a mensagem clicável para jogador e quando o chat do BungeeCord está
 * presente. Para os outros remetentes (console, RCON), cai na reserva de texto simples.
 */
public final class Mensagens {

    private Mensagens() {}

    /** A API de chat do BungeeCord está presente neste servidor? */
    private static final boolean TEM_BUNGEE_CHAT = temClasse("net.md_5.bungee.api.chat.TextComponent");

    /**
     * Envia uma linha com uma parte clicável.
     *
     * @param destino     quem recebe
     * @param fixo        parte não-clicável
     * @param clicavel    parte que executa o comando ao clicar
     * @param comando     comando executado, sem a barra inicial
     */
    public static void comClique(CommandSender destino, String fixo, String clicavel, String comando) {
        comClique(destino, fixo, clicavel, comando, false);
    }

    /**
     * Igual à de cima; com {@code comQuebra}, o texto fixo vai numa linha e a parte
     * clicável na linha seguinte.
     */
    public static void comClique(CommandSender destino, String fixo, String clicavel, String comando, boolean comQuebra) {
        // A non-Player sender, or a null one, takes this branch; a null destino then throws on
        // sendMessage.
        if (!(destino instanceof Player) || !TEM_BUNGEE_CHAT) {
            // Console (RCON) ou sem cliques: reserva de texto simples.
            destino.sendMessage(fixo + " " + ChatColor.stripColor(clicavel) + ": /" + comando);
            return;
        }

        if (comQuebra) {
            // The fixed text goes as a plain message first, so the clickable component alone fills
            // the second line.
            destino.sendMessage(fixo);
            TextComponent linha = new TextComponent("");
            TextComponent i = new TextComponent(clicavel);
            // Clears the decorations explicitly, so the clickable part does not inherit bold,
            // italic and the rest from the parent line.
            estiloDo(i);
            // The command is stored without the slash and gets one here; passing a command that
            // starts with "/" would produce "//".
            i.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/" + comando));
            i.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    new ComponentBuilder("/" + comando).create()));
            linha.addExtra(i);
            ((Player) destino).spigot().sendMessage(linha);
            return;
        }

        TextComponent linha = new TextComponent(fixo + " ");
        TextComponent i = new TextComponent(clicavel);
        estiloDo(i);
        i.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/" + comando));
        i.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new ComponentBuilder("/" + comando).create()));
        linha.addExtra(i);
        ((Player) destino).spigot().sendMessage(linha);
    }

    /** Envia o texto como está. */
    public static void simples(CommandSender destino, String texto) {
        destino.sendMessage(texto);
    }

    /**
     * Envia a linha de um plugin: o nome colorido mostra {@code descricao} ao passar o
     * mouse e executa {@code comando} ao clicar. Sem chat clicável, envia só o nome.
     */
    public static void linhaDePlugin(CommandSender destino, String nomeColorido,
                                     String descricao, String comando) {
        if (!(destino instanceof Player) || !TEM_BUNGEE_CHAT) {
            destino.sendMessage(nomeColorido);
            return;
        }
        // Unlike comClique, the name keeps whatever styling its colour codes give it; estiloDo is
        // not applied.
        TextComponent trecho = new TextComponent(nomeColorido);
        trecho.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new ComponentBuilder(descricao).create()));
        trecho.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/" + comando));
        ((Player) destino).spigot().sendMessage(trecho);
    }

    /**
     * Envia uma lista de plugins numa linha, separados por vírgula. Cada item é
     * {@code {nome, dica, comando}}; sem chat clicável, envia só os nomes.
     */
    public static void listaDePlugins(CommandSender destino, List<String[]> itens) {
        // An empty list sends nothing at all, not even an empty line. A null list throws.
        if (itens.isEmpty()) return;
        if (!(destino instanceof Player) || !TEM_BUNGEE_CHAT) {
            StringBuilder fixo = new StringBuilder();
            for (String[] item : itens) {
                // The separator is added before every item except the first, so "a, b" never ends
                // in a trailing comma. Each item must have at least 1 element here and 3 in the
                // clickable branch.
                if (fixo.length() > 0) fixo.append(ChatColor.GRAY).append(", ");
                fixo.append(item[0]);
            }
            destino.sendMessage(fixo.toString());
            return;
        }
        TextComponent linha = new TextComponent("");
        for (int i = 0; i < itens.size(); i++) {
            String[] it = itens.get(i);
            if (i > 0) {
                // Each separator is its own component, so it carries no hover or click from the
                // neighbouring names.
                TextComponent separador = new TextComponent(ChatColor.GRAY + ", ");
                linha.addExtra(separador);
            }
            TextComponent nome = new TextComponent(it[0]);
            nome.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    new ComponentBuilder(it[1]).create()));
            nome.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/" + it[2]));
            linha.addExtra(nome);
        }
        ((Player) destino).spigot().sendMessage(linha);
    }

    /** O servidor traz o Adventure? Delega em {@link VersaoDoServidor#temAdventure()}. */
    public static boolean temAdventure() {
        return VersaoDoServidor.temAdventure();
    }

    /** Tira negrito, itálico, sublinhado, tachado e ofuscado do trecho. */
    private static void estiloDo(TextComponent c) {
        c.setBold(false);
        c.setItalic(false);
        c.setUnderlined(false);
        c.setStrikethrough(false);
        c.setObfuscated(false);
    }

    /** True se a classe existe no classpath. */
    private static boolean temClasse(String nomeCompleto) {
        try {
            Class.forName(nomeCompleto);
            return true;
        } catch (ClassNotFoundException ausente) {
            return false;
        }
    }
}
