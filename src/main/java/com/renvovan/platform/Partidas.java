package com.renvovan.platform;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Partidas da rede.
 *
 * <p>Quando o jogo começa, o produto abre uma {@link Partida} aqui, registra
 * jogadores, mortes e eventos, e cada mudança é avisada aos {@link Ouvinte}s
 * registrados. As últimas partidas encerradas ficam guardadas em memória.</p>
 */
public final class Partidas {

    /** Quantas partidas encerradas ficam guardadas em memória. */
    private static final int HISTORICO = 300;

    /**
     * Active matches by id. Matches that have ended are moved to encerradas.
     */
    private static final Map<String, Partida> ativas = new ConcurrentHashMap<String, Partida>();
    /**
     * A player's current match. Holds at most one per UUID: joining another match overwrites it.
     */
    private static final Map<UUID, Partida> porJogador = new ConcurrentHashMap<UUID, Partida>();
    /**
     * Guarded by synchronized(encerradas), because LinkedList is not thread-safe.
     */
    private static final LinkedList<Partida> encerradas = new LinkedList<Partida>(); // mais nova primeiro
    /**
     * Keyed by product name, case-sensitive, so registering again replaces the earlier listener.
     */
    private static final Map<String, Ouvinte> ouvintes = new ConcurrentHashMap<String, Ouvinte>(); // por produto
    private static final Random sorteio = new Random();

    private Partidas() { }

    // ==================================================================
    // Modelos
    // ==================================================================

    /** Um jogador na partida: equipe e cor são definidas pelo produto. */
    public static final class Jogador {
        private final UUID uuid;
        private final String nome;
        private volatile String equipe;
        private volatile String cor;
        private volatile boolean vivo = true;
        private volatile boolean presente = true;
        private final long entrou = System.currentTimeMillis();

        Jogador(UUID uuid, String nome, String equipe, String cor) {
            this.uuid = uuid;
            this.nome = nome;
            this.equipe = equipe == null ? "" : equipe;
            this.cor = cor == null ? "" : cor;
        }

        public UUID getUuid() { return uuid; }
        public String getNome() { return nome; }
        public String getEquipe() { return equipe; }
        public String getCor() { return cor; }
        public boolean isVivo() { return vivo; }
        public boolean isPresente() { return presente; }
        public long getEntrou() { return entrou; }
    }

    /** Uma partida (viva ou encerrada). */
    public static final class Partida {
        private final String id;
        private final String dono;
        /**
         * ClassLoader de quem abriu a partida — usado por
         * {@link Partidas#esquecerClassLoader}; solto quando a partida termina.
         */
        private volatile ClassLoader classLoaderDoDono;
        private final String jogo;
        private final String arena;
        private final String modo;
        private final String mundo;
        private final File mapa; // pasta do mapa
        private final long inicio = System.currentTimeMillis();
        private volatile long fim; // 0 = ainda rolando
        private volatile String vencedor = "";
        /**
         * A synchronized map keeps join order; iterating it needs a lock on the map, as
         * getJogadores does.
         */
        private final Map<UUID, Jogador> jogadores = Collections.synchronizedMap(new LinkedHashMap<UUID, Jogador>());
        private final Map<String, String> dados = new ConcurrentHashMap<String, String>();

        Partida(String id, String dono, ClassLoader classLoaderDoDono, String jogo, String arena, String modo, String mundo, File mapa) {
            this.id = id;
            this.dono = dono;
            this.classLoaderDoDono = classLoaderDoDono;
            this.jogo = jogo;
            this.arena = arena == null ? "" : arena;
            this.modo = modo == null ? "" : modo;
            this.mundo = mundo == null ? "" : mundo;
            this.mapa = mapa;
        }

