/*
 * Builds and runs three chest-inventory screens for the plugins the loader manages: a paged list,
 * a panel of actions for one plugin, and a paged screen of the account's plugins that can be put
 * on or taken off the license. Each inventory is owned by a Tela holder that records the screen
 * type, the plugin name and the page. The click and drag listeners find that holder, cancel the
 * event so no item can be taken, and act on the raw slot. Slow actions close the inventory and
 * reopen a screen from a callback, going back to the main thread through the scheduler. Batch
 * buttons run a command and leave the page in reabrirAposLote so that reaberturaDoLote can hand
 * back a reopen task, while ultimaConta caches the last account list that was read without error.
 */
package com.renvovan.loader.menu;

import com.renvovan.loader.RenvoVanBootstrap;
import com.renvovan.loader.VersaoDoServidor;
import com.renvovan.loader.compat.Materiais;
import com.renvovan.loader.license.LicenseClient;
import com.renvovan.loader.product.DonoDoInventario;
import com.renvovan.loader.product.LoadedProduct;
import com.renvovan.loader.product.ProductDescription;
import com.renvovan.platform.Economias;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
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
 * O painel de plugins do RenvoVan.
 *
 * Tres telas:
 *
 * LISTA, 54 slots, 45 entradas + barra:
 *   linha 5 (45-53): atualizar / corrigir / carregar todos, anterior,
 *     resumo, proxima, plugins da licenca e o aviso de economia
 *     faltando no servidor.
 *
 * PLUGIN, 36 slots: o que fazer com um plugin so.
 *   verde = carregado, azul = atualizacao disponivel, vermelho = fora do ar.
 *
 * LICENCA, 54 slots: os plugins da conta, para por ou tirar da licenca.
 *
 * Os itens dos menus nao podem ser tirados nem arrastados.
 */
public final class MenuPlugins implements Listener {

    /**
     * Five rows of nine slots. The list and license screens put entries in slots 0-44, and the
     * bottom row (45-53) holds the controls, so a click at 45 or above is never treated as an
     * entry.
     */
    private static final int POR_PAGINA = 45;

    /* Pagina da lista para reabrir depois que um comando em lote,
       disparado pelo menu, terminar. */
    private final Map<UUID, Integer> reabrirAposLote
            = new ConcurrentHashMap<>();

    /**
     * Bottom-row slots of the 54-slot list. ANTERIOR, RESUMO and PROXIMA are reused by the license
     * screen, and the click handlers tell the screens apart by Tela.tipo, not by slot.
     */
    private static final int SLOT_ATUALIZAR_TODOS = 45;
    private static final int SLOT_CORRIGIR_TODOS  = 46;
    private static final int SLOT_CARREGAR_TODOS  = 47;
    private static final int SLOT_ANTERIOR        = 48;
    private static final int SLOT_RESUMO          = 49;
    private static final int SLOT_PROXIMA         = 50;
    private static final int SLOT_FALTANDO        = 53;
    private static final int SLOT_LICENCA         = 51; // plugins da conta

    /**
     * Slot 45 on the license screen is the back button, while on the list it is the update-all
     * button. The dispatch in aoClicar keeps them apart by screen type.
     */
    private static final int SLOT_LICENCA_VOLTAR  = 45;
    /**
     * Slots of the 36-slot plugin panel, which has four rows: 11/13/15 on the second row, 20/22/24
     * on the third, and 31 in the centre of the last row. Slot 4, the header, is the centre of the
     * first row.
     */
    private static final int SLOT_ATUALIZAR       = 11;
    private static final int SLOT_LIGA_DESLIGA    = 13;
    private static final int SLOT_ERRO            = 15;
    private static final int SLOT_ARQUIVOS        = 20;
    private static final int SLOT_CONFIG         = 22;
    private static final int SLOT_CORRIGIR       = 24;
    private static final int SLOT_VOLTAR          = 31;

    /**
     * Every state query and action (products, license, versions, load/unload, scheduler owner)
     * goes through this object.
     */
    private final RenvoVanBootstrap loader;
    /**
     * May be null. Each path that uses it checks first and falls back to avisarSemEditor.
     */
    private final EditorDeArquivos editor;

    public MenuPlugins(RenvoVanBootstrap loader, EditorDeArquivos editor) {
        this.loader = loader;
        this.editor = editor;
    }

    // ------------------------------------------------------------ lista

    public void abrirLista(Player jogador, int pagina) {
        // Page math: 46 names give ceil(46/45) = 2 pages, and 0 names still give 1 page, so the
        // title reads (1/1). The requested page is clamped into 0..paginas-1, so -1 or a page past
        // the end opens the nearest valid one.
        List<String> nomes = nomesOrdenados();
        int paginas = Math.max(1, (int) Math.ceil(nomes.size() / (double) POR_PAGINA));
        int atual = Math.max(0, Math.min(pagina, paginas - 1));

        // The holder has to exist before createInventory, which takes it as owner. The inventory
        // is then stored back so that Tela.getInventory returns it.
        Tela tela = new Tela(Tipo.LISTA, null, atual);
        Inventory inv = Bukkit.createInventory(tela, 54,
                ChatColor.DARK_AQUA + "RenvoVan " + ChatColor.DARK_GRAY + "(" + (atual + 1) + "/" + paginas + ")");
        tela.inventario = inv;

        // Entries start at page*45, so page 1 shows names 45 to 89, and the last page may leave
        // slots empty.
        int inicio = atual * POR_PAGINA;
        for (int i = 0; i < POR_PAGINA && inicio + i < nomes.size(); i++) {
            inv.setItem(i, itemDoPlugin(nomes.get(inicio + i)));
        }

        // The arrows are only placed when there is somewhere to go. An empty arrow slot is air and
        // is dropped by the air check in aoClicar.
        if (atual > 0) {
            inv.setItem(SLOT_ANTERIOR, item("ARROW", ChatColor.WHITE + "Página anterior",
                    List.of()));
        }
        if (atual < paginas - 1) {
            inv.setItem(SLOT_PROXIMA, item("ARROW", ChatColor.WHITE + "Próxima página",
                    List.of()));
        }
        // The summary counts over the same name list that fills the page, not just this page's
        // slice.
        inv.setItem(SLOT_RESUMO, itemResumo(nomes));

        /* Lote: as acoes que tocam em muitos plugins de uma vez. */
        inv.setItem(SLOT_ATUALIZAR_TODOS, itemAtualizarTodos(nomes));
        // The three batch buttons are always placed. When there is nothing to do they come back
        // gray, and cliqueNaLista ignores gray ones.
        inv.setItem(SLOT_CORRIGIR_TODOS, itemCorrigirTodos());
        inv.setItem(SLOT_CARREGAR_TODOS, itemCarregarTodos());

        // A null result means no warning is needed, and slot 53 stays empty.
        ItemStack faltando = itemFaltandoNoServidor();
        if (faltando != null) {
            inv.setItem(SLOT_FALTANDO, faltando);
        }

        /* Abre a tela dos plugins da conta, para por ou tirar da licenca. */
        inv.setItem(SLOT_LICENCA, item("NAME_TAG", ChatColor.GOLD + "Plugins da licença",
                List.of(ChatColor.GRAY + "Ponha ou tire plugins da licença",
                        ChatColor.GRAY + "sem sair do jogo.",
                        "",
                        ChatColor.YELLOW + "Clique para abrir")));

        // Opening a new inventory replaces whatever menu the player had open.
        jogador.openInventory(inv);
    }

