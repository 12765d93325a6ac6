package com.renvovan.loader.menu;

import com.renvovan.loader.RenvoVanBootstrap;
import com.renvovan.loader.license.PluginParaAvaliar;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * Espera o staff digitar o comentário no chat depois da nota. Sem resposta,
 * expira em 60s e manda só a nota.
 *
 * <p>O estado da espera vive no mapa {@code static}, não em campo de instância.
 */
public final class CapturaDeComentario implements Listener {

    /**
     * 20 ticks per second times 60 seconds gives 1200 ticks.
     */
    private static final long PRAZO_TICKS = 20L * 60L; // 60 segundos
    private static final String PREFIX =
            "" + ChatColor.AQUA + ChatColor.BOLD + "RenvoVan" + ChatColor.WHITE + " ";

    /**
     * Static so that the menu code and this listener share the same waits. Keys are UUIDs, and a
     * new wait for the same player replaces the old one in the map.
     */
    private static final Map<UUID, Espera> esperando = new ConcurrentHashMap<>();

    static void iniciar(RenvoVanBootstrap loader, MenuAvaliacoes menu, Player jogador,
                        List<PluginParaAvaliar> alvos, int nota) {
        jogador.closeInventory();
        jogador.sendMessage(PREFIX + ChatColor.YELLOW
                + "Escreva sua avaliação no chat " + ChatColor.GRAY
                + "(ou " + ChatColor.YELLOW + "cancelar" + ChatColor.GRAY + " para enviar só a nota)");
        UUID id = jogador.getUniqueId();
        // The timer removes the entry before sending. Whichever removes it first, the chat handler
        // or the timer, is the only one that sends the rating.
        BukkitTask prazo = Bukkit.getScheduler().runTaskLater(loader.casca(), () -> {
            // Expirou: manda a nota sozinha.
            Espera expirada = esperando.remove(id);
            if (expirada != null && jogador.isOnline()) {
                jogador.sendMessage(PREFIX + ChatColor.GRAY + "Tempo esgotado — enviando só a nota.");
                menu.enviar(jogador, expirada.alvos, expirada.nota, "");
            }
        }, PRAZO_TICKS);
        // The entry is stored after the timer is created so that Espera can hold its task. A
        // 60-second delay leaves time for this to run before the timer fires. A wait it replaces
        // has its timer cancelled, so that timer cannot end this one.
        Espera anterior = esperando.put(id, new Espera(menu, alvos, nota, prazo));
        if (anterior != null) anterior.prazo.cancel();
    }

    /**
     * Lowest priority lets this handler cancel the message before other listeners handle it.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void aoFalar(AsyncPlayerChatEvent evento) {
        // remove is atomic, so a chat message racing the timer sends at most one rating.
        Espera espera = esperando.remove(evento.getPlayer().getUniqueId());
        if (espera == null) return;
        evento.setCancelled(true); // o comentário é da avaliação, não vai para o chat do servidor
        espera.prazo.cancel();
        String texto = evento.getMessage().trim();
        // Both "cancelar" and "sair", in any case, send only the rating with an empty comment.
        String comentario = (texto.equalsIgnoreCase("cancelar") || texto.equalsIgnoreCase("sair"))
                ? "" : texto;
        // Volta para a thread do servidor para enviar: o evento de chat é assíncrono.
        Bukkit.getScheduler().runTask(espera.menu.loader().casca(),
                () -> espera.menu.enviar(evento.getPlayer(), espera.alvos, espera.nota, comentario));
    }

    @EventHandler
    public void aoSair(PlayerQuitEvent evento) {
        // Leaving drops the wait without sending anything, and cancels the timer.
        Espera espera = esperando.remove(evento.getPlayer().getUniqueId());
        if (espera != null) espera.prazo.cancel();
    }

    private static final class Espera {
        private final MenuAvaliacoes menu;
        private final List<PluginParaAvaliar> alvos;
        private final int nota;
        private final BukkitTask prazo;

        private Espera(MenuAvaliacoes menu, List<PluginParaAvaliar> alvos, int nota, BukkitTask prazo) {
            this.menu = menu;
            this.alvos = alvos;
            this.nota = nota;
            this.prazo = prazo;
        }
    }
}
