/*
 * Wraps a DecentHolograms hologram that is reached only through reflection, so the class loads
 * even when that plugin is absent. The first creation looks up the API class and its methods once
 * and caches them in static fields. tentarCriar builds a unique name, creates the hologram and
 * asks for the first line to sit at the given point. setLinhas and teleportar then act on the
 * stored handle. remover deletes by name and clears the handle, so any later call does nothing.
 */
package com.renvovan.platform;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Location;

/**
 * Holograma criado no DecentHolograms via API (por reflexão), se o plugin estiver instalado.
 */
final class HologramaDecent implements Hologramas.Holograma {

    /**
     * Shared across all instances, so every name gets a distinct suffix; an owner named "RenvoVan"
     * yields "star_renvovan_1", then "star_renvovan_2".
     */
    private static final AtomicLong SEQ = new AtomicLong();
    private static Class<?> classeHologram;
    private static Method mCriar, mSetLinhas, mMover, mRemover;
    /**
     * resolvido records that the lookup has run and ok holds its result; both are written only
     * inside the synchronized resolver.
     */
    private static boolean resolvido, ok;

    private final String nome;
    /**
     * Set to null by remover; each public method returns early once it is null.
     */
    private Object holograma;

    private HologramaDecent(String nome, Object holograma) {
        this.nome = nome;
        this.holograma = holograma;
    }

    /** Cria via DHAPI ou devolve null se não der. */
    static HologramaDecent tentarCriar(StarPlugin dono, Location local, List<String> linhas) {
        if (!resolver()) return null;
        try {
            // An owner of null becomes "x". This name is also the key that remover later passes to
            // removeHologram.
            String nome = "star_" + (dono == null ? "x" : dono.getName().toLowerCase()) + "_" + SEQ.incrementAndGet();
            // Static API call, so the target is null; lines are colored before they are handed
            // over.
            Object holo = mCriar.invoke(null, nome, local, colorir(linhas));
            if (holo == null) return null;
            origemEmbaixo(holo); // empilha de baixo pra cima (mesmo do ArmorStand)
            return new HologramaDecent(nome, holo);
        } catch (Throwable falhou) {
            return null;
        }
    }

    /**
     * Runs the lookup at most once. After that it returns the cached ok, so if DecentHolograms was
     * missing on the first call, creation keeps returning null for the life of the class.
     */
    private static synchronized boolean resolver() {
        if (resolvido) return ok;
        try {
            Class<?> dhapi = Class.forName("eu.decentsoftware.holograms.api.DHAPI");
            classeHologram = Class.forName("eu.decentsoftware.holograms.api.holograms.Hologram");
            mCriar     = dhapi.getMethod("createHologram", String.class, Location.class, List.class);
            mSetLinhas = dhapi.getMethod("setHologramLines", classeHologram, List.class);
            mMover     = dhapi.getMethod("moveHologram", classeHologram, Location.class);
            mRemover   = dhapi.getMethod("removeHologram", String.class);
            ok = true;
        } catch (Throwable ausente) {
            ok = false;
        }
        // Set after both branches, so a failed lookup is cached as well.
        resolvido = true;
        return ok;
    }

    /** Empilha de baixo pra cima: linha 0 no ponto do caller (como o ArmorStand). Reflexivo. */
    private static void origemEmbaixo(Object holo) {
        // If setDownOrigin is missing, the whole block is skipped and the library's default origin
        // stays. realignLines and updateAll are each tried independently.
        try {
            // Hologram#setDownOrigin(boolean) — linha 0 no caller.
            holo.getClass().getMethod("setDownOrigin", boolean.class).invoke(holo, Boolean.TRUE);
            try { holo.getClass().getMethod("realignLines").invoke(holo); } catch (Throwable ignorado) { /* opcional */ }
            try { holo.getClass().getMethod("updateAll").invoke(holo); } catch (Throwable ignorado) { /* opcional */ }
        } catch (Throwable ignorado) { /* versão sem o recurso */ }
    }

    private static List<String> colorir(List<String> linhas) {
        List<String> out = new ArrayList<>();
        // A null list yields an empty list, and null entries become "" through Hologramas.colorir.
        if (linhas != null) for (String l : linhas) out.add(Hologramas.colorir(l));
        return out;
    }

    @Override
    public void setLinhas(List<String> linhas) {
        if (holograma == null) return;
        try {
            // Invocation errors are swallowed, so a failed update leaves the previous lines shown.
            mSetLinhas.invoke(null, holograma, colorir(linhas));
        } catch (Throwable ignorado) { /* silencioso */ }
    }

    @Override
    public void teleportar(Location local) {
        if (holograma == null) return;
        try {
            mMover.invoke(null, holograma, local);
        } catch (Throwable ignorado) { /* silencioso */ }
    }

    @Override
    public void remover() {
        if (holograma == null) return;
        try {
            mRemover.invoke(null, nome);
        } catch (Throwable ignorado) { /* silencioso */ }
        // Cleared even when the removal call threw.
        holograma = null;
    }
}