    /**
     * Aviso de economia faltando no servidor.
     *
     * So aparece se pelo menos um plugin carregado cita o Vault no depend
     * ou softdepend e nenhum servico de economia do Vault existe.
     */
    private ItemStack itemFaltandoNoServidor() {
        // Names of the loaded products whose description mentions Vault, used both as the trigger
        // and as the list shown in the lore.
        List<String> usam = new ArrayList<>();
        for (LoadedProduct produto : loader.getProductManager().getLoaded()) {
            ProductDescription d = produto.getDescription();
            // Products with no description cannot declare anything and are skipped.
            if (d == null) {
                continue;
            }
            /* Conta tanto depend quanto softdepend. */
            if (citaVault(d.getDepend()) || citaVault(d.getSoftDepend())) {
                usam.add(d.getName());
            }
        }
        // Without any user of Vault the warning never shows, whatever the economy state is.
        if (usam.isEmpty()) {
            return null;
        }

        /* Ja tem servico registrado: esta tudo certo, nao mostra. */
        if (Economias.existe("vault")) {
            // An economy service registered through Vault means nothing is missing.
            return null;
        }

        /* O Vault pode estar la sem ninguem registrado nele. */
        boolean temVault = org.bukkit.Bukkit.getPluginManager().getPlugin("Vault") != null;

        // Sorted case-insensitively so the listed names read alphabetically.
        usam.sort(String.CASE_INSENSITIVE_ORDER);

        List<String> lore = new ArrayList<>();
        // Two wordings: Vault is present but empty, or Vault is absent.
        if (temVault) {
            lore.add(ChatColor.GRAY + "O Vault está instalado, mas nenhum");
            lore.add(ChatColor.GRAY + "plugin de economia se registrou nele.");
        } else {
            lore.add(ChatColor.GRAY + "O " + ChatColor.WHITE + "Vault" + ChatColor.GRAY
                    + " não está no servidor.");
        }
        lore.add("");
        lore.add(ChatColor.GRAY + "Usam economia " + ChatColor.WHITE + usam.size()
                + ChatColor.GRAY + " plugin(s):");
        // At most eight names are listed, plus a count of the rest.
        lore.addAll(listaCurta(usam, ChatColor.RED));
        lore.add("");
        // When Vault is already installed, the "o Vault e " part is left out and only an economy
        // plugin is asked for.
        lore.add(ChatColor.YELLOW + "Instale " + (temVault ? "" : "o Vault e ")
                + "um plugin de economia");
        lore.add(ChatColor.YELLOW + "(ex.: StarEconomia) e reinicie.");
        lore.add(ChatColor.DARK_GRAY + "Usa outra moeda no config (economia: ...)? Ignore.");

        return item("GOLD_INGOT", ChatColor.RED + "Falta no servidor: economia", lore);
    }