        public String getId() { return id; }
        public String getJogo() { return jogo; }
        public String getDono() { return dono; }
        public String getArena() { return arena; }
        public String getModo() { return modo; }
        public String getMundo() { return mundo; }
        /** Pasta do mapa (pode ser null). */
        public File getMapa() { return mapa; }
        public long getInicio() { return inicio; }
        /** 0 enquanto a partida está rolando. */
        public long getFim() { return fim; }
        public boolean isAtiva() { return fim == 0; }
        /** Duração em ms. */
        public long decorrido() { return (fim == 0 ? System.currentTimeMillis() : fim) - inicio; }
        /** Vencedor informado ao terminar; vazio se não houver. */
        public String getVencedor() { return vencedor; }

        public List<Jogador> getJogadores() {
            synchronized (jogadores) {
                return new ArrayList<Jogador>(jogadores.values());
            }
        }

        public Jogador jogador(UUID uuid) { return uuid == null ? null : jogadores.get(uuid); }

        // ---- Placar livre: pares chave/valor do produto ----

        public String dado(String chave) { return chave == null ? null : dados.get(chave); }
        public void setDado(String chave, String valor) {
            if (chave == null) return;
            if (valor == null) dados.remove(chave); else dados.put(chave, valor);
        }
        public Map<String, String> getDados() { return new LinkedHashMap<String, String>(dados); }
    }

    // ==================================================================
    // Ouvir o que acontece nas partidas
    // ==================================================================

    /**
     * Reações aos eventos das partidas. Um ouvinte por produto; exceções
     * lançadas pelo ouvinte são ignoradas.
     */
    public static abstract class Ouvinte {
        /** Partida abriu. */
        public void iniciou(Partida partida) { }
        /** Jogador entrou na partida (ou voltou a ela). */
        public void entrou(Partida partida, Jogador jogador) { }
        /** Jogador saiu da partida. */
        public void saiu(Partida partida, Jogador jogador) { }
        /** Estado de vida mudou. */
        public void vivo(Partida partida, Jogador jogador, boolean vivo) { }
        /** Morte com autor (assassino null = sem autor conhecido). */
        public void morte(Partida partida, Jogador vitima, Jogador assassino) { }
        /** Evento livre do produto. */
        public void evento(Partida partida, String tipo, String texto) { }
        /** Partida encerrou — último recado do ciclo de vida. */
        public void terminou(Partida partida) { }
    }

    /**
     * Registra o ouvinte do produto (um slot por produto). Registrar de novo
     * SUBSTITUI o anterior.
     */
    public static void ouvir(StarPlugin dono, Ouvinte ouvinte) {
        if (dono == null || ouvinte == null) return;
        ouvintes.put(dono.getName(), ouvinte);
    }

    public static void pararDeOuvir(StarPlugin dono) {
        if (dono == null) return;
        ouvintes.remove(dono.getName());
    }

    /** O produto tem ouvinte registrado? (sem diferenciar maiúsculas) */
    public static boolean temOuvinte(String produto) {
        if (produto == null) return false;
        for (String nome : ouvintes.keySet()) {
            if (nome.equalsIgnoreCase(produto)) return true;
        }
        return false;
    }

    // ==================================================================
    // Ciclo da partida (chamado pelo produto dono do jogo)
    // ==================================================================

    /**
     * A partida começou: abre, registra e avisa os ouvintes. {@code dono} é o
     * produto dono; {@code mundo} e {@code mapa} são opcionais (null).
     */
    public static Partida iniciar(StarPlugin dono, String arena, String modo, World mundo, File mapa) {
        String nomeDono = dono == null ? "?" : dono.getName();
        ClassLoader classLoader = dono == null ? null : dono.getClass().getClassLoader();
        // The owner name fills both dono and jogo. A null owner becomes "?" with no ClassLoader,
        // so esquecerClassLoader never closes that match.
        Partida partida = new Partida(novoId(), nomeDono, classLoader, nomeDono, arena, modo, mundo == null ? "" : mundo.getName(), mapa);
        ativas.put(partida.id, partida);
        for (Ouvinte ouvinte : ouvintes.values()) {
            try { ouvinte.iniciou(partida); } catch (Throwable ignorado) { }
        }
        return partida;
    }

