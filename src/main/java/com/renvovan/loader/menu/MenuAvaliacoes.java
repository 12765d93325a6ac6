package com.renvovan.loader.menu;

import com.renvovan.loader.RenvoVanBootstrap;
import com.renvovan.loader.compat.Materiais;
import com.renvovan.loader.license.LicenseClient;
import com.renvovan.loader.license.PluginParaAvaliar;
import com.renvovan.loader.product.DonoDoInventario;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Menu nativo (InventoryHolder) para avaliar plugins sem sair do jogo.
 *
 * Layout (linhas de 9):
 *  1) [NETHER_STAR Avaliar todos] [cyan]x3 [1][2][3][4][5]   ← atalho "todos"
 *  2..n) um plugin por linha: [PAPER nome+versão] ... [1][2][3][4][5]
 *  última) navegação: Página anterior | Fechar | Próxima página
 *
 * Fluxo de nota: clique numa estrela → confirmação "deixar mensagem?" →
 * Sim (o comentário é capturado pela CapturaDeComentario) /
 * Não (envia só a nota).
 */
public final class MenuAvaliacoes implements Listener {

    private static final String PREFIX =
            "" + ChatColor.AQUA + ChatColor.BOLD + "RenvoVan" + ChatColor.WHITE + " ";
   
    private static final int POR_PAGINA = 5;
    // A "linha do atalho" também é linha de plugin → na 1ª página cabem 4
    private static final int POR_PAGINA_INICIAL = POR_PAGINA - 1;
    /**
     * The menu has 6 rows (54 slots), so the last row runs from slot 45 to 53. These three slots
     * are left out of the plugin rows because at most 5 plugin rows are used.
     */
    private static final int SLOT_ANTERIOR = 45; // última linha (9*5)
    private static final int SLOT_FECHAR = 49;   // última linha (9*5+4)
    private static final int SLOT_PROXIMA = 53;  // última linha (9*5+8)

    private final RenvoVanBootstrap loader;
    private static final long VALIDADE_DA_LISTA_MS = 10_000;
    /**
     * Lista já baixada, por jogador. Abrir/trocar de página depois de uma
     * busca recente NÃO chama o servidor.
     */
    private final Map<UUID, Consulta> ultimaConsulta = new ConcurrentHashMap<>();

    public MenuAvaliacoes(RenvoVanBootstrap loader) {
        this.loader = loader;
    }

    RenvoVanBootstrap loader() {
        return loader;
    }

    public void abrir(Player p, int pagina) {
        // Lista recente em cache: reabrir/trocar de página não consulta de novo.
        Consulta c = ultimaConsulta.get(p.getUniqueId());
        // A cached empty list still goes through avisarSemPendencias instead of opening an empty
        // menu.
        if (c != null && c.recente()) {
            if (c.plugins.isEmpty()) avisarSemPendencias(p);
            else montarEAbrir(p, c.plugins, pagina);
            return;
        }
        p.sendMessage(PREFIX + ChatColor.GRAY + "Buscando seus plugins...");
        // Assíncrono: a chamada de rede não pode travar a thread principal.
        Bukkit.getScheduler().runTaskAsynchronously(loader.casca(), () -> {
            List<PluginParaAvaliar> lista = loader.avaliacoesPendentes(p.getName());
            // Written from the async thread, which is why the map is a ConcurrentHashMap. An empty
            // result is cached as well, so reopening within the validity window shows the "nothing
            // pending" message without a new fetch.
            ultimaConsulta.put(p.getUniqueId(), new Consulta(lista));
            Bukkit.getScheduler().runTask(loader.casca(), () -> {
                // The player may have logged out while the fetch ran, so no inventory or message
                // is sent to an offline player.
                if (!p.isOnline()) return;
                if (lista.isEmpty()) avisarSemPendencias(p);
                else montarEAbrir(p, lista, pagina);
            });
        });
    }

    private void avisarSemPendencias(Player p) {
        if (!loader.nickVinculado()) {
            p.sendMessage(PREFIX + ChatColor.YELLOW
                    + "Seu nick não está ligado a nenhuma conta desta licença.");
            p.sendMessage(PREFIX + ChatColor.GRAY + "Defina o nick do Minecraft no painel: "
                    + ChatColor.WHITE + "painel.example");
            return;
        }
        p.sendMessage(PREFIX + ChatColor.GREEN
                + "Você não tem plugins aguardando avaliação.");
    }