    /** O plugin declara no depend/softdepend que precisa do Vault? */
    private static boolean citaVault(List<String> lista) {
        // A null depend or softdepend list counts as not mentioning Vault.
        if (lista == null) {
            return false;
        }
        for (String nome : lista) {
            // String.valueOf turns a null entry into "null", so trim never throws on it. The match
            // ignores case and surrounding spaces, so " VAULT " counts.
            if ("vault".equalsIgnoreCase(String.valueOf(nome).trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Atualizar todos, na barra da lista. So conta plugin que tem uma
     * versao nova na licenca.
     */
    private ItemStack itemAtualizarTodos(List<String> nomes) {
        // Walks the names in the order given, which is already alphabetical from nomesOrdenados.
        List<String> comAtualizacao = new ArrayList<>();
        for (String nome : nomes) {
            if (loader.temAtualizacao(nome)) {
                comAtualizacao.add(nome);
            }
        }

        // The disabled form must keep a title starting with ChatColor.GRAY and the enabled form
        // must not, because that prefix is how cliqueNaLista decides whether to run the command.
        if (comAtualizacao.isEmpty()) {
            return item("GRAY_DYE", ChatColor.GRAY + "Atualizar todos",
                    List.of(ChatColor.DARK_GRAY + "Todos os plugins estão na",
                            ChatColor.DARK_GRAY + "última versão."));
        }

        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + "Atualiza de uma vez " + ChatColor.WHITE + comAtualizacao.size()
                + ChatColor.GRAY + " plugin(s):");
        lore.addAll(listaCurta(comAtualizacao, ChatColor.AQUA));
        lore.add("");
        lore.add(ChatColor.AQUA + "Clique para atualizar todos");

        // The blue title does not start with the gray code, so a click runs the batch update.
        return item("LIGHT_BLUE_DYE", ChatColor.AQUA + "Atualizar todos", lore);
    }

    /**
     * Corrigir todos, na barra da lista. Conta os plugins carregados com
     * configuracao incompleta.
     */
    private ItemStack itemCorrigirTodos() {
        // Only loaded products are checked here, while itemResumo counts pending configuration
        // over every listed name, so the two counts can differ.
        List<String> comPendencia = new ArrayList<>();
        for (LoadedProduct produto : loader.getProductManager().getLoaded()) {
            if (!loader.getProductManager().getPendenciasDeConfig(produto.getName()).isEmpty()) {
                comPendencia.add(produto.getName());
            }
        }

        if (comPendencia.isEmpty()) {
            return item("GRAY_DYE", ChatColor.GRAY + "Corrigir todos",
                    List.of(ChatColor.DARK_GRAY + "Nenhum plugin com",
                            ChatColor.DARK_GRAY + "configuração incompleta."));
        }

        // Sorted by lower-case name so the list is alphabetical regardless of case.
        comPendencia.sort(Comparator.comparing(String::toLowerCase));

        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + "Completa a configuração e recarrega");
        // The number comes first, in white, followed by the label.
        lore.add(ChatColor.WHITE + String.valueOf(comPendencia.size()) + ChatColor.GRAY + " plugin(s):");
        lore.addAll(listaCurta(comPendencia, ChatColor.YELLOW));
        lore.add("");
        lore.add(ChatColor.DARK_GRAY + "Uma cópia de cada arquivo fica como .bak");
        lore.add(ChatColor.YELLOW + "Clique para corrigir todos");

        return item("YELLOW_DYE", ChatColor.YELLOW + "Corrigir todos", lore);
    }

    /**
     * Carregar todos, na barra da lista. Liga os plugins da licenca que
     * ainda nao estao carregados, sem reiniciar o servidor.
     */
    private ItemStack itemCarregarTodos() {
        // The names come from the loader. Only their count and order are used here, to label the
        // button.
        List<String> foraDoAr = loader.nomesParaCarregar();

        if (foraDoAr.isEmpty()) {
            return item("GRAY_DYE", ChatColor.GRAY + "Carregar todos",
                    List.of(ChatColor.DARK_GRAY + "Todos os plugins da licença",
                            ChatColor.DARK_GRAY + "já estão carregados."));
        }

        // Sorted by lower-case name before listing.
        foraDoAr.sort(Comparator.comparing(String::toLowerCase));

        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + "Liga de uma vez " + ChatColor.WHITE + foraDoAr.size()
                + ChatColor.GRAY + " plugin(s) sem reiniciar:");
        lore.addAll(listaCurta(foraDoAr, ChatColor.GREEN));
        lore.add("");
        lore.add(ChatColor.GREEN + "Clique para carregar todos");

        return item("LIME_DYE", ChatColor.GREEN + "Carregar todos", lore);
    }

    /**
     * Lists up to eight names as bullets in the given colour. Eleven names give eight bullets plus
     * " e mais 3...", and an empty list gives no lines.
     */
    private List<String> listaCurta(List<String> nomes, ChatColor cor) {
        List<String> linhas = new ArrayList<>();
        int mostrados = Math.min(nomes.size(), 8);
        for (int i = 0; i < mostrados; i++) {
            linhas.add(cor + " • " + ChatColor.WHITE + nomes.get(i));
        }
        if (nomes.size() > mostrados) {
            linhas.add(ChatColor.DARK_GRAY + " e mais " + (nomes.size() - mostrados) + "...");
        }
        return linhas;
    }

    /* ------------------------------------------------------------ plugin */

    public void abrirPlugin(Player jogador, String nome) {
        // a ficha e o editor usam a caixa do proprio plugin, venha o nome digitado ou da licenca
        String canonico = loader.nomeCanonico(nome);
        // When the loader knows the canonical spelling it replaces the given name, so Tela.plugin
        // and every lookup below use that spelling.
        if (canonico != null) nome = canonico;
        // The page number has no meaning on the plugin panel and is fixed at 0.
        Tela tela = new Tela(Tipo.PLUGIN, nome, 0);
        Inventory inv = Bukkit.createInventory(tela, 36, ChatColor.DARK_AQUA + nome);
        tela.inventario = inv;

        // The state is read once when the panel opens. The panel does not refresh by itself, and
        // every action reopens it to show the new state.
        LoadedProduct produto = loader.getProductManager().get(nome);
        String falha = loader.getProductManager().getFalha(nome);
        List<String> pendencias = loader.getProductManager().getPendenciasDeConfig(nome);
        // Loaded means the product manager returns a product for this name.
        boolean carregado = produto != null;

        /* Fundo de vidro cinza em todos os slots. */
        preencherFundo(inv);

        /* Cabecalho centralizado na primeira fileira. */
        inv.setItem(4, itemDoPlugin(nome));

        // The update button is always present. Only its last lore line changes, telling whether
        // the licensed version is newer.
        inv.setItem(SLOT_ATUALIZAR, item("ANVIL", ChatColor.AQUA + "Atualizar",
                List.of(ChatColor.GRAY + "Baixa a versão que a licença",
                        ChatColor.GRAY + "resolve agora e reinicia o plugin.",
                        "",
                        loader.temAtualizacao(nome)
                                ? ChatColor.GREEN + "Há versão nova: v" + loader.versaoLicenciada(nome)
                                : ChatColor.DARK_GRAY + "Já está na versão da licença.")));

        // The toggle slot shows the action for the current state: unload when loaded, load
        // otherwise.
        if (carregado) {
            inv.setItem(SLOT_LIGA_DESLIGA, item("REDSTONE_BLOCK", ChatColor.RED + "Descarregar",
                    List.of(ChatColor.GRAY + "Desliga o plugin agora.",
                            ChatColor.DARK_GRAY + "Volta no próximo start do servidor.")));
        } else {
            inv.setItem(SLOT_LIGA_DESLIGA, item("EMERALD_BLOCK", ChatColor.GREEN + "Carregar",
                    List.of(ChatColor.GRAY + "Liga o plugin sem reiniciar o servidor.")));
        }

        // With a recorded failure the report is word-wrapped into lore lines. Otherwise a gray
        // placeholder stays in the slot.
        inv.setItem(SLOT_ERRO, falha == null
                ? item("GRAY_DYE", ChatColor.GRAY + "Sem erros",
                        List.of(ChatColor.DARK_GRAY + "Este plugin não registrou falhas."))
                : item("BOOK", ChatColor.GOLD + "Relatório de erro", quebrar(falha)));

        // The files button is placed even when the editor is null. The click then shows the
        // version warning instead.
        inv.setItem(SLOT_ARQUIVOS, item("WRITABLE_BOOK", ChatColor.AQUA + "Editar arquivos",
                List.of(ChatColor.GRAY + "Abre os .yml deste plugin",
                        ChatColor.GRAY + "para editar aqui mesmo, no livro.",
                        "",
                        ChatColor.DARK_GRAY + "Salva com backup e recarrega o plugin.",
                        ChatColor.YELLOW + "Clique para ver os arquivos")));

        // The config slot lists up to five pending items through loreDasPendencias, and a click
        // prints all of them in chat.
        inv.setItem(SLOT_CONFIG, pendencias.isEmpty()
                ? item("LIME_DYE", ChatColor.GREEN + "Configuração completa",
                        List.of(ChatColor.DARK_GRAY + "Os arquivos do servidor têm",
                                ChatColor.DARK_GRAY + "tudo que esta versão espera."))
                : item("YELLOW_DYE", ChatColor.YELLOW + "Configuração incompleta",
                        loreDasPendencias(pendencias)));

        /* So aparece quando tem o que corrigir. */
        if (!pendencias.isEmpty()) {
            // When there is nothing pending the slot keeps the background pane, and cliqueNoPlugin
            // checks again before correcting.
            inv.setItem(SLOT_CORRIGIR, item("CAULDRON", ChatColor.GREEN + "Corrigir configuração",
                    List.of(ChatColor.GRAY + "Acrescenta nos arquivos do servidor",
                            ChatColor.GRAY + "tudo que falta, com o valor padrão.",
                            "",
                            ChatColor.DARK_GRAY + "O que você já configurou não muda.",
                            ChatColor.DARK_GRAY + "Uma cópia .bak é guardada antes.",
                            "",
                            ChatColor.YELLOW + "Clique para corrigir e recarregar")));
        }

        // Back always returns to the first page of the list.
        inv.setItem(SLOT_VOLTAR, item("RED_DYE", ChatColor.WHITE + "Voltar", List.of()));

        jogador.openInventory(inv);
    }

    /**
     * Sets one gray pane named " " in every slot, which the buttons then overwrite. The panes are
     * not air, so clicks on them reach cliqueNoPlugin and end in its default branch.
     */
    private void preencherFundo(Inventory inv) {
        ItemStack vidro = item("GRAY_STAINED_GLASS_PANE", " ", List.of());
        for (int slot = 0; slot < inv.getSize(); slot++) {
            inv.setItem(slot, vidro);
        }
    }

    /* ------------------------------------------------------------ cliques */

    @EventHandler(priority = EventPriority.HIGHEST)
    public void aoClicar(InventoryClickEvent evento) {
        // Inventories not owned by a Tela (other plugins' menus, chests) give null here and are
        // left alone.
        Tela tela = telaDe(evento.getInventory());
        if (tela == null) {
            return;
        }

        // The event is cancelled before any other check, with both the flag and a DENY result.
        // Even clicks by non-players, or in the player's own half while this menu is open, cannot
        // move items.
        evento.setCancelled(true);
        evento.setResult(Event.Result.DENY);
        if (!(evento.getWhoClicked() instanceof Player jogador)) {
            return;
        }
        // Resends the inventory on the next tick so the client drops any item it showed as moved
        // by the cancelled click.
        org.bukkit.Bukkit.getScheduler().runTask(loader.casca(), jogador::updateInventory);

        ItemStack clicado = evento.getCurrentItem();
        // Empty slots and air do nothing, which also covers arrows left out on the first or last
        // page.
        if (clicado == null || clicado.getType() == Material.AIR) {
            return;
        }

        /* Clique no inventario do proprio jogador: ignora. */
        if (evento.getRawSlot() >= evento.getInventory().getSize()) {
            return;
        }

        // The screen type decides the handler. PLUGIN is the remaining case, handled in the else
        // branch.
        if (tela.tipo == Tipo.LISTA) {
            cliqueNaLista(jogador, tela, evento.getRawSlot(), clicado);
        } else if (tela.tipo == Tipo.LICENCA) {
            cliqueNaLicenca(jogador, tela, evento.getRawSlot());
        } else {
            cliqueNoPlugin(jogador, tela, evento.getRawSlot());
        }
    }

    /**
     * Cliques na tela de arquivos do editor: voltar ao plugin ou pedir o
     * livro de um arquivo.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void aoClicarNosArquivos(InventoryClickEvent evento) {
        // Handles only screens owned by the file editor's holder. aoClicar returns early for
        // these, so each click is handled by exactly one of the two handlers.
        Object holder = DonoDoInventario.holder(evento.getInventory());
        if (!(holder instanceof EditorDeArquivos.Tela tela)) {
            return;
        }

        // The same lock as in aoClicar: cancel first, then resync the client on the next tick.
        evento.setCancelled(true);
        evento.setResult(Event.Result.DENY);
        if (!(evento.getWhoClicked() instanceof Player jogador)) {
            return;
        }
        org.bukkit.Bukkit.getScheduler().runTask(loader.casca(), jogador::updateInventory);

        ItemStack clicado = evento.getCurrentItem();
        if (clicado == null || clicado.getType() == Material.AIR) {
            return;
        }
        if (evento.getRawSlot() >= evento.getInventory().getSize()) {
            return;
        }

        // Items without a display name carry no file name and are ignored.
        ItemMeta meta = clicado.getItemMeta();
        if (meta == null || !meta.hasDisplayName()) {
            return;
        }

        /* O botao de voltar fica no quinto slot a partir do fim. */
        if (evento.getRawSlot() == evento.getInventory().getSize() - 5) {
            // Slot size-5 is the back button. In a 54-slot screen that is slot 49, and clicking it
            // reopens the plugin panel for the screen's plugin.
            abrirPlugin(jogador, tela.plugin);
            return;
        }
        // Only the writable-book material marks a file entry. Any other item is ignored.
        if (clicado.getType() != Materiais.de("WRITABLE_BOOK")) {
            return;
        }
        // The editor can be absent while its screen still gets clicked, so the warning is shown
        // instead.
        if (editor == null) {
            avisarSemEditor(jogador);
            return;
        }

        /* O nome do item e o nome do arquivo. */
        editor.entregarLivro(jogador, tela.plugin, ChatColor.stripColor(meta.getDisplayName()));
    }

