/*
 * Picks a hologram backend and always returns a working Holograma. escolherProvedor resolves the
 * configured value against the installed plugins. criar tries the matching backend and falls back
 * to the ArmorStand implementation defined here. That implementation keeps one invisible stand per
 * line, stacked upward from a base point. A single shared 5-second timer walks a static set of
 * live holograms and respawns stands that died while their chunk is loaded. remover takes a
 * hologram out of that set.
 */
package com.renvovan.platform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;

/**
 * O plugin escolhe o PROVEDOR de holograma no config: hologram: AUTO | STARHOLOGRAMAS |
 * DECENTHOLOGRAMS | ARMORSTAND. Em AUTO: StarHologramas instalado > DecentHolograms > ArmorStand.
 */
public final class Hologramas {

    private Hologramas() {}

    /** Um holograma posicionado no mundo. */
    public interface Holograma {
        void setLinhas(List<String> linhas);
        void teleportar(Location local);
        void remover();
    }

    /** Cria um holograma no provedor escolhido (ou na ordem automática). Nunca devolve null. */
    public static Holograma criar(StarPlugin dono, Location local, List<String> linhas) {
        // Copied so that later changes to the caller's list do not reach the backend; null becomes
        // an empty list.
        List<String> texto = linhas == null ? new ArrayList<String>() : new ArrayList<>(linhas);
        String escolha = escolherProvedor(dono);
        if ("STARHOLOGRAMAS".equals(escolha)) {
            Holograma h = HologramaStar.criar(dono, local, texto);
            if (h != null) return h;
        }
        // Also reached when StarHologramas creation returned null. In that case escolha is still
        // "STARHOLOGRAMAS", so this branch is skipped and the ArmorStand is used.
        if ("DECENTHOLOGRAMS".equals(escolha)) {
            Holograma h = HologramaDecent.tentarCriar(dono, local, texto);
            if (h != null) return h;
        }
        // Qualquer outro provedor (ou falha dos acima) cai no ArmorStand.
        return new HologramaArmorStand(dono, local, texto);
    }

    /**
     * O que está valendo de fato: o escolhido no config se estiver ativo; senão detecção
     * automática, com aviso no log.
     */
    private static String escolherProvedor(StarPlugin dono) {
        // A null owner is treated as AUTO.
        String cfg = dono == null ? "AUTO" : dono.getHologramProvider();
        if (!"AUTO".equals(cfg)) {
            // StarHologramas is checked through its API class, the others by plugin name. For
            // example, "FANCYHOLOGRAMS" looks up "FancyHolograms"; if that is present the value is
            // returned, and criar then builds an ArmorStand for it.
            boolean ativo = "STARHOLOGRAMAS".equals(cfg) ? HologramaStar.instalado() : pluginAtivo(nomePlugin(cfg));
            if (ativo) return cfg;
            // The choice is recomputed on every creation, so this warning repeats each time while
            // the configured plugin is missing.
            if (dono != null) dono.getLogger().warning("[" + dono.getName() + "] Provedor de holograma '" + cfg
                    + "' nao esta instalado; detectando automaticamente. Ajuste 'hologram' no config do RenvoVan.");
        }
        if (HologramaStar.instalado()) return "STARHOLOGRAMAS";
        if (pluginAtivo("DecentHolograms")) return "DECENTHOLOGRAMS";
        return "ARMORSTAND";
    }

    /** Nome do plugin dono do provedor configurado. */
    private static String nomePlugin(String provedor) {
        if ("STARHOLOGRAMAS".equals(provedor)) return "StarHologramas";
        if ("DECENTHOLOGRAMS".equals(provedor)) return "DecentHolograms";
        if ("FANCYHOLOGRAMS".equals(provedor)) return "FancyHolograms";
        if ("HOLOGRAPHICDISPLAYS".equals(provedor)) return "HolographicDisplays";
        // Unknown values are passed through unchanged and looked up as plugin names.
        return provedor;
    }

    private static boolean pluginAtivo(String nome) {
        try {
            // Only checks that the plugin manager knows a plugin by that name; any error counts as
            // absent.
            return Bukkit.getPluginManager().getPlugin(nome) != null;
        } catch (Throwable ignorado) {
            return false;
        }
    }

    static String colorir(String linha) {
        // Turns '&' codes into section-sign color codes; null becomes "".
        return ChatColor.translateAlternateColorCodes('&', linha == null ? "" : linha);
    }

    /** Rede de segurança: holograma feito de ArmorStands. */
    static final class HologramaArmorStand implements Holograma {

        /** Todos os holos vivos, pra recriar ArmorStands que sumiram. */
        private static final Set<HologramaArmorStand> VIVOS =
                Collections.newSetFromMap(new ConcurrentHashMap<HologramaArmorStand, Boolean>());
        /**
         * The volatile flag lets the unsynchronized fast check see the value once set, and the
         * synchronized recheck keeps the timer to a single schedule.
         */
        private static volatile boolean vigiando;

        private final StarPlugin dono;
        private Location base;
        /**
         * Index 0 is the first line and is placed highest.
         */
        private final List<ArmorStand> stands = new ArrayList<>();
        /**
         * The last requested text, which the timer uses to rebuild missing stands.
         */
        private List<String> ultimas = new ArrayList<>();
        private boolean removido;

        HologramaArmorStand(StarPlugin dono, Location local, List<String> linhas) {
            this.dono = dono;
            this.base = local.clone();
            setLinhas(linhas);
            VIVOS.add(this);
            vigiar(dono);
        }

