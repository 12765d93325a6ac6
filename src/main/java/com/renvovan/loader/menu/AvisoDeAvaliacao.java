/*
 * On each player join, looks up off the server thread the plugins the loader reports as waiting
 * for that player's rating. Then, back on the server thread after a short delay, it sends one
 * clickable chat line that runs /renvovan avaliar. Nothing is sent when the list is empty or the
 * player has already left.
 */
package com.renvovan.loader.menu;

import com.renvovan.loader.RenvoVanBootstrap;
import com.renvovan.loader.compat.Mensagens;
import com.renvovan.loader.license.PluginParaAvaliar;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Lembra quem entra dos plugins que estão esperando avaliação, com um clique
 * para o {@code /renvovan avaliar}.
 */
public final class AvisoDeAvaliacao implements Listener {

    /**
     * 40 ticks is about two seconds at the standard 20 ticks per second, counted from when the
     * lookup finishes rather than from the join.
     */
    private static final long ATRASO_TICKS = 40L;

    private final RenvoVanBootstrap loader;

    public AvisoDeAvaliacao(RenvoVanBootstrap loader) {
        this.loader = loader;
    }

    @EventHandler
    public void aoEntrar(PlayerJoinEvent evento) {
        Player jogador = evento.getPlayer();

        // Consulta fora da thread principal; a mensagem volta para ela depois do atraso.
        Bukkit.getScheduler().runTaskAsynchronously(loader.casca(), () -> {
            // The lookup goes by player name, not UUID, and runs inside the asynchronous task.
            List<PluginParaAvaliar> pendentes = loader.avaliacoesPendentes(jogador.getName());
            if (pendentes.isEmpty()) return;
            Bukkit.getScheduler().runTaskLater(loader.casca(), () -> {
                // The player may have left while the lookup and the delay were running.
                if (!jogador.isOnline()) return;
                // For example, one pending plugin gives the singular sentence, while three give "3
                // plugins seus estão esperando avaliação."
                String quantos = pendentes.size() == 1
                        ? "1 plugin seu está esperando avaliação."
                        : pendentes.size() + " plugins seus estão esperando avaliação.";
                Mensagens.comClique(jogador,
                        ChatColor.AQUA + "" + ChatColor.BOLD + "RenvoVan" + ChatColor.RESET
                                + ChatColor.WHITE + " " + quantos,
                        ChatColor.WHITE + "Use " + ChatColor.AQUA + "/renvovan avaliar"
                                + ChatColor.WHITE + " e avalie seus plugins.",
                        "renvovan avaliar");
            }, ATRASO_TICKS);
        });
    }
}