    /**
     * Tells the player that the editor needs 1.14 or newer and shows the running server version.
     */
    private void avisarSemEditor(Player jogador) {
        jogador.sendMessage(ChatColor.RED + "O editor de arquivos precisa de um servidor 1.14 ou mais novo.");
        jogador.sendMessage(ChatColor.GRAY + "  Este servidor é " + VersaoDoServidor.texto()
                + ". Edite os arquivos direto na pasta do plugin.");
    }

    /**
     * Drags over one of these menus are always cancelled, so items cannot be spread into it. The
     * client is then resynced as for clicks.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void aoArrastar(InventoryDragEvent evento) {
        if (telaDe(evento.getInventory()) == null) {
            return;
        }
        evento.setCancelled(true);
        if (evento.getWhoClicked() instanceof Player jogador) {
            org.bukkit.Bukkit.getScheduler().runTask(loader.casca(), jogador::updateInventory);
        }
    }

    /**
     * A null inventory or any other holder type gives null. Only MenuPlugins screens return their
     * Tela.
     */
    private Tela telaDe(Inventory inventario) {
        return inventario != null && DonoDoInventario.holder(inventario) instanceof Tela tela ? tela : null;
    }

    /**
     * The order of the checks matters. Arrows, batch buttons and the license button all sit in the
     * bottom row, so they are tested before the slot >= 45 cut-off.
     */
    private void cliqueNaLista(Player jogador, Tela tela, int slot, ItemStack clicado) {
        // The page is only moved by one. abrirLista clamps it, so a stale page number still opens
        // a valid page.
        if (slot == SLOT_ANTERIOR) {
            abrirLista(jogador, tela.pagina - 1);
            return;
        }
        if (slot == SLOT_PROXIMA) {
            abrirLista(jogador, tela.pagina + 1);
            return;
        }
        /* Botoes de lote: rodam o comando correspondente. */
        if (slot == SLOT_ATUALIZAR_TODOS || slot == SLOT_CORRIGIR_TODOS || slot == SLOT_CARREGAR_TODOS) {
            // The gray title prefix marks a disabled batch button. A missing meta is treated as
            // disabled too.
            ItemMeta meta = clicado.getItemMeta();
            if (meta == null || meta.getDisplayName().startsWith(ChatColor.GRAY.toString())) {
                return; /* botao cinza: nada a fazer */
            }
            // The menu is closed before the command runs, so its output is seen in chat.
            jogador.closeInventory();
            /* Marca a pagina para o comando reabrir a lista ao terminar. */
            reabrirAposLote.put(jogador.getUniqueId(), tela.pagina);
            // Maps the button to its subcommand: 45 update all, 46 correct all, 47 load all.
            jogador.performCommand(slot == SLOT_ATUALIZAR_TODOS ? "renvovan atualizar todos"
                    : slot == SLOT_CORRIGIR_TODOS ? "renvovan corrigir todos"
                    : "renvovan carregar todos");
            // Clears the entry in case the command never claimed it, so a later command typed in
            // chat does not reopen the list.
            reabrirAposLote.remove(jogador.getUniqueId());
            return;
        }
        // Opens the license screen at its first page. The account is fetched asynchronously before
        // it appears.
        if (slot == SLOT_LICENCA) {
            abrirLicenca(jogador, 0);
            return;
        }
        // The remaining bottom-row slots (summary, the Vault warning, empty slots) have no action.
        if (slot >= POR_PAGINA) {
            return;
        }

        // The plugin name is recovered from the display name. itemDoPlugin sets it to a colour
        // code plus the name, so stripping the colours leaves the name.
        ItemMeta meta = clicado.getItemMeta();
        if (meta == null || !meta.hasDisplayName()) {
            return;
        }
        abrirPlugin(jogador, ChatColor.stripColor(meta.getDisplayName()));
    }