        /**
         * Vigia periódica (~5s) que repõe ArmorStands mortos. Só age se o chunk está carregado
         * e há linhas a mostrar.
         */
        private static void vigiar(final StarPlugin dono) {
            // Without an owner or loader no timer is scheduled, so dead stands are never restored.
            if (vigiando || dono == null || dono.getLoader() == null) return;
            synchronized (HologramaArmorStand.class) {
                if (vigiando) return;
                // 100 ticks is about 5 seconds at 20 ticks per second; the first run also waits
                // 100 ticks.
                Bukkit.getScheduler().runTaskTimer(dono.getLoader(), new Runnable() {
                    @Override public void run() {
                        for (HologramaArmorStand h : VIVOS) {
                            try {
                                h.refazerSeSumiu();
                            } catch (Throwable ignorado) { /* segue */ }
                        }
                    }
                }, 100L, 100L); // a cada 5s
                vigiando = true;
            }
        }

        private void refazerSeSumiu() {
            // With no lines there is nothing to restore.
            if (removido || base.getWorld() == null || ultimas.isEmpty()) return;
            // Block to chunk coordinate by shifting right 4; x = -17 gives chunk -2. Entities in
            // an unloaded chunk report as invalid, so rebuilding there is skipped.
            if (!base.getWorld().isChunkLoaded(base.getBlockX() >> 4, base.getBlockZ() >> 4)) return;
            // A count mismatch also counts as dead, for example two stands for three lines.
            boolean morto = stands.size() != ultimas.size();
            for (ArmorStand as : stands) {
                if (as == null || as.isDead() || !as.isValid()) { morto = true; break; }
            }
            if (!morto) return;
            // Every remaining live stand is removed, so the rebuild starts from an empty list and
            // leaves no duplicate in the world.
            for (ArmorStand as : stands) {
                try {
                    if (as != null && !as.isDead()) as.remove();
                } catch (Throwable ignorado) { /* segue */ }
            }
            stands.clear();
            // Passes a copy because setLinhas replaces ultimas with a new list.
            setLinhas(new ArrayList<>(ultimas));
        }

        private double alturaLinha() {
            // Vertical gap between lines, in blocks.
            return 0.3;
        }

        @Override
        public void setLinhas(List<String> linhas) {
            final List<String> texto = linhas == null ? new ArrayList<String>() : linhas;
            this.ultimas = new ArrayList<>(texto);
            final int antes = stands.size();

            // Extra stands are trimmed from the end when the new text is shorter.
            while (stands.size() > texto.size()) {
                ArmorStand fora = stands.remove(stands.size() - 1);
                try { fora.remove(); } catch (Throwable ignorado) { /* segue */ }
            }

            for (int i = 0; i < texto.size(); i++) {
                final String linha = colorir(texto.get(i));
                // Live stands are only renamed; a dead one is replaced at the same index.
                if (i < stands.size()) {
                    ArmorStand as = stands.get(i);
                    if (as != null && !as.isDead()) aplicarNome(as, linha);
                    else stands.set(i, criarStand(i, texto.size(), linha));
                } else stands.add(criarStand(i, texto.size(), linha));
            }

            // Mudou a quantidade de linhas: reposiciona a pilha inteira.
            if (antes > 0 && antes != texto.size()) teleportar(base);
        }

        private ArmorStand criarStand(int indice, int total, String linha) {
            Location loc = base.clone().add(0, 0.1 + (total - 1 - indice) * alturaLinha(), 0);
            ArmorStand as = (ArmorStand) base.getWorld().spawnEntity(loc, EntityType.ARMOR_STAND);
            as.setVisible(false);
            as.setGravity(false);
            // Each optional setter is wrapped on its own, so one failure does not stop the rest.
            try { as.setCanPickupItems(false); } catch (Throwable ignorado) { /* segue */ }
            try { as.setCollidable(false); } catch (Throwable ignorado) { /* segue */ }
            aplicarNome(as, linha);
            as.setSmall(true);
            as.setMarker(true); // hitbox zero: holograma não tem colisão
            try { as.setInvulnerable(true); } catch (Throwable ignorado) { /* segue */ }
            // Non-persistent, so stands are not saved with the chunk; the timer recreates them
            // instead.
            try { as.setPersistent(false); } catch (Throwable ignorado) { /* segue */ }
            return as;
        }

        /** Linha em branco põe um " " com o nome escondido. */
        private static void aplicarNome(ArmorStand as, String linha) {
            // Blank or whitespace-only lines keep a " " name with visibility off, so the slot
            // still takes up space.
            boolean vazio = linha == null || linha.trim().isEmpty();
            as.setCustomName(vazio ? " " : linha);
            as.setCustomNameVisible(!vazio);
        }

        @Override
        public void teleportar(Location local) {
            this.base = local.clone();
            // Uses the current stand count. Called from setLinhas after the count changes, so
            // positions are computed from the new total.
            final int total = stands.size();
            for (int i = 0; i < total; i++) {
                ArmorStand as = stands.get(i);
                if (as != null && !as.isDead()) {
                    as.teleport(base.clone().add(0, 0.1 + (total - 1 - i) * alturaLinha(), 0));
                }
            }
        }

        @Override
        public void remover() {
            removido = true;
            VIVOS.remove(this);
            for (ArmorStand as : stands) {
                try {
                    if (as != null && !as.isDead()) as.remove();
                } catch (Throwable ignorado) { /* segue */ }
            }
            stands.clear();
        }
    }
}
