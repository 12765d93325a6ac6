package com.renvovan.platform;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Implementacao de {@link Npcs.Npc} apoiada no StarNpcAPI.
 *
 * Guarda posicao e condicao. Um vigia roda a cada cinco segundos: se o produto
 * ESTIVER ligado e o NPC tiver sumido, o NPC e recriado sozinho a partir da
 * posicao guardada. Se o produto NAO estiver ligado por 12 ciclos seguidos, a
 * biblioteca sobe uma vez a reserva visual do proprio Bukkit; o NPC volta ao
 * produto na proxima vez em que ele for ligado.
 */
final class NpcStar implements Npcs.Npc {

    static final ProdutoStar PRODUTO = new ProdutoStar("StarNpc", "com.starlabs.starnpc.api.StarNpcAPI");

    private static final Set<NpcStar> VIVOS = Collections.newSetFromMap(new ConcurrentHashMap<NpcStar, Boolean>());
    private static volatile boolean vigiando;
    private static final int CICLOS_ATE_RESERVA = 12; // 12 x 5s = 1 minuto sem o produto
    private static int ciclosSemProduto;

    private Npcs.Npc reserva; // reserva propria da biblioteca enquanto o produto nao esta ligado
    private final String tipo;
    private final String skin;
    private String nome;
    private Location local;
    private Consumer<Player> clique;
    private boolean olhar;
    private int alcanceOlhar = 6;
    private String brilho = "";
    private double escala = 1.0;
    private boolean removido;
    private int id = -1;

    private NpcStar(String tipo, String nome, Location local, String skin) {
        this.tipo = tipo;
        this.nome = nome == null ? "" : nome;
        this.local = local.clone();
        this.skin = skin == null ? "" : skin;
    }

    static boolean instalado() {
        return PRODUTO.instalado();
    }

    // ---------------------------------------------------------------- fabricas

    static NpcStar criar(StarPlugin dono, Location local, EntityType tipo, String nome) {
        return registrar(dono, new NpcStar(tipo == null ? "VILLAGER" : tipo.name(), nome, local, ""));
    }

    static NpcStar criarJogador(StarPlugin dono, Location local, String nome, String skin) {
        return registrar(dono, new NpcStar("JOGADOR", nome, local, skin));
    }

    private static NpcStar registrar(StarPlugin dono, NpcStar npc) {
        if (npc.local.getWorld() == null) return null; // mundo nao carregado
        npc.criarNoProduto(); // best-effort; se falhar, o vigia cuida depois
        // o mesmo criterio do vigia: produto deveria estar ali, mas nao criou
        if (npc.id < 0 && ciclosSemProduto >= CICLOS_ATE_RESERVA) npc.entrarNaReserva();
        VIVOS.add(npc); // mantem viva (e na visao do vigia) mesmo sem o produto agora
        vigiar(dono);
        return npc;
    }

    /** Cria (com tolerancia a falha) a entidade temporaria no StarNpcAPI e aplica os estados. */
    private boolean criarNoProduto() {
        // The location is cloned so the product never holds the same instance as the stored
        // position, which later teleports replace.
        Object criado = PRODUTO.chamar("criarTemporario", nome, tipo, local.clone(), skin);
        // Any non-numeric result, including null from a missing or failed product, counts as not
        // created; id -1 keeps every product call below skipped.
        if (!(criado instanceof Number)) { id = -1; return false; }
        id = ((Number) criado).intValue();
        if (clique != null) PRODUTO.chamar("aoClicar", id, clique);
        if (olhar) PRODUTO.chamar("olhar", id, Boolean.TRUE, (double) alcanceOlhar);
        if (!brilho.isEmpty()) PRODUTO.chamar("brilho", id, brilho);
        if (Math.abs(escala - 1.0) > 0.001) PRODUTO.chamar("escala", id, escala);
        return true;
    }

    private boolean existe() {
        return id >= 0 && PRODUTO.sim("existe", id);
    }

    // ----------------------------------------------------------------- vigia

    private static void vigiar(StarPlugin dono) {
        // The unsynchronized check is a fast path; the flag is re-read inside the lock so only one
        // timer is ever scheduled.
        if (vigiando || dono == null || dono.getLoader() == null) return;
        synchronized (NpcStar.class) {
            if (vigiando) return;
            final Plugin loader = dono.getLoader();
            Bukkit.getScheduler().runTaskTimer(loader, new Runnable() {
                public void run() {
                    if (VIVOS.isEmpty()) return;
                    if (!PRODUTO.sim("ligado")) {
                        // sem o produto: sobe a reserva visual depois de ~1 minuto
                        if (++ciclosSemProduto == CICLOS_ATE_RESERVA) {
                            for (NpcStar npc : VIVOS) npc.entrarNaReserva();
                        }
                        return;
                    }
                    ciclosSemProduto = 0;
                    for (NpcStar npc : VIVOS) {
                        // The fallback is dropped before the existence check, so for one tick the
                        // NPC may have neither entity until the product recreates it below.
                        npc.sairDaReserva(); // se a reserva subiu e agora ligou, migra pro produto
                        // Removed NPCs are skipped here even if still iterated, since remover may
                        // run while this loop holds a view of VIVOS.
                        if (!npc.removido && !npc.existe()) npc.criarNoProduto();
                    }
                }
            }, 100L, 100L);
            vigiando = true;
        }
    }