    // ========== atalho "todos" ==========
    // Aparece na 1ª linha da 1ª página quando tem 2+ pendentes:
    // mesma nota para TODOS de uma vez (uma confirmação; o envio é feito por plugin).
    private static boolean temAtalhoDeTodos(List<PluginParaAvaliar> lista) {
        // The shortcut appears only with 2 or more pending plugins. With a single one it would
        // duplicate that plugin's row.
        return lista.size() > 1;
    }

    // Capacidade REAL da página (a linha do atalho consome uma das 5)
    private static int cabemNaPagina(int pagina, boolean atalhoDeTodos) {
        return pagina == 0 && atalhoDeTodos ? POR_PAGINA_INICIAL : POR_PAGINA;
    }

    // Índice do 1º da página (0 = 1ª → linha do atalho; senão cheia a partir da 2ª)
    private static int primeiroDaPagina(int pagina, boolean atalhoDeTodos) {
        // Page 0 starts at index 0 and every later page continues after page 0's capacity. With
        // the shortcut, page 0 holds indices 0..3, page 1 starts at 4 and page 2 starts at 4 + 5 =
        // 9. Without it, page 2 starts at 5 + 5 = 10.
        return pagina == 0 ? 0 : cabemNaPagina(0, atalhoDeTodos) + (pagina - 1) * POR_PAGINA;
    }

    private static int totalDePaginas(List<PluginParaAvaliar> lista) {
        boolean atalho = temAtalhoDeTodos(lista);
        int restantes = lista.size() - cabemNaPagina(0, atalho);
        // Page 0 is counted on its own, then the rest is divided into full pages rounded up. For
        // example, 12 pending with the shortcut leaves 12 - 4 = 8, so 1 + ceil(8/5) = 3 pages. A
        // single pending has no shortcut, so 1 - 5 = -4 gives 1 page, and an empty list also gives
        // 1 page.
        return restantes <= 0 ? 1 : 1 + (int) Math.ceil(restantes / (double) POR_PAGINA);
    }

    private void montarEAbrir(Player p, List<PluginParaAvaliar> lista, int pedida) {
        boolean atalhoDeTodos = temAtalhoDeTodos(lista);
        int totalPaginas = totalDePaginas(lista);
        // Clamps the requested page into [0, totalPaginas-1]. This matters because "Página
        // anterior" can pass -1, and after a rating the list may have shrunk below the page the
        // player was on. totalPaginas is always at least 1, so the range is never empty.
        int pagina = Math.max(0, Math.min(pedida, totalPaginas - 1));
        Tela tela = new Tela(pagina, totalPaginas);
        Inventory inv = Bukkit.createInventory(tela, 9 * 6,
                ChatColor.DARK_AQUA + "Avaliar plugins "
                        + ChatColor.DARK_GRAY + "(" + (pagina + 1) + "/" + totalPaginas + ")");
        tela.inventario = inv;

        // Every slot starts as filler glass. Rows and navigation that are not used keep it, so the
        // 54-slot menu never has empty slots.
        for (int i = 0; i < 9 * 6; i++) inv.setItem(i, vidro());

        int linha = 0;
        // Linha 1: atalho "todos" (só na 1ª página, com 2+ pendentes)
        if (atalhoDeTodos && pagina == 0) {
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "Dá a mesma nota para os");
            lore.add(ChatColor.GRAY + "" + lista.size() + " plugins que faltam avaliar.");
            lore.add("");
            lore.add(ChatColor.YELLOW + "Clique nas estrelas ao lado!");
            inv.setItem(0, item("NETHER_STAR", ChatColor.AQUA + "" + ChatColor.BOLD + "Avaliar todos", lore));
            for (int n = 1; n <= 3; n++) inv.setItem(n, vidroDeDestaque()); // faixa do atalho
            for (int n = 1; n <= 5; n++) inv.setItem(3 + n, itemDeEstrela(n));
            tela.linhaDoAtalho = 0;
            // Holds the whole pending list, not only this page's rows, so the shortcut rates every
            // plugin across all pages.
            tela.todos = new ArrayList<>(lista);
            linha = 1; // plugins começam na linha 2
        }
        // Plugins da página (1 por linha, estrelas 1..5 nas colunas 4..8)
        int inicio = primeiroDaPagina(pagina, atalhoDeTodos);
        int fim = Math.min(lista.size(), inicio + cabemNaPagina(pagina, atalhoDeTodos));
        for (int i = inicio; i < fim; i++, linha++) {
            PluginParaAvaliar pl = lista.get(i);
            List<String> lore = new ArrayList<>();
            if (!pl.getVersao().isEmpty())
                lore.add(ChatColor.GRAY + "Versão: " + ChatColor.WHITE + "v" + pl.getVersao());
            lore.add("");
            lore.add(ChatColor.YELLOW + "Clique nas estrelas ao lado para avaliar!");
            inv.setItem(linha * 9, item("PAPER", ChatColor.GOLD + pl.getNome(), lore));
            // The key is the row index (slot / 9). aoClicar uses that index to find the plugin
            // that was clicked.
            tela.pluginDaLinha.put(linha, pl);
            for (int n = 1; n <= 5; n++) inv.setItem(linha * 9 + 3 + n, itemDeEstrela(n));
        }

