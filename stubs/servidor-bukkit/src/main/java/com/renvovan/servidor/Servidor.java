// Servidor substituto: faz o papel do servidor Minecraft para os jars de plugins/ (e do cliente dos
// jogadores). Roda pela linha de comando (java -jar, linhas na entrada padrao) ou dentro de um teste.
package com.renvovan.servidor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.jul.Log4jBridgeHandler;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.util.Vector;

/**
 * O servidor substituto.
 *
 * <p>Linhas aceitas (no console ou em {@link #executar}): um comando do console (sem a barra), ou
 * {@code join <nick> [admin]}, {@code as <nick> <comando>}, {@code click <nick> <slot>},
 * {@code chat <nick> <texto>}, {@code book <nick> <pagina>|<pagina>...} ({@code \n} quebra a linha),
 * {@code quit <nick>}, {@code wait <ticks>} e {@code stop}; {@code entities} lista as entidades do mundo e
 * {@code interact <nick> <n>} e o clique direito do jogador na entidade {@code n} dessa lista.
 *
 * <p>Num teste: {@code new Servidor()}, {@link #iniciar(File)}, {@link #executar(String)} (devolve o que
 * foi impresso), {@link #esperar(String, long)} para o que chega depois, e {@link #parar()}.
 */
public final class Servidor {

    private static final long MS_POR_TICK = 50;

    private final Saida saida;
    private final LinkedBlockingQueue<Runnable> fila = new LinkedBlockingQueue<>();
    private final Object relogio = new Object();
    private long ticksCompletos;
    private volatile boolean pararPedido;
    private volatile boolean rodando;
    private ServidorBukkit bukkit;
    private Thread principal;
    private ConsoleDoLog log;
    /** Ate onde a saida ja foi devolvida por executar/esperar/passarTicks. */
    private int lido;

    public Servidor() {
        this(System.out);
    }

    /** @param destino onde imprimir (alem de guardar para {@link #saida()}) */
    public Servidor(PrintStream destino) {
        this.saida = new Saida(destino);
    }