    /**
     * The name comes from the holder, set when abrirPlugin built the panel.
     */
    private void cliqueNoPlugin(Player jogador, Tela tela, int slot) {
        String nome = tela.plugin;

        switch (slot) {
            // Update closes the menu and reopens the panel from the loader's callback, whether or
            // not it worked.
            case SLOT_ATUALIZAR -> {
                jogador.sendMessage(prefixo() + ChatColor.YELLOW + "Atualizando " + nome + "...");
                jogador.closeInventory();
                loader.atualizar(nome, jogador, ok -> reabrir(jogador, nome));
            }

            case SLOT_LIGA_DESLIGA -> {
                // Unloading returns at once, so the panel is reopened immediately with a success
                // or failure message. Loading is done with a callback and reopens the panel from
                // there.
                if (loader.getProductManager().get(nome) != null) {
                    boolean ok = loader.descarregar(nome);
                    jogador.sendMessage(prefixo() + (ok
                            ? ChatColor.GREEN + nome + " descarregado."
                            : ChatColor.RED + "Não foi possível descarregar " + nome + "."));
                    abrirPlugin(jogador, nome);
                } else {
                    jogador.sendMessage(prefixo() + ChatColor.YELLOW + "Carregando " + nome + "...");
                    jogador.closeInventory();
                    loader.carregar(nome, jogador, ok -> reabrir(jogador, nome));
                }
            }

            // Hands the player to the editor's file list for this plugin, or shows the warning
            // when there is no editor.
            case SLOT_ARQUIVOS -> {
                if (editor == null) {
                    avisarSemEditor(jogador);
                    return;
                }
                editor.abrirLista(jogador, nome);
            }

            /* O relatorio de erro e a lista do que falta na configuracao
               aparecem resumidos no lore. Estes dois botoes escrevem tudo
               no chat, linha por linha. */
            case SLOT_ERRO -> {
                // The failure is read again at click time. If it was cleared since the panel
                // opened, nothing is printed.
                String falha = loader.getProductManager().getFalha(nome);
                if (falha == null) {
                    return;
                }
                jogador.sendMessage(prefixo() + ChatColor.GOLD + "Último erro de " + nome + ":");
                for (String linha : quebrar(falha)) {
                    // Strips the gray that quebrar added, then prints each wrapped line indented
                    // in gray.
                    jogador.sendMessage(ChatColor.GRAY + "  " + ChatColor.stripColor(linha));
                }
                jogador.sendMessage(ChatColor.DARK_GRAY + "  A pilha completa está no console do servidor.");
            }

            case SLOT_CONFIG -> {
                // Read again at click time. An empty list prints nothing.
                List<String> pendencias = loader.getProductManager().getPendenciasDeConfig(nome);
                if (pendencias.isEmpty()) {
                    return;
                }
                jogador.sendMessage(prefixo() + ChatColor.YELLOW + "Faltando na configuração de " + nome + ":");
                for (String pendencia : pendencias) {
                    jogador.sendMessage(ChatColor.GRAY + "  • " + pendencia);
                }
                jogador.sendMessage(ChatColor.DARK_GRAY + "  Enquanto faltar, o plugin usa o valor padrão que vem no jar.");
            }

            // The background pane here is not air, so the click still arrives, which is why the
            // case checks for pending items again.
            case SLOT_CORRIGIR -> {
                // Sem pendencias o slot e so o vidro do fundo.
                if (!loader.getProductManager().getPendenciasDeConfig(nome).isEmpty()) {
                    corrigirConfiguracao(jogador, nome);
                }
            }
            // Returns to page 0, not the page the player came from.
            case SLOT_VOLTAR -> abrirLista(jogador, 0);
            // The header, the panes and any other slot do nothing.
            default -> {
            }
        }
    }

    /**
     * The returned list describes each change written. Empty means nothing was written.
     */
    private void corrigirConfiguracao(Player jogador, String nome) {
        List<String> feitos = loader.getProductManager().corrigirConfig(nome);

        // Nothing changed, so there is no reload. The message points to a YAML error as a possible
        // cause.
        if (feitos.isEmpty()) {
            jogador.sendMessage(prefixo() + ChatColor.YELLOW
                    + "Nada foi alterado — pode ser arquivo com erro de YAML, que precisa de correção manual.");
            return;
        }

        jogador.sendMessage(prefixo() + ChatColor.GREEN + "Configuração de " + nome + " completada:");
        for (String feito : feitos) {
            jogador.sendMessage(ChatColor.GRAY + "  • " + feito);
        }
        jogador.sendMessage(ChatColor.DARK_GRAY + "  Cópia do arquivo original salva como .bak");

        /* Recarrega para o plugin passar a ler o que acabamos de escrever. */
        jogador.sendMessage(prefixo() + ChatColor.YELLOW + "Recarregando " + nome + " para valer...");
        // The reload only happens after real changes. The menu closes, and the panel reopens from
        // the reload callback.
        jogador.closeInventory();
        loader.recarregar(nome, jogador, ok -> reabrir(jogador, nome));
    }

    /* ------------------------------------------------------------ volta */

    /**
     * Devolve a tarefa que reabre a lista na pagina de onde o jogador
     * disparou o lote, ou null se o lote nao veio do menu.
     */
    public Runnable reaberturaDoLote(CommandSender sender) {
        // Only players can get a reopen task. Other senders, such as the console, get null.
        if (!(sender instanceof Player jogador)) {
            return null;
        }
        // Removing the entry consumes it, so one batch click gives at most one reopen.
        Integer pagina = reabrirAposLote.remove(jogador.getUniqueId());
        if (pagina == null) {
            return null;
        }
        // The returned task checks that the player is online when it runs, then opens the list
        // through runTask, so it lands on the main thread whichever thread runs the task.
        return () -> {
            if (!jogador.isOnline()) {
                return;
            }
            org.bukkit.Bukkit.getScheduler().runTask(loader.casca(), () -> abrirLista(jogador, pagina));
        };
    }

    /** Reabre o painel do plugin quando a acao terminar. */
    private void reabrir(Player jogador, String nome) {
        // A player who left while the action ran gets nothing reopened.
        if (!jogador.isOnline()) {
            return;
        }
        // Always goes through runTask, so the panel opens on the main thread one tick later.
        org.bukkit.Bukkit.getScheduler().runTask(loader.casca(), () -> abrirPlugin(jogador, nome));
    }

    /* ------------------------------------------------------------ itens */

    private ItemStack itemDoPlugin(String nome) {
        // Combines four sources: the loaded product, the recorded failure, the licensed version
        // and the count of pending config items.
        LoadedProduct produto = loader.getProductManager().get(nome);
        String falha = loader.getProductManager().getFalha(nome);
        String licenciada = loader.versaoLicenciada(nome);
        int pendentes = loader.getProductManager().getPendenciasDeConfig(nome).size();

        String vidro;
        String estado;

        // Colour precedence: not loaded is red, then an update is blue, then pending config or an
        // error is yellow, else lime. A loaded plugin with both an update and pending items shows
        // blue, and the pending count still appears in the lore.
        if (produto == null) {
            vidro = "RED_STAINED_GLASS_PANE";
            estado = falha != null ? ChatColor.RED + "Falhou ao carregar" : ChatColor.RED + "Descarregado";
        } else if (loader.temAtualizacao(nome)) {
            vidro = "LIGHT_BLUE_STAINED_GLASS_PANE";
            estado = ChatColor.AQUA + "Atualização disponível";
        } else if (pendentes > 0 || falha != null) {
            vidro = "YELLOW_STAINED_GLASS_PANE";
            // When both apply, pending config wins the status text over a recorded error. The
            // error still gets its own lore line below.
            estado = pendentes > 0 ? ChatColor.YELLOW + "Carregado, com pendências"
                    : ChatColor.YELLOW + "Carregado, com erro registrado";
        } else {
            vidro = "LIME_STAINED_GLASS_PANE";
            estado = ChatColor.GREEN + "Carregado";
        }

        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + "Estado: " + estado);