        // Última linha: navegação
        if (pagina > 0) inv.setItem(SLOT_ANTERIOR, item("ARROW", ChatColor.YELLOW + "Página anterior", List.of()));
        if (pagina < totalPaginas - 1) inv.setItem(SLOT_PROXIMA, item("ARROW", ChatColor.YELLOW + "Próxima página", List.of()));
        inv.setItem(SLOT_FECHAR, item("RED_DYE", ChatColor.RED + "Fechar", List.of()));

        p.openInventory(inv);
    }

    // Confirmação: nota + "deixar uma mensagem? Sim/Não"
    private void abrirConfirmacao(Player p, List<PluginParaAvaliar> alvos, int nota) {
        if (alvos.isEmpty()) return;
        // More than one target means the shortcut was used. That choice switches the icon, the
        // title and the lore.
        boolean todos = alvos.size() > 1;
        Confirmacao tela = new Confirmacao(alvos, nota);
        Inventory inv = Bukkit.createInventory(tela, 27,
                ChatColor.DARK_AQUA + "Deixar uma mensagem?");
        tela.inventario = inv;
        for (int i = 0; i < 27; i++) inv.setItem(i, vidro());
        inv.setItem(4, item(todos ? "NETHER_STAR" : "PAPER",
                todos ? ChatColor.AQUA + "" + ChatColor.BOLD + "Todos os plugins"
                        : ChatColor.GOLD + alvos.get(0).getNome(),
                todos ? List.of(ChatColor.GRAY + "Nota escolhida: " + ChatColor.YELLOW + estrelas(nota),
                        ChatColor.GRAY + "Vale para " + alvos.size() + " plugins")
                      : List.of(ChatColor.GRAY + "Nota escolhida: " + ChatColor.YELLOW + estrelas(nota))));
        inv.setItem(11, item("LIME_WOOL", ChatColor.GREEN + "" + ChatColor.BOLD + "Sim",
                List.of(ChatColor.GRAY + "Escrever uma mensagem", ChatColor.GRAY + "junto com a nota")));
        inv.setItem(15, item("RED_WOOL", ChatColor.RED + "" + ChatColor.BOLD + "Não",
                List.of(ChatColor.GRAY + "Enviar só a nota")));
        p.openInventory(inv);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void aoClicar(InventoryClickEvent evento) {
        // Both menus are recognised by their holder type. Any other inventory is left untouched,
        // before anything is cancelled.
        InventoryHolder holder = DonoDoInventario.holder(evento.getInventory());
        if (!(holder instanceof Tela) && !(holder instanceof Confirmacao)) return;
        evento.setCancelled(true);
        // Cancelling alone is not relied upon. The DENY result also blocks the move, so no menu
        // item ends up in the player's hands.
        evento.setResult(Event.Result.DENY); // item clonado NÃO vaza
        if (!(evento.getWhoClicked() instanceof Player)) return;
        Player p = (Player) evento.getWhoClicked();
        // Resends the real contents to the client, which may already be showing the cancelled move
        // locally.
        p.updateInventory();
        // Raw slots at or above the top inventory's size belong to the player's own inventory, so
        // they are ignored but still cancelled.
        if (evento.getRawSlot() >= evento.getInventory().getSize()) return; // inventário do jogador: ignora

        if (holder instanceof Confirmacao) {
            Confirmacao c = (Confirmacao) holder;
            // Slot 11 (Sim) hands off to chat capture with the same targets and score. Slot 15
            // (Não) sends with an empty comment. Any other slot just stays cancelled.
            if (evento.getRawSlot() == 11) {
                // SIM: o comentário é capturado pela CapturaDeComentario.
                CapturaDeComentario.iniciar(loader, this, p, c.alvos, c.nota);
            } else if (evento.getRawSlot() == 15) {
                p.closeInventory();
                enviar(p, c.alvos, c.nota, ""); // NÃO: só a nota
            }
            return;
        }
        Tela tela = (Tela) holder;
        int slot = evento.getRawSlot();
        if (slot == SLOT_FECHAR) { p.closeInventory(); return; }
        if (slot == SLOT_ANTERIOR) { abrir(p, tela.pagina - 1); return; }
        if (slot == SLOT_PROXIMA) { abrir(p, tela.pagina + 1); return; }

        // Estrelas: slots [4..8] da linha (estrela N = 3+N)
        int linha = slot / 9, col = slot % 9;
        // Only columns 4..8 are stars. Column 4 gives a score of 1 and column 8 gives 5, which
        // matches itemDeEstrela(n) at slot 3+n.
        if (col < 4 || col > 8) return; // demais colunas inertes
        int nota = col - 3;
        // linhaDoAtalho is set only on page 0 when the list has 2+ entries. On other pages it
        // stays null, so row 0 is treated as a plugin row.
        if (tela.linhaDoAtalho != null && linha == tela.linhaDoAtalho) {
            abrirConfirmacao(p, tela.todos, nota); // "todos": mesma nota p/ cada pendente
            return;
        }
        PluginParaAvaliar alvo = tela.pluginDaLinha.get(linha);
        // Rows with no plugin map to null and do nothing. This covers empty rows on the last page
        // and the navigation row, whose star columns hold plain glass.
        if (alvo == null) return;
        abrirConfirmacao(p, List.of(alvo), nota);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void aoArrastar(InventoryDragEvent evento) {
        InventoryHolder holder = DonoDoInventario.holder(evento.getInventory());
        // Drags are cancelled on both menus too, since a drag does not fire InventoryClickEvent.
        if (holder instanceof Tela || holder instanceof Confirmacao) evento.setCancelled(true);
    }

    // --- envio da(s) avaliação(ões) (assíncrono)
    // Também chamado pela captura do chat (CapturaDeComentario), por isso package-visible.
    void enviar(Player p, List<PluginParaAvaliar> alvos, int nota, String comentario) {
        if (alvos.isEmpty()) return;
        boolean todos = alvos.size() > 1;
        p.sendMessage(PREFIX + ChatColor.GRAY + (todos
                ? "Enviando " + alvos.size() + " avaliações..."
                : "Enviando avaliação de " + alvos.get(0).getNome() + "..."));
        Bukkit.getScheduler().runTaskAsynchronously(loader.casca(), () -> {
            LicenseClient.Avaliacao ultima = null;
            int enviados = 0;
            double premio = 0;
            // Sends one request per plugin, one after another on the async thread. Each result
            // counts only when it is non-null and sucesso is set, so enviados can be lower than
            // alvos.size().
            for (PluginParaAvaliar alvo : alvos) { // um envio por plugin
                LicenseClient.Avaliacao a =
                        loader.enviarAvaliacao(p.getName(), alvo.getId(), nota, comentario);
                ultima = a;
                if (a != null && a.sucesso) { enviados++; premio += a.premio; }
            }
            // Drops the cache so the abrir(p, 0) below fetches a fresh list and already-rated
            // plugins disappear.
            ultimaConsulta.remove(p.getUniqueId()); // força refetch
            String recado;
            if (todos) {
                StringBuilder sb = new StringBuilder();
                sb.append(ChatColor.GREEN).append(enviados).append(" de ").append(alvos.size())
                        .append(" avaliações enviadas.");
                if (premio > 0) {
                    // Locale.US keeps a dot as the decimal separator whatever the server's locale
                    // is. For example, 1.5 is shown as "1.50".
                    sb.append(ChatColor.YELLOW).append(" Você ganhou R$ ")
                            .append(String.format(Locale.US, "%.2f", premio)).append(" de saldo!");
                }
                sb.append(ChatColor.GREEN).append(" Obrigado!");
                recado = sb.toString();
            } else {
                // For a single plugin the server's own message is shown. When the request returned
                // null, only the prefix goes out.
                recado = ChatColor.WHITE + (ultima != null ? ultima.mensagem : "");
            }
            Bukkit.getScheduler().runTask(loader.casca(), () -> {
                if (!p.isOnline()) return;
                p.sendMessage(PREFIX + recado);
                // Voltar à lista (reflete o que foi avaliado), sempre na 1ª página.
                abrir(p, 0);
            });
        });
    }

    // --- helpers de item (compat moderno/legado)
    private static String estrelas(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 5; i++) sb.append(i < n ? '★' : '☆');
        return sb.toString();
    }

    private static ItemStack itemDeEstrela(int n) {
        return item("YELLOW_STAINED_GLASS_PANE", ChatColor.YELLOW + estrelas(n),
                List.of(ChatColor.GRAY + "Avaliar com " + n + (n == 1 ? " estrela" : " estrelas")));
    }

    private static ItemStack vidro() {
        return item("GRAY_STAINED_GLASS_PANE", " ", List.of());
    }

    private static ItemStack vidroDeDestaque() {
        return item("CYAN_STAINED_GLASS_PANE", " ", List.of());
    }

    // Recebe o nome moderno do material; Materiais resolve o item da versão em uso.
    private static ItemStack item(String material, String nome, List<String> lore) {
        ItemStack it = Materiais.item(material);
        ItemMeta meta = it.getItemMeta();
        // getItemMeta can return null, for example for air. In that case the item is returned
        // without a name or lore.
        if (meta != null) {
            meta.setDisplayName(nome);
            // setLore is skipped for an empty list, so items without lore carry no lore at all.
            if (!lore.isEmpty()) meta.setLore(new ArrayList<>(lore));
            it.setItemMeta(meta);
        }
        return it;
    }

    /** Tela principal: sabe qual pendente corresponde a cada linha. */
    private static final class Tela implements InventoryHolder {
        private final int pagina;
        private final int totalPaginas;
        private final Map<Integer, PluginParaAvaliar> pluginDaLinha = new HashMap<>();
        private Integer linhaDoAtalho; // null se não há atalho
        private List<PluginParaAvaliar> todos = List.of();
        private Inventory inventario;

        private Tela(int pagina, int totalPaginas) {
            this.pagina = pagina;
            this.totalPaginas = totalPaginas;
        }

        @Override
        public Inventory getInventory() {
            return inventario;
        }
    }

    /** Tela de confirmação: nota escolhida + o(s) plugin(s) a receber a avaliação. */
    private static final class Confirmacao implements InventoryHolder {
        private final List<PluginParaAvaliar> alvos;
        private final int nota;
        private Inventory inventario;

        private Confirmacao(List<PluginParaAvaliar> alvos, int nota) {
            this.alvos = alvos;
            this.nota = nota;
        }

        @Override
        public Inventory getInventory() {
            return inventario;
        }
    }

    /** Resultado de uma busca de pendentes + quando foi baixado (para o cache TTL). */
    private static final class Consulta {
        private final List<PluginParaAvaliar> plugins;
        private final long quando = System.currentTimeMillis();

        private Consulta(List<PluginParaAvaliar> plugins) {
            this.plugins = plugins;
        }

        private boolean recente() {
            // Valid for 10 000 ms after the Consulta was built. After that, abrir fetches from the
            // server again.
            return System.currentTimeMillis() - quando < VALIDADE_DA_LISTA_MS;
        }
    }

    /** Plugin com a nota escolhida para ele. */
    private static final class Pendente {
        private final PluginParaAvaliar plugin;
        private final int nota;

        private Pendente(PluginParaAvaliar plugin, int nota) {
            this.plugin = plugin;
            this.nota = nota;
        }
    }
}