    public static void main(String[] args) throws Exception {
        Servidor servidor = new Servidor();
        servidor.iniciar(new File("."));
        Thread leitor = new Thread(() -> {
            try (BufferedReader entrada = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String linha;
                while (servidor.rodando() && (linha = entrada.readLine()) != null) {
                    if (!linha.isBlank()) {
                        servidor.executar(linha);
                    }
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
            // fim da entrada: o servidor para
            servidor.parar();
        }, "Console");
        leitor.setDaemon(true);
        leitor.start();
        servidor.aguardarFim();
        System.exit(0);
    }

    /** Liga o servidor com os plugins de {@code <pasta>/plugins}: onLoad de todos, depois onEnable. */
    public synchronized void iniciar(File pastaDeTrabalho) {
        if (principal != null) {
            throw new IllegalStateException("O servidor ja foi iniciado");
        }
        if (Bukkit.getServer() != null) {
            throw new IllegalStateException("Ja ha um servidor rodando nesta JVM; pare-o antes");
        }
        ligarLog();
        bukkit = new ServidorBukkit(this, saida);
        Bukkit.setServer(bukkit);
        pararPedido = false;
        rodando = true;
        synchronized (relogio) {
            ticksCompletos = 0;
        }
        CompletableFuture<Void> partida = new CompletableFuture<>();
        principal = new Thread(() -> laco(new File(pastaDeTrabalho, "plugins"), partida), "Server thread");
        bukkit.definirThreadPrincipal(principal);
        principal.start();
        try {
            partida.join();
        } catch (CompletionException e) {
            aguardarFim();
            throw new IllegalStateException("O servidor nao subiu", e.getCause());
        }
        if (pararPedido) {
            // um plugin pediu Bukkit.shutdown() durante a partida
            aguardarFim();
        }
    }

    /** Para o servidor: onDisable dos plugins, fim das tarefas. */
    public void parar() {
        pararPedido = true;
        if (Thread.currentThread() != principal) {
            aguardarFim();
        }
    }

    public boolean rodando() {
        return rodando;
    }

    /** O Server que os plugins veem. */
    public ServidorBukkit bukkit() {
        return bukkit;
    }

    /** O jogador online com esse nick, ou null. */
    public Jogador jogador(String nick) {
        return bukkit == null ? null : bukkit.online(nick);
    }

    /** Tudo o que foi impresso desde o inicio. */
    public String saida() {
        return saida.trecho(0);
    }

    /**
     * Roda uma linha como no console e devolve o que foi impresso enquanto ela rodava na thread
     * principal e durante o tick seguinte (as tarefas que ela agendou para o proximo tick entram).
     */
    public synchronized String executar(String linha) {
        int inicio = saida.tamanho();
        saida.imprimir("> " + linha);
        String[] partes = linha.trim().split("\\s+", 2);
        String comando = partes[0].toLowerCase(Locale.ROOT);
        if (!rodando) {
            saida.imprimir("[servidor] o servidor esta parado");
        } else if (comando.equals("stop")) {
            parar();
        } else if (comando.equals("wait")) {
            passarTicks(numero(partes.length > 1 ? partes[1] : "", 20));
        } else if (comando.equals("chat")) {
            // o chat chega numa thread que nao e a principal, como no servidor
            Thread conversa = new Thread(() -> protegido(() -> chat(partes.length > 1 ? partes[1] : "")), "Chat Thread");
            conversa.start();
            try {
                conversa.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            aguardarTicks(2);
        } else {
            long[] tick = new long[1];
            FutureTask<Void> tarefa = new FutureTask<>(() -> {
                tick[0] = bukkit.agendador().tickAtual();
                linhaNaPrincipal(linha);
                return null;
            });
            fila.add(tarefa);
            try {
                tarefa.get();
                aguardarAte(tick[0] + 2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                saida.imprimir("[servidor] erro: " + e.getCause());
            } catch (CancellationException e) {
                saida.imprimir("[servidor] o servidor parou antes de rodar a linha");
            }
        }
        lido = saida.tamanho();
        return saida.trecho(inicio, lido);
    }

    /**
     * Espera (ate o prazo) que o texto impresso desde a ultima leitura (o fim do ultimo executar,
     * esperar ou passarTicks) contenha {@code trecho} e devolve esse texto (tambem quando o prazo acaba
     * sem ele).
     */
    public synchronized String esperar(String trecho, long milissegundos) {
        long fim = System.currentTimeMillis() + milissegundos;
        String texto = saida.trecho(lido);
        while (!texto.contains(trecho) && System.currentTimeMillis() < fim) {
            try {
                Thread.sleep(MS_POR_TICK);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            texto = saida.trecho(lido);
        }
        lido += texto.length();
        return texto;
    }

    /** Deixa passar {@code ticks} ticks e devolve o que foi impresso desde a ultima leitura. */
    public synchronized String passarTicks(int ticks) {
        aguardarTicks(ticks);
        String texto = saida.trecho(lido);
        lido += texto.length();
        return texto;
    }

    // --- a thread principal ---------------------------------------------------------------------

    private void laco(File pastaDePlugins, CompletableFuture<Void> partida) {
        long tick = 0;
        try {
            long comeco = System.nanoTime();
            bukkit.getLogger().info("Subindo o servidor substituto (Minecraft 1.21.4)");
            Files.createDirectories(pastaDePlugins.toPath());
            desligarBStats(pastaDePlugins);
            bukkit.plugins().carregar(pastaDePlugins);
            bukkit.plugins().ligarTodos();
            bukkit.getLogger().info(String.format(Locale.ROOT, "Pronto (%.3fs)",
                    (System.nanoTime() - comeco) / 1e9));
            partida.complete(null);
            while (!pararPedido) {
                long inicio = System.nanoTime();
                bukkit.agendador().avancar(tick);
                Runnable r;
                while ((r = fila.poll()) != null) {
                    protegido(r);
                }
                bukkit.agendador().rodarVencidas();
                tick++;
                synchronized (relogio) {
                    ticksCompletos = tick;
                    relogio.notifyAll();
                }
                long resto = MS_POR_TICK - (System.nanoTime() - inicio) / 1_000_000;
                if (resto > 0) {
                    Thread.sleep(resto);
                }
            }
        } catch (Throwable e) {
            bukkit.getLogger().log(Level.SEVERE, "Erro na thread principal do servidor", e);
            partida.completeExceptionally(e);
        } finally {
            encerrar();
        }
    }

    private void encerrar() {
        try {
            bukkit.getLogger().info("Parando o servidor");
            bukkit.plugins().desligarTodos();
            bukkit.agendador().encerrar();
            for (Player jogador : bukkit.getOnlinePlayers()) {
                bukkit.desconectar((Jogador) jogador);
            }
        } catch (Throwable e) {
            bukkit.getLogger().log(Level.SEVERE, "Erro ao parar o servidor", e);
        } finally {
            for (Runnable r : new ArrayList<>(fila)) {
                if (r instanceof FutureTask<?> f) {
                    f.cancel(false);
                }
            }
            fila.clear();
            Bukkit.setServer(null);
            desligarLog();
            synchronized (relogio) {
                rodando = false;
                relogio.notifyAll();
            }
        }
    }

    void pedirParada() {
        pararPedido = true;
    }

    private void protegido(Runnable r) {
        try {
            r.run();
        } catch (Throwable e) {
            bukkit.getLogger().log(Level.SEVERE, "Erro ao rodar uma linha do console", e);
        }
    }

    private void aguardarFim() {
        Thread t = principal;
        if (t == null) {
            return;
        }
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            if (principal == t) {
                principal = null;
            }
        }
    }

    private void aguardarTicks(int ticks) {
        long alvo;
        synchronized (relogio) {
            alvo = ticksCompletos + ticks;
        }
        aguardarAte(alvo);
    }

    private void aguardarAte(long alvo) {
        synchronized (relogio) {
            while (rodando && ticksCompletos < alvo) {
                try {
                    relogio.wait(MS_POR_TICK * 4);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    // --- as linhas -------------------------------------------------------------------------------

    private void linhaNaPrincipal(String linha) {
        String[] p = linha.trim().split("\\s+", 3);
        String comando = p[0].toLowerCase(Locale.ROOT);
        if (Arrays.asList("join", "as", "click", "book", "quit", "interact").contains(comando)) {
            String argumento = p.length > 2 ? p[2] : "";
            Jogador jogador = p.length > 1 ? bukkit.online(p[1]) : null;
            if (comando.equals("join")) {
                if (p.length < 2) {
                    host("uso: join <nick> [admin]");
                } else if (jogador != null) {
                    host(jogador.getName() + " ja esta online");
                } else {
                    entrar(p[1], argumento.equalsIgnoreCase("admin"));
                }
            } else if (jogador == null) {
                host(p.length < 2 ? "falta o nick" : p[1] + " nao esta online");
            } else if (comando.equals("as")) {
                bukkit.dispatchCommand(jogador, argumento.startsWith("/") ? argumento.substring(1) : argumento);
            } else if (comando.equals("click")) {
                clicar(jogador, numero(argumento, -1));
            } else if (comando.equals("book")) {
                assinarLivro(jogador, argumento);
            } else if (comando.equals("interact")) {
                interagir(jogador, numero(argumento, -1));
            } else {
                sair(jogador);
            }
            return;
        }
        if (comando.equals("entities")) {
            List<Entity> entidades = bukkit.getWorlds().get(0).getEntities();
            for (int i = 0; i < entidades.size(); i++) {
                host(i + ": " + ChatColor.stripColor(entidades.get(i).toString()));
            }
            return;
        }
        String doConsole = linha.trim().startsWith("/") ? linha.trim().substring(1) : linha.trim();
        bukkit.dispatchCommand(bukkit.getConsoleSender(), doConsole);
    }

    private void entrar(String nick, boolean admin) {
        Jogador jogador = bukkit.conectar(nick, admin);
        PlayerJoinEvent evento = new PlayerJoinEvent(jogador, ChatColor.YELLOW + nick + " entrou no jogo");
        bukkit.getPluginManager().callEvent(evento);
        anunciar(evento.getJoinMessage());
    }

    private void sair(Jogador jogador) {
        PlayerQuitEvent evento = new PlayerQuitEvent(jogador, ChatColor.YELLOW + jogador.getName() + " saiu do jogo");
        bukkit.getPluginManager().callEvent(evento);
        bukkit.desconectar(jogador);
        anunciar(evento.getQuitMessage());
    }

    /** Mensagem para o console e todos os jogadores. */
    private void anunciar(String mensagem) {
        if (mensagem == null || mensagem.isEmpty()) {
            return;
        }
        bukkit.getLogger().info(mensagem);
        for (Player p : bukkit.getOnlinePlayers()) {
            p.sendMessage(mensagem);
        }
    }

    /** Clique esquerdo num slot da janela aberta; se ninguem cancelar, o item vai para o cursor. */
    private void clicar(Jogador jogador, int slot) {
        Janela janela = jogador.janelaDeMenu();
        if (janela == null) {
            host(jogador.getName() + " nao tem inventario aberto");
            return;
        }
        if (slot < 0) {
            host("uso: click <nick> <slot>");
            return;
        }
        // The click is always a left PICKUP_ALL with slot type CONTAINER, even on an empty slot or
        // a hotbar slot, where Bukkit would report the action NOTHING or the slot type QUICKBAR.
        InventoryClickEvent evento = new InventoryClickEvent(janela, InventoryType.SlotType.CONTAINER, slot,
                ClickType.LEFT, InventoryAction.PICKUP_ALL);
        bukkit.getPluginManager().callEvent(evento);
        ItemStack item = janela.getItem(slot);
        if (!evento.isCancelled() && item != null && jogador.janelaDeMenu() == janela) {
            janela.tirar(slot);
            janela.setCursor(item);
            jogador.mostrar("pegou " + Inventario.descrever(item));
        }
    }

    /** Clique direito numa entidade da lista de entities: o cliente manda os dois eventos, como no jogo. */
    private void interagir(Jogador jogador, int n) {
        List<Entity> entidades = bukkit.getWorlds().get(0).getEntities();
        if (n < 0 || n >= entidades.size()) {
            host("uso: interact <nick> <n> (n da lista de entities)");
            return;
        }
        Entity alvo = entidades.get(n);
        // The clicked position is always the fixed vector (0, 1, 0), whereas a real client sends
        // the point on the entity where its look ray hit.
        bukkit.getPluginManager().callEvent(new PlayerInteractAtEntityEvent(jogador, alvo, new Vector(0, 1, 0)));
        bukkit.getPluginManager().callEvent(new PlayerInteractEntityEvent(jogador, alvo));
    }

    /** O jogador escreve as paginas no livro da mao e assina. */
    private void assinarLivro(Jogador jogador, String paginas) {
        ItemStack mao = jogador.getInventory().getItemInMainHand();
        if (mao.getType() != Material.WRITABLE_BOOK || !(mao.getItemMeta() instanceof BookMeta antes)) {
            host(jogador.getName() + " nao esta com um livro na mao");
            return;
        }
        BookMeta depois = antes.clone();
        depois.setPages(Arrays.asList(paginas.replace("\\n", "\n").split("\\|", -1)));
        int slot = jogador.getInventory().getHeldItemSlot();
        PlayerEditBookEvent evento = new PlayerEditBookEvent(jogador, slot, antes, depois, true);
        bukkit.getPluginManager().callEvent(evento);
        if (!evento.isCancelled()) {
            ItemStack assinado = mao.clone();
            // The book always becomes a written book, even if a handler called setSigning(false);
            // Bukkit then keeps a writable book with the new pages.
            assinado.setType(Material.WRITTEN_BOOK);
            assinado.setItemMeta(evento.getNewBookMeta());
            jogador.getInventory().setItem(slot, assinado);
            jogador.mostrar("assinou o livro");
        }
    }

    /** Chat (fora da thread principal): evento, e a linha vai a todos se ninguem cancelar. */
    private void chat(String resto) {
        String[] p = resto.split("\\s+", 2);
        Jogador jogador = bukkit.online(p[0]);
        if (jogador == null || p.length < 2) {
            host(jogador == null ? "uso: chat <nick> <texto> (com o jogador online)" : "falta o texto");
            return;
        }
        AsyncPlayerChatEvent evento = new AsyncPlayerChatEvent(true, jogador, p[1],
                new LinkedHashSet<>(bukkit.getOnlinePlayers()));
        bukkit.getPluginManager().callEvent(evento);
        if (evento.isCancelled()) {
            return;
        }
        // The format gets getName(), while CraftBukkit passes the player's display name.
        String linha = String.format(evento.getFormat(), jogador.getName(), evento.getMessage());
        bukkit.getLogger().info(linha);
        for (Player destino : evento.getRecipients()) {
            destino.sendMessage(linha);
        }
    }

    private void host(String mensagem) {
        saida.imprimir("[servidor] " + mensagem);
    }

    private static int numero(String texto, int padrao) {
        try {
            return Integer.parseInt(texto.trim());
        } catch (NumberFormatException e) {
            return padrao;
        }
    }

    /** Um servidor de teste nao manda metricas: o bStats ja encontra a config dele desligada. */
    private static void desligarBStats(File pastaDePlugins) throws IOException {
        File config = new File(pastaDePlugins, "bStats/config.yml");
        if (!config.exists()) {
            Files.createDirectories(config.getParentFile().toPath());
            Files.writeString(config.toPath(), "enabled: false\nserverUuid: 00000000-0000-0000-0000-000000000000\n"
                    + "logFailedRequests: false\nlogSentData: false\nlogResponseStatusText: false\n");
        }
    }

    // --- log: JUL -> log4j -> console ------------------------------------------------------------

    private void ligarLog() {
        Log4jBridgeHandler.install(true, null, true);
        LoggerContext contexto = (LoggerContext) LogManager.getContext(false);
        LoggerConfig raiz = contexto.getConfiguration().getRootLogger();
        for (String nome : new ArrayList<>(raiz.getAppenders().keySet())) {
            raiz.removeAppender(nome);
        }
        log = new ConsoleDoLog(saida);
        log.start();
        raiz.addAppender(log, org.apache.logging.log4j.Level.INFO, null);
        raiz.setLevel(org.apache.logging.log4j.Level.INFO);
        contexto.updateLoggers();
    }

    private void desligarLog() {
        if (log == null) {
            return;
        }
        LoggerContext contexto = (LoggerContext) LogManager.getContext(false);
        contexto.getConfiguration().getRootLogger().removeAppender(log.getName());
        contexto.updateLoggers();
        log.stop();
        log = null;
    }
}