        // The licensed version only appears when it differs from the loaded one. A plugin that is
        // not loaded shows the licensed version alone.
        if (produto != null) {
            lore.add(ChatColor.GRAY + "Versão: " + ChatColor.WHITE + "v" + produto.getLicensedVersion());
            if (licenciada != null && !licenciada.equals(produto.getLicensedVersion())) {
                lore.add(ChatColor.GRAY + "Na licença: " + ChatColor.AQUA + "v" + licenciada);
            }
            // Authors are joined with commas, and an empty list adds no line.
            List<String> autores = produto.getDescription().getAuthors();
            if (!autores.isEmpty()) {
                lore.add(ChatColor.GRAY + "Autor: " + ChatColor.WHITE + String.join(", ", autores));
            }
        } else if (licenciada != null) {
            lore.add(ChatColor.GRAY + "Na licença: " + ChatColor.WHITE + "v" + licenciada);
        }

        if (falha != null) {
            lore.add("");
            lore.add(ChatColor.GOLD + "Tem relatório de erro");
        }

        if (pendentes > 0) {
            lore.add(ChatColor.YELLOW + "Configuração: " + pendentes + " item(ns) faltando");
        }

        /* Saiu da licenca: mostra quanto falta para descarregar. */
        Long segundos = loader.segundosAteDescarregar(nome);
        // A null value means the plugin is not scheduled for removal.
        if (segundos != null) {
            lore.add("");
            // Whole minutes by long division, at least 1: 30 s shows 1 min, 150 s shows 2 min.
            lore.add(ChatColor.RED + "Saiu da licença — descarrega em "
                    + Math.max(1, segundos / 60) + " min");
            lore.add(ChatColor.DARK_GRAY + "Marque de novo no painel para cancelar.");
        }

        lore.add("");
        lore.add(ChatColor.YELLOW + "Clique para gerenciar");