    /** Jogador entrou na partida. Equipe e cor ficam no registro do jogador. */
    public static void entrar(Partida partida, Player jogador, String equipe, String cor) {
        // Ended matches take no new players. A returning player keeps their record, and blank team
        // or colour leaves the old values.
        if (partida == null || jogador == null || !partida.isAtiva()) return;
        Jogador registro = partida.jogadores.get(jogador.getUniqueId());
        if (registro == null) {
            registro = new Jogador(jogador.getUniqueId(), jogador.getName(), equipe, cor);
            partida.jogadores.put(jogador.getUniqueId(), registro);
        } else {
            if (equipe != null && !equipe.isEmpty()) registro.equipe = equipe;
            if (cor != null && !cor.isEmpty()) registro.cor = cor;
            registro.presente = true;
        }
        porJogador.put(jogador.getUniqueId(), partida);
        for (Ouvinte ouvinte : ouvintes.values()) {
            try { ouvinte.entrou(partida, registro); } catch (Throwable ignorado) { }
        }
        // Quem volta à partida volta vivo.
        if (!registro.vivo) vivo(partida, jogador, true);
    }

    /** Jogador saiu da partida. */
    public static void sair(Partida partida, Player jogador) {
        if (partida == null || jogador == null) return;
        sair(partida, jogador.getUniqueId());
    }

    /**
     * Jogador saiu pelo UUID. Jogador que não está registrado na partida (ou
     * já saiu) não gera aviso.
     */
    public static void sair(Partida partida, UUID uuid) {
        if (partida == null || uuid == null) return;
        Jogador registro = partida.jogadores.get(uuid);
        // The index entry is only removed if it still points to this match, so leaving an old
        // match does not drop the player's newer one.
        if (porJogador.get(uuid) == partida) porJogador.remove(uuid);
        if (registro == null || !registro.presente) return;
        registro.presente = false;
        // A player who leaves is marked not alive without a vivo notice; only saiu is sent.
        registro.vivo = false; // quem não está na partida não está vivo
        for (Ouvinte ouvinte : ouvintes.values()) {
            try { ouvinte.saiu(partida, registro); } catch (Throwable ignorado) { }
        }
    }

    /** Estado de vida mudou ({@code vivo=false} é a morte). Avisa só quando muda. */
    public static void vivo(Partida partida, Player jogador, boolean vivo) {
        if (partida == null || jogador == null) return;
        Jogador registro = partida.jogadores.get(jogador.getUniqueId());
        if (registro == null || registro.vivo == vivo) return;
        registro.vivo = vivo;
        for (Ouvinte ouvinte : ouvintes.values()) {
            try { ouvinte.vivo(partida, registro, vivo); } catch (Throwable ignorado) { }
        }
    }

    /** Morte com autor — o assassino (se houver) também é procurado na partida. */
    public static void morte(Partida partida, Player vitima, Player assassino) {
        if (partida == null || vitima == null) return;
        Jogador morto = partida.jogadores.get(vitima.getUniqueId());
        // Deaths of players not registered in the match are ignored. A killer from outside the
        // match arrives as null.
        if (morto == null) return;
        Jogador quem = assassino == null ? null : partida.jogadores.get(assassino.getUniqueId());
        for (Ouvinte ouvinte : ouvintes.values()) {
            try { ouvinte.morte(partida, morto, quem); } catch (Throwable ignorado) { }
        }
    }

    /** Evento livre do produto (só em partida ativa). */
    public static void evento(Partida partida, String tipo, String texto) {
        if (partida == null || !partida.isAtiva()) return;
        for (Ouvinte ouvinte : ouvintes.values()) {
            try { ouvinte.evento(partida, tipo == null ? "EVENTO" : tipo, texto == null ? "" : texto); } catch (Throwable ignorado) { }
        }
    }

