package com.renvovan.loader.menu;

import com.renvovan.loader.RenvoVanBootstrap;
import com.renvovan.loader.VersaoDoServidor;
import com.renvovan.loader.compat.CompatBarraDeAcao;
import com.renvovan.loader.compat.Materiais;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Edita os arquivos {@code .yml} dos plugins dentro do jogo.
 *
 * <p>Cada arquivo abre num <b>livro e pena</b> colocado na mão principal
 * do jogador. Arquivos grandes demais, com linhas longas demais ou que
 * precisariam de páginas demais são recusados com uma mensagem.
 *
 * <p>O texto digitado passa por {@link YamlConfiguration#loadFromString}
 * antes de qualquer coisa ser gravada; um YAML inválido é recusado e o
 * texto volta no livro para correção.
 *
 * <p>Uma cópia {@code .bak} do original é guardada antes de cada
 * gravação, e em seguida o plugin é recarregado.
 */
public final class EditorDeArquivos implements Listener {

    /** Marca usada em servidores anteriores à 1.14, feita de caracteres
     *  de cor invisíveis na lore, já que lá não há dados persistentes. */
    private static final String MARCA_LEGADA = "" + ChatColor.BLACK + ChatColor.MAGIC + "sp:";

    /** Limite de caracteres de uma página, incluindo a quebra de linha.
     *  Uma linha que não caiba numa página faz o arquivo ser recusado. */
    private static final int CARACTERES_POR_PAGINA = 220;

    /** Número máximo de páginas que o livro pode ter. */
    private static final int MAXIMO_DE_PAGINAS = 100;

    private final RenvoVanBootstrap loader;
    private final NamespacedKey chavePlugin;
    private final NamespacedKey chaveArquivo;

    /** Guarda o que o jogador estava segurando para devolver depois,
     *  já que o livro é colocado na mão principal dele. */
    private final Map<UUID, ItemStack> itemGuardado = new HashMap<>();

    /** Qual arquivo (plugin e caminho relativo) cada jogador está
     *  editando agora. */
    private final Map<UUID, String[]> editandoAgora = new HashMap<>();

    public EditorDeArquivos(RenvoVanBootstrap loader) {
        this.loader = loader;
        this.chavePlugin = new NamespacedKey(loader.casca(), "editor_plugin");
        this.chaveArquivo = new NamespacedKey(loader.casca(), "editor_arquivo");
    }

    // --- lista ----------------------------------------------------------

    /** Mostra os arquivos de configuração do plugin informado. */
    public void abrirLista(Player jogador, String nomePlugin) {
        List<Path> arquivos = arquivosDe(nomePlugin);
        Tela tela = new Tela(nomePlugin);
        // One row per nine files, rounded up, with at least one and at most five rows. No files
        // gives 1 row, 10 files give (10 + 8) / 9 = 2 rows, and 45 or more files give 5. The extra
        // 9 slots are the bottom row for the back button, so sizes run from 18 to 54.
        int linhas = Math.max(1, Math.min(5, (arquivos.size() + 8) / 9));
        Inventory inv = Bukkit.createInventory(tela, linhas * 9 + 9,
                ChatColor.DARK_AQUA + "Arquivos de " + nomePlugin);
        tela.inventario = inv;

        File pasta = pastaDo(nomePlugin);
        // Only the first linhas * 9 files get a slot. With more than 45 files, the rest are left
        // out of the screen.
        for (int i = 0; i < arquivos.size() && i < linhas * 9; i++) {
            Path arquivo = arquivos.get(i);
            // Windows separators become '/' so the name shown and later used with new File(pasta,
            // relativo) looks the same on every system.
            String relativo = pasta.toPath().relativize(arquivo).toString().replace('\\', '/');
            inv.setItem(i, itemDoArquivo(relativo, arquivo.toFile()));
        }

        ItemStack voltar = Materiais.item("RED_DYE");
        ItemMeta meta = voltar.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.WHITE + "Voltar");
            voltar.setItemMeta(meta);
        }
        // The size minus 5 is the middle slot of the bottom row. For 54 slots that is slot 49.
        inv.setItem(inv.getSize() - 5, voltar);
        jogador.openInventory(inv);
    }

    private ItemStack itemDoArquivo(String relativo, File arquivo) {
        long tamanho = arquivo.length();
        // This test must agree with emPaginas. A line is refused there when length + 1 > 220, that
        // is length >= 220, which is exactly what "< CARACTERES_POR_PAGINA" lets through. The 22
        // 000 bytes match 100 pages of 220 characters. A read error in maiorLinha gives
        // Integer.MAX_VALUE, so an unreadable file shows as too big.
        boolean cabe = tamanho <= 22_000 && maiorLinha(arquivo) < CARACTERES_POR_PAGINA;

        List<String> lore = new ArrayList<>();
        // Integer division: any file under 1024 bytes shows as 0 KB.
        lore.add(ChatColor.GRAY + "Tamanho: " + ChatColor.WHITE + (tamanho / 1024) + " KB");
        lore.add(ChatColor.GRAY + "Linhas: " + ChatColor.WHITE + contarLinhas(arquivo));
        lore.add("");
        if (cabe) {
            lore.add(ChatColor.YELLOW + "Clique para editar no livro");
            lore.add(ChatColor.DARK_GRAY + "Uma cópia .bak é guardada antes.");
        } else {
            lore.add(ChatColor.RED + "Grande demais para o livro.");
            lore.add(ChatColor.DARK_GRAY + "Edite pelo painel da hospedagem.");
        }
        return item(cabe ? Materiais.de("WRITABLE_BOOK") : Materiais.de("PAPER"),
                ChatColor.WHITE + relativo, lore);
    }

    // --- abrir o livro --------------------------------------------------

    /**
     * Entrega um livro com o conteúdo do arquivo.
     * <p>O livro vai para a <b>mão principal do jogador</b>; o item que
     * estava ali é guardado e devolvido quando a edição termina.
     */
    public void entregarLivro(Player jogador, String nomePlugin, String relativo) {
        File arquivo = new File(pastaDo(nomePlugin), relativo);
        if (!arquivo.isFile()) {
            jogador.sendMessage(prefixo() + ChatColor.RED + "Arquivo não encontrado: " + relativo);
            return;
        }

        String conteudo;
        try {
            // CRLF becomes LF so that split("\n") leaves no '\r' counted in the line length or
            // sent to the book.
            conteudo = Files.readString(arquivo.toPath(), StandardCharsets.UTF_8)
                    .replace("\r\n", "\n");
        } catch (IOException e) {
            jogador.sendMessage(prefixo() + ChatColor.RED + "Não foi possível ler " + relativo
                    + ": " + e.getMessage());
            return;
        }

        List<String> paginas = emPaginas(conteudo);
        if (paginas == null) {
            jogador.sendMessage(prefixo() + ChatColor.RED + relativo
                    + " tem linha longa demais para o livro (limite de "
                    + (CARACTERES_POR_PAGINA - 1) + " caracteres por linha).");
            jogador.sendMessage(ChatColor.GRAY + "  Edite este arquivo pelo painel da hospedagem.");
            return;
        }
        if (paginas.size() > MAXIMO_DE_PAGINAS) {
            jogador.sendMessage(prefixo() + ChatColor.RED + relativo
                    + " é grande demais para caber num livro (" + paginas.size() + " páginas).");
            return;
        }

        ItemStack livro = new ItemStack(Materiais.de("WRITABLE_BOOK"));
        BookMeta meta = (BookMeta) livro.getItemMeta();
        meta.setPages(paginas);
        meta.setDisplayName(ChatColor.AQUA + nomePlugin + ChatColor.DARK_GRAY
                + " · " + ChatColor.WHITE + relativo);
        meta.setLore(List.of(
                ChatColor.GRAY + "Edite e clique em Concluído.",
                ChatColor.DARK_GRAY + "Sair sem concluir descarta as mudanças."));
        marcarOrigem(meta, nomePlugin, relativo);
        livro.setItemMeta(meta);

        // Fecha o menu antes de colocar o livro na mão.
        jogador.closeInventory();
        abrirLivro(jogador, livro, nomePlugin, relativo);
        jogador.sendMessage(prefixo() + ChatColor.GREEN + "Editando " + relativo + ".");
        jogador.sendMessage(ChatColor.GRAY + "  Ao terminar, clique em "
                + ChatColor.WHITE + "Concluído" + ChatColor.GRAY + ". Saindo com Esc, nada é salvo.");
    }

    /** Coloca o livro na mão principal, registra o arquivo em edição e
     *  avisa o jogador de que deve clicar com o botão direito. */
    private void abrirLivro(Player jogador, ItemStack livro, String nomePlugin, String relativo) {
        UUID id = jogador.getUniqueId();
        // The file is registered on every open, including a reopen after a failed save, so
        // aoEditar always finds the latest target.
        editandoAgora.put(id, new String[]{nomePlugin, relativo});

        // Só guarda o item da mão se ainda não houver um guardado, para
        // não guardar o próprio livro quando ele é reaberto.
        if (!itemGuardado.containsKey(id)) {
            ItemStack naMao = jogador.getInventory().getItemInMainHand();
            // The item is cloned so that later changes to the hand slot do not reach the saved
            // copy. An empty hand is stored as null, which still counts as a key for containsKey.
            itemGuardado.put(id, naMao == null ? null : naMao.clone());
        }
        jogador.getInventory().setItemInMainHand(livro);

        // The messages go out on the next tick, after the menu closed by entregarLivro has
        // finished closing, and only if the player is still online.
        Bukkit.getScheduler().runTask(loader.casca(), () -> {
            if (!jogador.isOnline()) {
                return;
            }
            CompatBarraDeAcao.enviar(jogador,
                    ChatColor.YELLOW + "Clique com o botão direito para editar");
            jogador.sendMessage(ChatColor.GRAY
                    + "  Clique com o botão direito com o livro na mão.");
        });
    }

    /** Devolve o item original quando a edição termina ou é cancelada. */
    private void devolverItemDaMao(Player jogador) {
        UUID id = jogador.getUniqueId();
        // With nothing stored there is no edit to finish. editandoAgora is left as it is in that
        // case.
        if (!itemGuardado.containsKey(id)) {
            return;
        }
        editandoAgora.remove(id);
        ItemStack original = itemGuardado.remove(id);
        // Se o livro ainda estiver na mão, o original volta para ela;
        // senão vai para o inventário.
        ItemStack naMao = jogador.getInventory().getItemInMainHand();
        if (naMao != null && ehNossoLivro(naMao)) {
            // If nothing was held before, original is null and the hand is simply emptied of the
            // book.
            jogador.getInventory().setItemInMainHand(original);
        } else if (original != null && original.getType() != Material.AIR) {
            jogador.getInventory().addItem(original);
        }
    }

    private boolean ehNossoLivro(ItemStack item) {
        if (item == null) {
            return false;
        }
        if (item.getType() != Materiais.de("WRITABLE_BOOK")
                && item.getType() != Materiais.de("WRITTEN_BOOK")) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        // A book with no origin mark is treated as an ordinary player book and is never touched.
        return meta != null && lerOrigem(meta instanceof BookMeta ? (BookMeta) meta : null) != null;
    }

    private void marcarOrigem(BookMeta meta, String nomePlugin, String relativo) {
        // From 1.14 on, the origin goes in persistent data. Older servers have none, so it goes in
        // an extra lore line with the hidden prefix.
        if (VersaoDoServidor.temPersistentData()) {
            meta.getPersistentDataContainer().set(chavePlugin, PersistentDataType.STRING, nomePlugin);
            meta.getPersistentDataContainer().set(chaveArquivo, PersistentDataType.STRING, relativo);
            return;
        }
        List<String> lore = meta.getLore() == null ? new ArrayList<>() : new ArrayList<>(meta.getLore());
        lore.add(MARCA_LEGADA + nomePlugin + "|" + relativo);
        meta.setLore(lore);
    }

    private String[] lerOrigem(BookMeta meta) {
        if (meta == null) {
            return null;
        }
        if (VersaoDoServidor.temPersistentData()) {
            String nomePlugin = meta.getPersistentDataContainer().get(chavePlugin, PersistentDataType.STRING);
            String relativo = meta.getPersistentDataContainer().get(chaveArquivo, PersistentDataType.STRING);
            return nomePlugin == null || relativo == null ? null : new String[]{nomePlugin, relativo};
        }
        if (meta.getLore() == null) {
            return null;
        }
        for (String linha : meta.getLore()) {
            if (!linha.startsWith(MARCA_LEGADA)) {
                continue;
            }
            // The limit of 2 splits only at the first '|'. Everything after it is the relative
            // path.
            String[] partes = linha.substring(MARCA_LEGADA.length()).split("\\|", 2);
            if (partes.length == 2) {
                return partes;
            }
        }
        return null;
    }

    // --- salvar ---------------------------------------------------------

    /** Chega quando o jogador clica em "Concluído" no livro. */
    @EventHandler
    public void aoEditar(PlayerEditBookEvent evento) {
        // Usa o arquivo registrado para o jogador; se não houver, tenta a
        // marca gravada no próprio livro.
        String[] doMapa = editandoAgora.get(evento.getPlayer().getUniqueId());
        // The per-player map takes priority. The mark in the book before editing is used only when
        // the map has no entry.
        String[] origem = doMapa != null ? doMapa : lerOrigem(evento.getPreviousBookMeta());
        if (origem == null) {
            return;
        }

        String nomePlugin = origem[0];
        String relativo = origem[1];
        Player jogador = evento.getPlayer();

        // A marca do livro só vale para quem pode usar o editor, e o arquivo tem de ficar dentro da
        // pasta de um plugin.
        File arquivo = new File(pastaDo(nomePlugin), relativo);
        if ((doMapa == null && !jogador.hasPermission("renvovan.admin")) || !dentroDaPasta(nomePlugin, arquivo)) {
            return;
        }

        // O livro não é alterado; o texto vai para o arquivo.
        evento.setCancelled(true);

        String conteudo = dePaginas(evento.getNewBookMeta().getPages());
        String erro = salvar(arquivo, conteudo);

        // The original item goes back to the hand while the book is still there; then the book
        // is taken out.
        devolverItemDaMao(jogador);
        tirarLivro(jogador);
        if (erro != null) {
            jogador.sendMessage(prefixo() + ChatColor.RED + "Não salvei " + relativo + ": " + erro);
            jogador.sendMessage(ChatColor.GRAY + "  Seu texto voltou no livro para corrigir.");
            // The typed pages, not the file's, go back in a new book so the player can fix the
            // YAML without losing what was written.
            devolverLivro(jogador, nomePlugin, relativo, evento.getNewBookMeta().getPages());
            return;
        }

        jogador.sendMessage(prefixo() + ChatColor.GREEN + relativo + " salvo. "
                + ChatColor.GRAY + "(cópia anterior em " + relativo + ".bak)");
        jogador.sendMessage(prefixo() + ChatColor.YELLOW + "Recarregando " + nomePlugin + "...");
        // Reloading only happens after a successful write, since both error paths return earlier.
        loader.recarregar(nomePlugin, jogador, null);
    }

    /** Trocar de slot encerra a edição: devolve o item original e tira
     *  o livro do inventário. */
    @EventHandler
    public void aoTrocarDeSlot(PlayerItemHeldEvent evento) {
        devolverItemDaMao(evento.getPlayer());
        tirarLivro(evento.getPlayer());
    }

    /** Abrir um inventário com o livro ainda na mão também encerra a
     *  edição. */
    @EventHandler
    public void aoAbrirInventario(InventoryOpenEvent evento) {
        if (!(evento.getPlayer() instanceof Player jogador)) {
            return;
        }
        // Only an open with the marked book still in hand ends the edit. Other inventory opens
        // leave it alone.
        if (ehNossoLivro(jogador.getInventory().getItemInMainHand())) {
            devolverItemDaMao(jogador);
            tirarLivro(jogador);
        }
    }

    /** Ao sair do servidor, o item original volta e o livro de edição é tirado do inventário. */
    @EventHandler
    public void aoSair(PlayerQuitEvent evento) {
        devolverItemDaMao(evento.getPlayer());
        tirarLivro(evento.getPlayer());
    }

    private String salvar(File arquivo, String conteudo) {
        // Valida antes de encostar no arquivo original. Gravar um YAML
        // quebrado aqui só seria notado na próxima inicialização, já com
        // o plugin fora do ar.
        try {
            // The result is discarded. Only the exception matters, and the file on disk is still
            // untouched at this point.
            new YamlConfiguration().loadFromString(conteudo);
        } catch (InvalidConfigurationException e) {
            // Only the first line of the parser message is kept, so the chat gets a single line. A
            // null message becomes a fixed text.
            String detalhe = e.getMessage() == null ? "formato inválido" : e.getMessage().split("\n")[0];
            return "o texto não é um YAML válido (" + detalhe + ")";
        }

        try {
            // The backup comes before the write. If the copy fails, the original is not written at
            // all. If the write fails after the copy, the .bak still holds the previous content.
            // Any older .bak is replaced each time.
            Files.copy(arquivo.toPath(),
                    new File(arquivo.getParentFile(), arquivo.getName() + ".bak").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            Files.writeString(arquivo.toPath(), conteudo, StandardCharsets.UTF_8);
            return null;
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    // --- utilidades -----------------------------------------------------

    private List<Path> arquivosDe(String nomePlugin) {
        File pasta = pastaDo(nomePlugin);
        if (!pasta.isDirectory()) {
            return List.of();
        }
        // The search goes at most three levels below the plugin folder.
        try (Stream<Path> caminhos = Files.walk(pasta.toPath(), 3)) {
            return caminhos.filter(Files::isRegularFile)
                    .filter(p -> p.toString().endsWith(".yml"))
                    .sorted(Comparator.comparing(Path::toString))
                    .toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    private File pastaDo(String nomePlugin) {
        return new File(loader.getDataFolder().getParentFile(), nomePlugin);
    }

    /** O arquivo fica dentro da pasta do plugin, e ela direto na pasta de plugins. */
    private boolean dentroDaPasta(String nomePlugin, File arquivo) {
        Path plugins = loader.getDataFolder().getParentFile().toPath().toAbsolutePath().normalize();
        Path pasta = pastaDo(nomePlugin).toPath().toAbsolutePath().normalize();
        return plugins.equals(pasta.getParent()) && arquivo.toPath().toAbsolutePath().normalize().startsWith(pasta);
    }

    private int maiorLinha(File arquivo) {
        try (Stream<String> linhas = Files.lines(arquivo.toPath(), StandardCharsets.UTF_8)) {
            return linhas.mapToInt(String::length).max().orElse(0);
        } catch (IOException | UncheckedIOException e) {
            // On a read error the result is as large as possible, so the file never counts as
            // fitting in a book.
            return Integer.MAX_VALUE;
        }
    }

    private int contarLinhas(File arquivo) {
        try (Stream<String> linhas = Files.lines(arquivo.toPath(), StandardCharsets.UTF_8)) {
            return (int) linhas.count();
        } catch (IOException | UncheckedIOException e) {
            // On a read error, 0 lines are shown instead of failing the whole list.
            return 0;
        }
    }

    /**
     * Quebra o texto em páginas sem partir linhas ao meio.
     * Retorna {@code null} se alguma linha não couber numa página, porque
     * cortar o texto em silêncio é pior do que recusar de uma vez.
     */
    private List<String> emPaginas(String conteudo) {
        List<String> paginas = new ArrayList<>();
        StringBuilder pagina = new StringBuilder();
        // The -1 limit keeps trailing empty strings. A file ending in "\n" yields a last empty
        // line, so the book keeps the final line break, and dePaginas trims the extra ones.
        for (String linha : conteudo.split("\n", -1)) {
            if (linha.length() + 1 > CARACTERES_POR_PAGINA) {
                return null;
            }
            // A line never crosses pages. Example: a page holding 200 characters and a
            // 30-character line give 200 + 30 + 1 = 231 > 220, so the page is closed and the line
            // starts a new one.
            if (pagina.length() + linha.length() + 1 > CARACTERES_POR_PAGINA) {
                paginas.add(pagina.toString());
                pagina.setLength(0);
            }
            pagina.append(linha).append('\n');
        }
        if (pagina.length() > 0) {
            paginas.add(pagina.toString());
        }
        // This guarantees the book always gets at least one page.
        if (paginas.isEmpty()) {
            paginas.add("");
        }
        return paginas;
    }

    /**
     * Junta as páginas de volta num texto. Cada página que não termine em
     * {@code \n} ganha um, para que a última linha de uma página não se
     * funda com a primeira da seguinte.
     */
    private String dePaginas(List<String> paginas) {
        StringBuilder texto = new StringBuilder();
        for (String pagina : paginas) {
            texto.append(pagina);
            // The length > 0 check keeps empty pages at the start from adding a line break to an
            // empty text.
            if (texto.length() > 0 && texto.charAt(texto.length() - 1) != '\n') {
                texto.append('\n');
            }
        }
        // Deixa no máximo uma quebra de linha no fim do texto.
        while (texto.length() > 1
                && texto.charAt(texto.length() - 1) == '\n'
                && texto.charAt(texto.length() - 2) == '\n') {
            texto.setLength(texto.length() - 1);
        }
        return texto.toString();
    }

    private void devolverLivro(Player jogador, String nomePlugin, String relativo,
                               List<String> paginas) {
        ItemStack livro = new ItemStack(Materiais.de("WRITABLE_BOOK"));
        BookMeta meta = (BookMeta) livro.getItemMeta();
        meta.setPages(paginas);
        meta.setDisplayName(ChatColor.AQUA + nomePlugin + ChatColor.DARK_GRAY
                + " · " + ChatColor.WHITE + relativo);
        marcarOrigem(meta, nomePlugin, relativo);
        livro.setItemMeta(meta);
        abrirLivro(jogador, livro, nomePlugin, relativo);
    }

    /** Tira do inventário inteiro todo livro marcado como livro de
     *  edição. */
    private void tirarLivro(Player jogador) {
        // This checks the whole inventory, not just the hand, so copies moved to other slots are
        // also removed.
        for (ItemStack item : jogador.getInventory().getContents()) {
            if (item == null) {
                continue;
            }
            // Only books carrying the origin mark (persistent data, or the lore line on older
            // servers) are removed.
            if (ehNossoLivro(item)) {
                jogador.getInventory().remove(item);
            }
        }
    }

    private ItemStack item(Material material, String nome, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(nome);
            if (!lore.isEmpty()) {
                meta.setLore(lore);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    private String prefixo() {
        return ChatColor.AQUA + "" + ChatColor.BOLD + "RenvoVan"
                + ChatColor.WHITE + " ";
    }

    /** Guarda o nome do plugin na tela aberta, para os cliques saberem
     *  qual plugin estão mexendo sem depender de leitura do título. */
    static final class Tela implements InventoryHolder {
        final String plugin;
        Inventory inventario;

        Tela(String plugin) {
            this.plugin = plugin;
        }

        /**
         * This returns the inventory assigned in abrirLista right after creation. Before that
         * assignment it is null.
         */
        @Override
        public Inventory getInventory() {
            return inventario;
        }
    }
}