        // The name is red when not loaded and white otherwise. The click handler strips the colour
        // either way.
        return item(vidro, (produto == null ? ChatColor.RED : ChatColor.WHITE) + nome, lore);
    }

    private ItemStack itemResumo(List<String> nomes) {
        // The loaded count comes from the manager's count(), while the other counts walk the given
        // names. "Licenciados" is nomes.size, which also includes loaded names that are not on the
        // license.
        int carregados = loader.getProductManager().count();
        int atualizaveis = 0;
        int comPendencia = 0;
        for (String nome : nomes) {
            if (loader.temAtualizacao(nome)) {
                atualizaveis++;
            }
            // Pending config is counted for every listed name, loaded or not.
            if (!loader.getProductManager().getPendenciasDeConfig(nome).isEmpty()) {
                comPendencia++;
            }
        }

        return item("NETHER_STAR", ChatColor.AQUA + "RenvoVan",
                List.of(
                        ChatColor.GRAY + "Licenciados: " + ChatColor.WHITE + nomes.size(),
                        ChatColor.GRAY + "Carregados: " + ChatColor.GREEN + carregados,
                        ChatColor.GRAY + "Com atualização: " + ChatColor.AQUA + atualizaveis,
                        ChatColor.GRAY + "Config incompleta: " + (comPendencia > 0 ? ChatColor.YELLOW : ChatColor.GRAY) + comPendencia,
                        "",
                        ChatColor.DARK_GRAY + "Verde carregado · azul atualização · vermelho fora"));
    }

    /**
     * Shows up to five pending items, each cut to 44 characters. Seven items give five bullets
     * plus " e mais 2...".
     */
    private List<String> loreDasPendencias(List<String> pendencias) {
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + "O servidor não tem tudo que esta");
        lore.add(ChatColor.GRAY + "versão do plugin espera ler:");
        lore.add("");
        int mostradas = Math.min(pendencias.size(), 5);
        for (int i = 0; i < mostradas; i++) {
            lore.add(ChatColor.YELLOW + " • " + ChatColor.GRAY + encurtar(pendencias.get(i)));
        }
        if (pendencias.size() > mostradas) {
            lore.add(ChatColor.DARK_GRAY + " e mais " + (pendencias.size() - mostradas) + "...");
        }
        lore.add("");
        lore.add(ChatColor.DARK_GRAY + "O padrão do jar é usado no lugar.");
        lore.add(ChatColor.YELLOW + "Clique para ver a lista completa");
        return lore;
    }

    /**
     * Text of 44 characters or fewer is unchanged. A 50-character text becomes its first 41
     * characters plus "...", 44 in total.
     */
    private String encurtar(String texto) {
        return texto.length() <= 44 ? texto : texto.substring(0, 41) + "...";
    }

    /**
     * Builds the stack from a modern material name through Materiais. If the item has no meta it
     * comes back without name or lore.
     */
    private ItemStack item(String nomeModerno, String nome, List<String> lore) {
        ItemStack item = Materiais.item(nomeModerno);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(nome);
            // An empty lore list is not set, so items like the arrows carry no lore at all.
            if (!lore.isEmpty()) {
                meta.setLore(lore);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /* ---------------------------------------------- plugins da conta */

    /** Ultima lista de plugins da conta lida sem erro. */
    private volatile List<LicenseClient.PluginDaConta> ultimaConta = new ArrayList<>();

    /** Nomes da conta que estao fora da licenca deste servidor. */
    public List<String> nomesForaDaLicenca() {
        // Reads the cache from the last successful buscarConta. Before any such call it returns an
        // empty list.
        List<String> nomes = new ArrayList<>();
        for (LicenseClient.PluginDaConta p : ultimaConta) {
            // Skips plugins already on the license and those the account no longer owns.
            if (!p.naLicenca && !p.semPosse) {
                nomes.add(p.nome);
            }
        }
        return nomes;
    }

    /**
     * Consulta os plugins da conta. Quando a resposta vem sem erro, guarda
     * a lista em ultimaConta.
     */
    public LicenseClient.PluginsDaConta buscarConta() {
        // Without a license client this builds an error response, and the cache is left as it was.
        LicenseClient cliente = loader.getLicenseClient();
        if (cliente == null) {
            return new LicenseClient.PluginsDaConta("A licença ainda não foi lida.",
                    null, false, new ArrayList<>());
        }
        // abrirLicenca calls this off the main thread.
        LicenseClient.PluginsDaConta conta = cliente.pluginsDaConta();
        if (conta.erro == null) {
            // The cache is replaced only on success, so an error keeps the previous list. The
            // field is volatile, so other threads see the new reference.
            ultimaConta = conta.plugins;
        }
        return conta;
    }

    /**
     * The page is passed through to montarLicenca, which clamps it after the list size is known.
     */
    public void abrirLicenca(Player jogador, int pagina) {
        /* Uma consulta de rede, fora da thread principal. Abrir o inventario
           depois, de volta, porque o Bukkit nao abre inventario de fora dela. */
        org.bukkit.Bukkit.getScheduler().runTaskAsynchronously(loader.casca(), () -> {
            // This runs on an async thread, so the request does not hold up the server tick.
            LicenseClient.PluginsDaConta conta = buscarConta();
            org.bukkit.Bukkit.getScheduler().runTask(loader.casca(), () -> {
                // The player may have left while the request ran.
                if (!jogador.isOnline()) {
                    return;
                }
                // On error only a chat message is sent, and no screen opens.
                if (conta.erro != null) {
                    jogador.sendMessage(prefixo() + ChatColor.RED + conta.erro);
                    return;
                }
                montarLicenca(jogador, conta, pagina);
            });
        });
    }

    /**
     * Sorts a copy, so the response's own list keeps its order.
     */
    private void montarLicenca(Player jogador, LicenseClient.PluginsDaConta conta, int pagina) {
        List<LicenseClient.PluginDaConta> lista = new ArrayList<>(conta.plugins);
        /* Carregados primeiro, depois na licenca fora do ar, depois os de
           fora; dentro de cada grupo os do tipo da licenca vem na frente,
           e depois a ordem alfabetica. */
        lista.sort(Comparator
                .comparingInt((LicenseClient.PluginDaConta p) -> grupoNaLicenca(p))
                .thenComparing(p -> !p.doTipo)
                .thenComparing(p -> p.nome.toLowerCase()));

        // The same 45-per-page math and clamping as the plugin list.
        int paginas = Math.max(1, (int) Math.ceil(lista.size() / (double) POR_PAGINA));
        int atual = Math.max(0, Math.min(pagina, paginas - 1));

        Tela tela = new Tela(Tipo.LICENCA, null, atual);
        // The sorted list is kept on the holder. cliqueNaLicenca maps page*45+slot back into this
        // exact order.
        tela.conta = lista;
        Inventory inv = Bukkit.createInventory(tela, 54,
                ChatColor.DARK_AQUA + "Plugins da licença " + ChatColor.DARK_GRAY
                        + "(" + (atual + 1) + "/" + paginas + ")");
        tela.inventario = inv;

        int inicio = atual * POR_PAGINA;
        for (int i = 0; i < POR_PAGINA && inicio + i < lista.size(); i++) {
            // The license type is passed so entries of that type can be labelled.
            inv.setItem(i, itemDaConta(lista.get(inicio + i), conta.tipo));
        }

        if (atual > 0) {
            inv.setItem(SLOT_ANTERIOR, item("ARROW", ChatColor.WHITE + "Página anterior", List.of()));
        }
        if (atual < paginas - 1) {
            inv.setItem(SLOT_PROXIMA, item("ARROW", ChatColor.WHITE + "Próxima página", List.of()));
        }
        // On this screen slot 45 is the back button, since the batch buttons only exist on the
        // list.
        inv.setItem(SLOT_LICENCA_VOLTAR, item("RED_DYE", ChatColor.WHITE + "Voltar", List.of()));

        /* Quantos estao na licenca, e o aviso de pausa. */
        long na = lista.stream().filter(p -> p.naLicenca).count();
        // The summary lore: license id and type when present, counts on and off, then either the
        // paused notice or the usage hints.
        List<String> lore = new ArrayList<>();
        if (conta.licenca != null && !conta.licenca.isEmpty()) {
            lore.add(ChatColor.GRAY + "Licença: " + ChatColor.WHITE + conta.licenca);
        }
        if (conta.tipo != null && !conta.tipo.isEmpty()) {
            lore.add(ChatColor.GRAY + "Tipo: " + ChatColor.GOLD + conta.tipo);
        }
        // Off the license is every entry not marked naLicenca, lista.size minus na.
        lore.add(ChatColor.GREEN + String.valueOf(na) + ChatColor.GRAY + " na licença"
                + " · " + ChatColor.WHITE + String.valueOf(lista.size() - na) + ChatColor.GRAY + " fora");
        lore.add("");
        // When the license is paused, the hints are replaced by the payment notice.
        if (conta.pausada) {
            lore.add(ChatColor.RED + "Licença pausada por pagamento em atraso:");
            lore.add(ChatColor.RED + "nada pode ser alterado até pagar.");
        } else {
            lore.add(ChatColor.GRAY + "Clique num plugin para pôr ou tirar.");
            lore.add(ChatColor.DARK_GRAY + "Pôr baixa e carrega; tirar descarrega.");
            lore.add("");
            lore.add(ChatColor.DARK_GRAY + "Ordem: carregados, depois fora do ar,");
            lore.add(ChatColor.DARK_GRAY + (conta.tipo != null && !conta.tipo.isEmpty()
                    ? "depois os de fora; os de " + conta.tipo + " na frente."
                    : "depois os de fora da licença."));
        }
        // The summary book sits in the centre of the bottom row, the same slot as on the list.
        inv.setItem(SLOT_RESUMO, item("BOOK", ChatColor.AQUA + "Plugins da conta", lore));

        jogador.openInventory(inv);
    }

    /** 0 carregado, 1 na licenca fora do ar, 2 os de fora. Define a ordem. */
    private int grupoNaLicenca(LicenseClient.PluginDaConta p) {
        // Loaded counts first even for a plugin no longer on the license. For example, loaded
        // gives 0, on the license but not loaded gives 1, and the rest give 2.
        if (loader.getProductManager().get(p.nome) != null) {
            return 0;
        }
        return p.naLicenca ? 1 : 2;
    }

    private ItemStack itemDaConta(LicenseClient.PluginDaConta p, String tipo) {
        // Loaded state is read from the manager at build time to pick the label.
        boolean carregado = loader.getProductManager().get(p.nome) != null;
        List<String> lore = new ArrayList<>();
        // Entries on the license get a lime dye and a remove hint. A no-longer-owned warning takes
        // the place of the subscription note.
        if (p.naLicenca) {
            lore.add(ChatColor.GREEN + "Na licença"
                    + (carregado ? ChatColor.GRAY + " · carregado" : ChatColor.GRAY + " · fora do ar"));
            if (p.semPosse) {
                lore.add(ChatColor.RED + "A conta não tem mais este plugin.");
            } else if (p.assinatura) {
                lore.add(ChatColor.AQUA + "Pela assinatura");
            }
            if (p.doTipo && tipo != null) {
                lore.add(ChatColor.GOLD + "Plugin de " + tipo);
            }
            lore.add("");
            lore.add(ChatColor.YELLOW + "Clique para tirar da licença");
            return item("LIME_DYE", ChatColor.GREEN + p.nome, lore);
        }
        // Entries off the license get a gray dye and name. Clicks on this screen use the index,
        // not the name, so the gray does not disable anything here.
        lore.add(ChatColor.GRAY + "Fora da licença");
        if (p.assinatura) {
            lore.add(ChatColor.AQUA + "Pela assinatura");
        }
        if (p.doTipo && tipo != null) {
            lore.add(ChatColor.GOLD + "Plugin de " + tipo);
        }
        lore.add("");
        lore.add(ChatColor.YELLOW + "Clique para pôr na licença");
        return item("GRAY_DYE", ChatColor.GRAY + p.nome, lore);
    }

    private void cliqueNaLicenca(Player jogador, Tela tela, int slot) {
        // The arrows call abrirLicenca, which fetches the account again rather than reusing the
        // stored list.
        if (slot == SLOT_ANTERIOR) {
            abrirLicenca(jogador, tela.pagina - 1);
            return;
        }
        if (slot == SLOT_PROXIMA) {
            abrirLicenca(jogador, tela.pagina + 1);
            return;
        }
        // Back goes to the first page of the plugin list.
        if (slot == SLOT_LICENCA_VOLTAR) {
            abrirLista(jogador, 0);
            return;
        }
        // Bottom-row slots, or a holder without a list, are not entries.
        if (slot >= POR_PAGINA || tela.conta == null) {
            return;
        }
        // Page 1, slot 3 maps to index 48 of the sorted list.
        int indice = tela.pagina * POR_PAGINA + slot;
        // Slots past the last entry on the final page are ignored.
        if (indice >= tela.conta.size()) {
            return;
        }
        LicenseClient.PluginDaConta p = tela.conta.get(indice);

        /* Inverte o estado na licenca e reabre esta pagina ao terminar. */
        int pagina = tela.pagina;
        // The menu is closed during the change. The callback reopens the same page, which is
        // fetched fresh.
        jogador.closeInventory();
        alterarNaLicenca(jogador, p.nome, !p.naLicenca, () -> abrirLicenca(jogador, pagina));
    }

    /**
     * Troca se o plugin esta na licenca deste servidor e executa o que
     * decorre disso: tirar descarrega agora, pôr carrega.
     *
     * Roda a consulta de rede fora da thread principal e devolve a
     * continuidade para la.
     *
     * <p>Ao pôr, avisa se o plugin depende de outros que nao estao na
     * licenca.
     */
    public void alterarNaLicenca(CommandSender sender, String nome, boolean ativar, Runnable depois) {
        // This message goes out at once on the caller's thread, before the request starts.
        sender.sendMessage(prefixo() + ChatColor.YELLOW
                + (ativar ? "Pondo " + nome + " na licença..." : "Tirando " + nome + " da licença..."));

        // The license change runs on an async thread, and all messages and loads after it are sent
        // back to the main thread.
        org.bukkit.Bukkit.getScheduler().runTaskAsynchronously(loader.casca(), () -> {
            LicenseClient cliente = loader.getLicenseClient();
            // Without a client this makes a failed result with a message, so the main-thread code
            // below handles it like any other failure.
            LicenseClient.AlteracaoNaLicenca r = cliente == null
                    ? new LicenseClient.AlteracaoNaLicenca(false, "A licença ainda não foi lida.", nome, new ArrayList<>())
                    : cliente.alterarNaLicenca(nome, ativar);

            /* Deu certo: revalida a licenca para o estado novo valer. */
            if (r.sucesso) loader.revalidar();

            // Back on the main thread, the outcome decides which messages to send and whether to
            // load or unload.
            org.bukkit.Bukkit.getScheduler().runTask(loader.casca(), () -> {
                // On failure the error is sent and depois still runs, so the license screen
                // reopens.
                if (!r.sucesso) {
                    sender.sendMessage(prefixo() + ChatColor.RED + r.mensagem);
                    if (depois != null) {
                        depois.run();
                    }
                    return;
                }
                sender.sendMessage(prefixo() + ChatColor.GREEN + r.mensagem);

                // Uses r.nome, the name in the result, for every later lookup instead of the
                // argument.
                if (ativar) {
                    // When enabled, lists any dependencies still off the license and points to the
                    // ativar command.
                    if (!r.faltam.isEmpty()) {
                        sender.sendMessage(prefixo() + ChatColor.YELLOW
                                + r.nome + " depende de " + String.join(", ", r.faltam)
                                + ", que não está na licença. Use /renvovan ativar <plugin>.");
                    }
                    // If the plugin is not loaded, loading starts and depois runs from its
                    // callback. The return stops it from also running at the bottom.
                    if (loader.getProductManager().get(r.nome) == null) {
                        sender.sendMessage(prefixo() + ChatColor.YELLOW + "Carregando " + r.nome + "...");
                        loader.carregar(r.nome, sender, ok -> {
                            if (depois != null) {
                                depois.run();
                            }
                        });
                        return;
                    }
                } else if (loader.getProductManager().get(r.nome) != null) {
                    // Unloading only happens when the plugin is loaded, and a failed unload sends
                    // no message.
                    if (loader.descarregar(r.nome)) {
                        sender.sendMessage(prefixo() + ChatColor.GREEN + r.nome + " descarregado.");
                    }
                }
                // Any case that did not start a load runs the continuation here.
                if (depois != null) {
                    depois.run();
                }
            });
        });
    }

    /* ------------------------------------------------------------ auxiliares */

    /**
     * Os nomes da licenca mais os carregados que nao estao nela, em ordem
     * alfabetica.
     */
    private List<String> nomesOrdenados() {
        // Starts from the licensed names and adds each loaded product whose name matches none of
        // them ignoring case, so a plugin loaded but off the license still appears.
        List<String> nomes = new ArrayList<>(loader.nomesLicenciados());
        for (LoadedProduct produto : loader.getProductManager().getLoaded()) {
            if (nomes.stream().noneMatch(n -> n.equalsIgnoreCase(produto.getName()))) {
                nomes.add(produto.getName());
            }
        }
        // The final order ignores case, so "abc" and "Abd" sort together.
        nomes.sort(Comparator.comparing(String::toLowerCase));
        return nomes;
    }

    /** Quebra o texto em linhas de cerca de 40 colunas, por palavra. */
    private List<String> quebrar(String texto) {
        // Words of nine characters add ten each (with the space). After four the line is 40 long,
        // and the fifth would pass 40, so lines hold four words (39 characters after trim).
        List<String> linhas = new ArrayList<>();
        StringBuilder atual = new StringBuilder();
        // Splits on single spaces. Doubled spaces give empty words that only add a space, which
        // trim removes at line ends.
        for (String palavra : texto.split(" ")) {
            // A line is closed before a word that would push it past 40 characters. Each word is
            // kept whole, so a single long word can still make a line longer than 40; an empty
            // line is never closed.
            if (atual.length() > 0 && atual.length() + palavra.length() > 40) {
                linhas.add(ChatColor.GRAY + atual.toString().trim());
                atual.setLength(0);
            }
            atual.append(palavra).append(' ');
        }
        // The last partial line is added if anything is left over. An empty input gives one blank
        // gray line.
        if (atual.length() > 0) {
            linhas.add(ChatColor.GRAY + atual.toString().trim());
        }
        return linhas;
    }

    /**
     * The WHITE code after the bold name also ends the bold, so the message text that follows is
     * plain.
     */
    private String prefixo() {
        return ChatColor.AQUA + "" + ChatColor.BOLD + "RenvoVan" + ChatColor.WHITE + " ";
    }

    /**
     * Decides which click handler a screen uses.
     */
    private enum Tipo { LISTA, PLUGIN, LICENCA }

    /** Guarda em qual tela o jogador esta, para o clique saber o que fazer. */
    private static final class Tela implements InventoryHolder {
        /**
         * The screen type, the plugin name (set only on PLUGIN, null otherwise) and the page
         * (always 0 on PLUGIN).
         */
        private final Tipo tipo;
        private final String plugin;
        private final int pagina;
        /**
         * Assigned just after createInventory, since the holder has to exist first.
         */
        private Inventory inventario;
        /** So a tela de licenca preenche; guardada para o clique reusar. */
        private List<LicenseClient.PluginDaConta> conta;

        /**
         * The list of account plugins is left null and set only by montarLicenca.
         */
        private Tela(Tipo tipo, String plugin, int pagina) {
            this.tipo = tipo;
            this.plugin = plugin;
            this.pagina = pagina;
        }

        /**
         * Returns the inventory the opener stored, which is null only in the short gap before the
         * assignment.
         */
        @Override
        public Inventory getInventory() {
            return inventario;
        }
    }
}