    /**
     * Fim de partida: guarda no histórico de encerradas e avisa os ouvintes.
     */
    public static void terminar(Partida partida, String vencedor) {
        // Only the first call ends a match, so terminou reaches listeners at most once per match.
        if (partida == null || !partida.isAtiva()) return;
        partida.fim = System.currentTimeMillis();
        partida.vencedor = vencedor == null ? "" : vencedor;
        // Solta o ClassLoader do dono para o histórico não prender o plugin.
        partida.classLoaderDoDono = null;
        ativas.remove(partida.id);
        // Iterates over a copy of the keys while removing entries.
        for (UUID uuid : new ArrayList<UUID>(porJogador.keySet())) {
            if (porJogador.get(uuid) == partida) porJogador.remove(uuid);
        }
        synchronized (encerradas) {
            encerradas.addFirst(partida);
            while (encerradas.size() > HISTORICO) encerradas.removeLast();
        }
        for (Ouvinte ouvinte : ouvintes.values()) {
            try { ouvinte.terminou(partida); } catch (Throwable ignorado) { }
        }
    }

    // ==================================================================
    // Leitura
    // ==================================================================

    /** Partida ativa do jogador, ou null. */
    public static Partida de(Player jogador) {
        return jogador == null ? null : porJogador.get(jogador.getUniqueId());
    }

    public static Partida de(UUID uuid) {
        return uuid == null ? null : porJogador.get(uuid);
    }

    /** Partida ativa ou encerrada do histórico, pelo id. */
    public static Partida porId(String id) {
        if (id == null) return null;
        Partida ativa = ativas.get(id);
        if (ativa != null) return ativa;
        synchronized (encerradas) {
            for (Partida partida : encerradas) {
                if (partida.id.equals(id)) return partida;
            }
        }
        return null;
    }

    /** Partidas abertas agora. */
    public static List<Partida> ativas() {
        return new ArrayList<Partida>(ativas.values());
    }

    /** O histórico de encerradas (mais nova primeiro). */
    public static List<Partida> recentes() {
        synchronized (encerradas) {
            return new ArrayList<Partida>(encerradas);
        }
    }

    /** Partida atual e encerradas em que o jogador participou (mais nova primeiro). */
    public static List<Partida> recentesDe(UUID uuid, int limite) {
        List<Partida> lista = new ArrayList<Partida>();
        if (uuid == null) return lista;
        Partida atual = porJogador.get(uuid);
        if (atual != null) lista.add(atual);
        synchronized (encerradas) {
            for (Partida partida : encerradas) {
                // A limite of 0 or less means no limit. The current match counts toward the limit.
                if (limite > 0 && lista.size() >= limite) break;
                if (partida != atual && partida.jogadores.containsKey(uuid)) lista.add(partida);
            }
        }
        return lista;
    }

    // ==================================================================
    // Limpeza quando um produto sai
    // ==================================================================

    /**
     * O plugin deste classloader foi desligado: remove os ouvintes que vieram
     * dele e encerra as partidas ativas que ele abriu.
     */
    public static void esquecerClassLoader(ClassLoader classLoader) {
        if (classLoader == null) return;
        for (Map.Entry<String, Ouvinte> entrada : new ArrayList<Map.Entry<String, Ouvinte>>(ouvintes.entrySet())) {
            // Listeners are removed before the matches are ended, so listeners of the departing
            // plugin do not get terminou from its own matches.
            if (entrada.getValue().getClass().getClassLoader() == classLoader) ouvintes.remove(entrada.getKey());
        }
        for (Partida partida : new ArrayList<Partida>(ativas.values())) {
            if (partida.classLoaderDoDono == classLoader) {
                terminar(partida, "");
            }
        }
    }

    // ==================================================================
    // Interno
    // ==================================================================

    private static String novoId() {
        String letras = "abcdefghijklmnopqrstuvwxyz0123456789";
        while (true) {
            // The id is the current millis in base 36 plus 3 random characters. It is only checked
            // against active matches, so it could repeat an id in the history.
            StringBuilder id = new StringBuilder(Long.toString(System.currentTimeMillis(), 36));
            synchronized (sorteio) {
                for (int i = 0; i < 3; i++) id.append(letras.charAt(sorteio.nextInt(letras.length())));
            }
            if (!ativas.containsKey(id.toString())) return id.toString();
        }
    }
}
