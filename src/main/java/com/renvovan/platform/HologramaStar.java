package com.renvovan.platform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/**
 * Holograma no StarHologramas via API (reflete, sem dependência dura).
 * Se o StarHologramas estiver fora do ar ele é recriado sozinho quando o produto volta.
 */
final class HologramaStar implements Hologramas.Holograma {

    static final ProdutoStar PRODUTO =
            new ProdutoStar("StarHologramas", "com.starlabs.starhologramas.api.StarHologramasAPI");
    private static final AtomicLong SEQ = new AtomicLong();

    /** Holos vivos (pra revivê-los se o produto some). */
    private static final Set<HologramaStar> VIVOS = Collections.newSetFromMap(new ConcurrentHashMap<HologramaStar, Boolean>());
    /**
     * Checked without a lock first, then again inside the synchronized block, so only one
     * repeating task is ever scheduled.
     */
    private static volatile boolean vigiando;
    /**
     * Quantos ciclos seguidos (~5s cada) o produto pode sumir antes do holograma cair pro ArmorStand.
     */
    private static final int CICLOS_ATE_RESERVA = 12;
    /**
     * Touched from the scheduler task and from criar without a lock; it reaches CICLOS_ATE_RESERVA
     * after about 12 x 5s = 60s of unavailability.
     */
    private static int ciclosSemProduto;

    private final StarPlugin dono;
    private final String nome;
    private Location local;
    /** Não-null = produto sumiu; holo mora no ArmorStand vanilla até voltar. */
    private Hologramas.Holograma reserva;
    private List<String> linhas;
    private boolean removido;

    private HologramaStar(StarPlugin dono, String nome, Location local, List<String> linhas) {
        this.dono = dono;
        this.nome = nome;
        this.local = local.clone();
        this.linhas = new ArrayList<>(linhas);
    }

    static boolean instalado() {
        return PRODUTO.instalado();
    }

    /** Cria no StarHologramas; null se o local não tem mundo. */
    static HologramaStar criar(StarPlugin dono, Location local, List<String> linhas) {
        if (local == null || local.getWorld() == null) return null;
        // Only a-z and 0-9 survive, cut to 24 characters; "My-Plugin" becomes "star_myplugin_7"
        // for the seventh hologram.
        String s = dono == null ? "x" : dono.getName().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        if (s.length() > 24) s = s.substring(0, 24);
        HologramaStar h = new HologramaStar(dono, "star_" + s + "_" + SEQ.incrementAndGet(), local, linhas);
        // Nasce direto na reserva se o produto já está sumido há tempo suficiente.
        if (ciclosSemProduto >= CICLOS_ATE_RESERVA && !PRODUTO.sim("disponivel")) {
            h.reserva = new Hologramas.HologramaArmorStand(dono, local, linhas);
        }
        // Attempted even when starting in reserve; if it fails, the watcher creates it once the
        // product is available again.
        h.criarNoProduto();
        VIVOS.add(h);
        vigiar(dono);
        return h;
    }

    private boolean criarNoProduto() {
        boolean ok = PRODUTO.sim("criar", nome, local.clone(), new ArrayList<>(linhas), Boolean.FALSE);
        // Only after a successful create, so the bottom-up origin is never requested for a name
        // that does not exist.
        if (ok) PRODUTO.chamar("origemEmbaixo", nome, Boolean.TRUE); // empilha de baixo pra cima (mesmo do ArmorStand)
        return ok;
    }

    private boolean existe() {
        return PRODUTO.sim("existe", nome);
    }

    /** Vigia: produto voltou → recria e sai da reserva. Sumido por ~1min → holos vão pro ArmorStand. */
    private static void vigiar(final StarPlugin dono) {
        if (vigiando || dono == null || dono.getLoader() == null) return;
        synchronized (HologramaStar.class) {
            if (vigiando) return;
            final Plugin loader = dono.getLoader();
            Bukkit.getScheduler().runTaskTimer(loader, new Runnable() {
                @Override public void run() {
                    // Skipping when nothing is alive keeps ciclosSemProduto from counting while no
                    // hologram exists.
                    if (VIVOS.isEmpty()) return;
                    if (!PRODUTO.sim("disponivel")) {
                        // Equality, not >=, so entrarNaReserva is called once per outage;
                        // holograms created later use the check in criar.
                        if (++ciclosSemProduto == CICLOS_ATE_RESERVA) {
                            // Não voltou a tempo: holos passam pro backup até o produto aparecer.
                            for (HologramaStar h : VIVOS) h.entrarNaReserva();
                        }
                        return;
                    }
                    // Product is up: leave reserve first, then recreate any hologram the product
                    // lost, so no line appears twice.
                    ciclosSemProduto = 0;
                    for (HologramaStar h : VIVOS) {
                        h.sairDaReserva();
                        if (!h.removido && !h.existe()) h.criarNoProduto();
                    }
                }
            }, 100L, 100L); // a cada 5s
            vigiando = true;
        }
    }

    // ---- reserva ----

    private void entrarNaReserva() {
        // A location with no world cannot spawn ArmorStands, so such a hologram stays without
        // reserve.
        if (removido || reserva != null || local.getWorld() == null) return;
        try {
            reserva = new Hologramas.HologramaArmorStand(dono, local, linhas);
        } catch (Throwable ignorado) {
            reserva = null;
        }
    }

    private void sairDaReserva() {
        if (reserva == null) return;
        reserva.remover();
        reserva = null;
    }

    @Override
    public void setLinhas(List<String> novas) {
        // The copy is stored before the removed/reserve checks so a later recreate or reserve uses
        // the newest lines.
        this.linhas = novas == null ? new ArrayList<String>() : new ArrayList<>(novas);
        if (removido) return;
        if (reserva != null) {
            reserva.setLinhas(linhas);
            return;
        }
        // A false result is taken as the hologram missing in the product, so it is recreated with
        // the current lines.
        if (!PRODUTO.sim("definirLinhas", nome, new ArrayList<>(linhas))) criarNoProduto();
    }

    @Override
    public void teleportar(Location novo) {
        if (novo == null) return;
        this.local = novo.clone();
        if (removido) return;
        if (reserva != null) {
            reserva.teleportar(local);
            return;
        }
        // The location is cloned so later changes to the caller's object do not move the stored
        // position.
        if (!PRODUTO.sim("mover", nome, local.clone())) criarNoProduto();
    }

    @Override
    public void remover() {
        removido = true;
        VIVOS.remove(this);
        sairDaReserva();
        // Marked removed and taken out of VIVOS before the product call, so the watcher cannot
        // recreate it afterwards.
        PRODUTO.chamar("remover", nome);
    }
}
