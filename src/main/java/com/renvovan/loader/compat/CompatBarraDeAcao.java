package com.renvovan.loader.compat;

import java.lang.reflect.Array;

import org.bukkit.entity.Player;

/**
 * Envia uma mensagem na <b>barra de ações</b> do jogador
 * ({@code jogador.spigot().sendMessage(ACTION_BAR, ...)}).
 *
 * <p>Resolvido por reflexão para que a classe carregue mesmo sem as classes do chat
 * do BungeeCord. Se esse caminho falhar, tenta o {@code sendActionBar(String)} do
 * próprio jogador; se também falhar, não faz nada.
 */
public final class CompatBarraDeAcao {

    private CompatBarraDeAcao() {}

    /** Manda {@code texto} à barra de ações; ignora jogador nulo e texto nulo ou vazio. */
    public static void enviar(Player jogador, String texto) {
        if (jogador == null || texto == null || texto.isEmpty()) return;
        try {
            // Class.forName keeps the BungeeCord chat classes out of this class's own linkage, so
            // a server without them throws here and falls to the catch instead of failing when the
            // class loads.
            Class<?> tipoDeMensagem = Class.forName("net.md_5.bungee.api.ChatMessageType");
            Class<?> componente = Class.forName("net.md_5.bungee.api.chat.BaseComponent");
            Class<?> textoComponente = Class.forName("net.md_5.bungee.api.chat.TextComponent");

            Object barra = tipoDeMensagem.getField("ACTION_BAR").get(null);
            Object partes = textoComponente.getMethod("fromLegacyText", String.class).invoke(null, texto);
            Object spigot = jogador.getClass().getMethod("spigot").invoke(jogador);
            // The varargs parameter is looked up as a BaseComponent[] type, built from an empty
            // array of the component class; fromLegacyText already returns that array, so it is
            // passed as one argument. Looked up on Player.Spigot: the server's own class is not
            // public, so a method taken from it cannot be invoked from here.
            Class.forName("org.bukkit.entity.Player$Spigot").getMethod("sendMessage", tipoDeMensagem,
                    Array.newInstance(componente, 0).getClass())
                    .invoke(spigot, barra, partes);
        } catch (Throwable naoVai) {
            try {
                // Only reached after the spigot path threw, so a server with both paths sends the
                // message once.
                jogador.getClass().getMethod("sendActionBar", String.class).invoke(jogador, texto);
            } catch (Throwable e) {
                // sem barra de ações neste servidor: a mensagem é descartada.
            }
        }
    }
}