    // ---------------------------------------------------------------- reserva (fallback)

    /** Produto fora do ar: puxa o NPC pra o proprio Bukkit enquanto nao for ligado. */
    private void entrarNaReserva() {
        if (removido || reserva != null || local.getWorld() == null) return;
        try {
            if ("JOGADOR".equals(tipo)) {
                reserva = new Npcs.NpcEstatua(local, nome, skin);
            } else {
                EntityType et;
                // Types that are not EntityType names fall back to a villager rather than leaving
                // the NPC without a fallback.
                try { et = EntityType.valueOf(tipo); } catch (Throwable ignorado) { et = EntityType.VILLAGER; }
                reserva = new Npcs.NpcEntidade(local, et, nome);
            }
            if (clique != null) reserva.aoClicar(clique);
            if (olhar) reserva.olharJogadores(true, alcanceOlhar);
            if (Math.abs(escala - 1.0) > 0.001) reserva.setEscala(escala);
        } catch (Throwable ignorado) {
            reserva = null;
        }
    }

    /** Produto voltou: recolhe a reserva (a entidade vanilla some; o NPC real e recriado pelo vigia). */
    private void sairDaReserva() {
        if (reserva == null) return;
        reserva.remover();
        reserva = null;
    }

    // --------------------------------------------------------------------- contrato

    @Override
    public Entity getEntity() {
        if (reserva != null) return reserva.getEntity();
        if (id < 0) return null;
        // The product is asked each time; a non-Entity answer becomes null instead of the stored
        // position being used.
        Object e = PRODUTO.chamar("entidade", id);
        return e instanceof Entity ? (Entity) e : null;
    }

    @Override
    public Location getLocation() {
        if (reserva != null) return reserva.getLocation();
        if (id >= 0) {
            Object l = PRODUTO.chamar("local", id);
            if (l instanceof Location) return (Location) l;
        }
        // Returns a copy so callers cannot move the stored position without going through
        // teleportar.
        return local.clone();
    }

    @Override
    public void setNome(String novo) {
        this.nome = novo == null ? "" : novo;
        if (reserva != null) reserva.setNome(this.nome);
        if (id >= 0) PRODUTO.chamar("renomear", id, this.nome);
    }

    @Override
    public void aoClicar(Consumer<Player> acao) {
        this.clique = acao;
        if (reserva != null) reserva.aoClicar(acao);
        if (id >= 0) PRODUTO.chamar("aoClicar", id, acao);
    }

    @Override
    public void teleportar(Location novo) {
        if (novo == null) return;
        this.local = novo.clone();
        if (reserva != null) reserva.teleportar(this.local);
        if (id >= 0) PRODUTO.chamar("teleportar", id, this.local.clone());
    }

    @Override
    public void setEscala(double escala) {
        this.escala = escala;
        if (id >= 0) PRODUTO.chamar("escala", id, escala);
        if (reserva != null) reserva.setEscala(escala);
    }

    @Override
    public void setBrilho(boolean ativado, String cor) {
        // Enabled with no colour means WHITE; disabled is stored as an empty string, which
        // criarNoProduto treats as no glow.
        this.brilho = ativado ? (cor == null || cor.isEmpty() ? "WHITE" : cor) : "";
        // Glow is only sent to the product; the fallback does not receive it.
        if (id >= 0) PRODUTO.chamar("brilho", id, this.brilho);
    }

    @Override
    public void olharJogadores(boolean ativo, int alcance) {
        this.olhar = ativo;
        // A non-positive range keeps the previous value, default 6.
        if (alcance > 0) this.alcanceOlhar = alcance;
        if (reserva != null) reserva.olharJogadores(ativo, this.alcanceOlhar);
        if (id >= 0) PRODUTO.chamar("olhar", id, ativo, (double) this.alcanceOlhar);
    }

    @Override
    public void remover() {
        // Set before leaving VIVOS so a watcher pass already iterating will not recreate it.
        this.removido = true; // para o vigia nao o ressuscitar
        VIVOS.remove(this);
        sairDaReserva();
        if (id >= 0) PRODUTO.chamar("remover", id);
        this.id = -1;
    }
}
