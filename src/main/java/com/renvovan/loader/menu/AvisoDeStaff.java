/*
 * For players with the renvovan.admin permission, this waits 40 ticks after the join and, if they
 * are still online, reads four things from the loader on the server thread: licensed plugins with
 * an update, licensed plugins with pending config corrections, recorded failures, and a newer
 * loader version. When all four are empty, nothing is sent. Otherwise it sends a header, one
 * clickable line for each non-zero count, a loader line when a version is known, and a closing
 * link to the menu.
 */
package com.renvovan.loader.menu;

import com.renvovan.loader.RenvoVanBootstrap;
import com.renvovan.loader.compat.Mensagens;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Avisa o staff ao entrar quando há atualizações, correções de configuração,
 * relatórios de erro ou versão nova do loader, olhando o estado que o loader
 * já conhece.
 *
 * <p>Cada linha do aviso é clicável e leva ao menu.
 */
public final class AvisoDeStaff implements Listener {

    private static final long ATRASO = 40L; // ~2s depois de entrar, sem spam colado no join

    private final RenvoVanBootstrap loader;

    public AvisoDeStaff(RenvoVanBootstrap loader) {
        this.loader = loader;
    }

    @EventHandler
    public void aoEntrar(PlayerJoinEvent evento) {
        Player jogador = evento.getPlayer();
        // Players without the permission never get a task scheduled.
        if (!jogador.hasPermission("renvovan.admin")) return;
        Bukkit.getScheduler().runTaskLater(loader.casca(), () -> {
            if (jogador.isOnline()) avisar(jogador);
        }, ATRASO);
    }

    private void avisar(Player jogador) {
        List<String> nomes = loader.nomesLicenciados();
        int comAtualizacao = 0;
        int comPendencia = 0;
        for (String nome : nomes) {
            if (loader.temAtualizacao(nome)) comAtualizacao++;
            // A plugin is counted at most once in each category, so one plugin with both an update
            // and pending corrections adds one to each counter.
            if (!loader.getProductManager().getPendenciasDeConfig(nome).isEmpty()) comPendencia++;
        }
        // Failures are counted across the whole product manager, not only among the licensed
        // names.
        int comFalha = loader.getProductManager().getFalhas().size();
        // Null means no newer loader version is known, and it is one of the four conditions that
        // decide whether anything is shown.
        String loaderNovo = loader.atualizacaoDoLoader();

        if (comAtualizacao == 0 && comPendencia == 0 && comFalha == 0 && loaderNovo == null) return;

        Mensagens.simples(jogador,
                ChatColor.AQUA + "" + ChatColor.BOLD + "RenvoVan" + ChatColor.WHITE
                        + " — tem coisa esperando você:");
        if (comAtualizacao > 0) linha(jogador, ChatColor.AQUA,
                comAtualizacao + " plugin(s) com atualização disponível");
        if (comPendencia > 0) linha(jogador, ChatColor.YELLOW,
                comPendencia + " plugin(s) com correções pendentes na configuração");
        if (comFalha > 0) linha(jogador, ChatColor.GOLD,
                comFalha + " plugin(s) com relatório de erro");
        if (loaderNovo != null) {
            // Já baixado → aviso sem clique, só pedindo o reinício.
            if (loader.loaderJaBaixado()) {
                Mensagens.simples(jogador,
                        ChatColor.DARK_GRAY + "  • " + ChatColor.AQUA + "RenvoVan " + ChatColor.WHITE
                                + "v" + loaderNovo + ChatColor.AQUA + " já foi baixado — reinicie o servidor para aplicar");
            } else {
                Mensagens.comClique(jogador,
                        ChatColor.DARK_GRAY + "  • " + ChatColor.AQUA + "O RenvoVan tem a versão "
                                + ChatColor.WHITE + "v" + loaderNovo + ChatColor.AQUA + " disponível",
                        ChatColor.WHITE + "/renvovan atualizar loader",
                        "renvovan atualizar loader", true);
            }
        }
        // The menu link always comes last and is sent whenever any of the four conditions held.
        Mensagens.comClique(jogador,
                ChatColor.DARK_GRAY + "  Abrir o menu",
                ChatColor.WHITE + "/renvovan menu", "renvovan menu");
    }

    /**
     * Every count line shares the gray bullet, the "(menu)" hover text and the renvovan menu
     * command; only the colour and the text change.
     */
    private void linha(Player jogador, ChatColor cor, String texto) {
        Mensagens.comClique(jogador,
                ChatColor.DARK_GRAY + "  • " + cor + texto,
                ChatColor.DARK_GRAY + "(menu)",
                "renvovan menu");
    }
}
