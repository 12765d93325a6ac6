/*
 * Keeps in-memory player groups (parties), split by a named space, and criar and entrar refuse a
 * player who is already in a group of that space. A group is an ordered list of player UUIDs, with
 * the first entry starting as leader, plus a map of pending invites with expiry times. The public
 * static methods of Grupos, each synchronized on the class, look groups up and change their
 * membership, while Grupo's own membership mutators are package-private.
 */
package com.renvovan.platform;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Grupos de jogadores do servidor (party), separados por espaço nomeado:
 * plugins que usam o mesmo espaço enxergam os mesmos grupos.
 */
public final class Grupos {

    /**
     * Default space, used when the given name is null or blank.
     */
    public static final String COMPARTILHADO = "renvovan";

    public static final class Grupo {

        /**
         * Space name as passed to criar, normalized again by lista each time it is used; it is
         * package-private so Grupos can set it after construction.
         */
        String espaco = COMPARTILHADO;
        private UUID lider;
        /**
         * Kept in join order with the leader included; this order decides who inherits leadership
         * in remover.
         */
        private final List<UUID> membros = new ArrayList<UUID>();
        /**
         * Maps an invited UUID to its expiry time in epoch milliseconds, which convidado compares
         * with System.currentTimeMillis.
         */
        private final Map<UUID, Long> convites = new LinkedHashMap<UUID, Long>();

        Grupo(final UUID lider) {
            this.lider = lider;
            this.membros.add(lider);
        }

        public UUID getLider() {
            return this.lider;
        }

        /** Troca o líder, só se o novo já é membro. */
        public void setLider(final UUID novo) {
            if (novo == null || !this.membros.contains(novo)) {
                return;
            }
            this.lider = novo;
        }

        public boolean lider(final UUID uuid) {
            return this.lider != null && this.lider.equals(uuid);
        }

        public List<UUID> getTodos() {
            // Returns a copy, so callers cannot change membership through the list.
            return new ArrayList<UUID>(this.membros);
        }

        public List<UUID> getMembros() {
            final List<UUID> lista = new ArrayList<UUID>(this.membros);
            // Removes the leader by UUID equality and leaves the other members in join order.
            lista.remove(this.lider);
            return lista;
        }

        public boolean contem(final UUID uuid) {
            return uuid != null && this.membros.contains(uuid);
        }

        public int tamanho() {
            return this.membros.size();
        }

        public List<Player> online() {
            final List<Player> lista = new ArrayList<Player>();
            for (final UUID uuid : this.membros) {
                final Player jogador = Bukkit.getPlayer(uuid);
                // Members who are offline or unknown to the server are skipped.
                if (jogador != null && jogador.isOnline()) {
                    lista.add(jogador);
                }
            }
            return lista;
        }

        public Map<UUID, Long> getConvites() {
            // Returns the live map, so callers add invites here directly; expired entries are
            // removed only when convidado checks them.
            return this.convites;
        }

        /** Se o convite ainda vale; apaga o que venceu quando pergunta. */
        public boolean convidado(final UUID uuid) {
            final Long ate = this.convites.get(uuid);
            if (ate == null) {
                return false;
            }
            // An expiry in the past is removed on read; an expiry exactly equal to the current
            // time still counts as valid.
            if (ate < System.currentTimeMillis()) {
                this.convites.remove(uuid);
                return false;
            }
            return true;
        }

        public String nomeDoLider() {
            final OfflinePlayer dono = this.lider == null ? null : Bukkit.getOfflinePlayer(this.lider);
            // Returns "?" when there is no leader or the server has no name for that UUID.
            return dono != null && dono.getName() != null ? dono.getName() : "?";
        }

        /* ---- alterados so dentro do pacote (via Grupos) */

        void adicionar(final UUID uuid) {
            if (uuid != null && !this.membros.contains(uuid)) {
                this.membros.add(uuid);
            }
            // Clears any pending invite for the UUID, even when that player was already a member.
            this.convites.remove(uuid);
        }

        void remover(final UUID uuid) {
            this.membros.remove(uuid);
            if (uuid != null && uuid.equals(this.lider)) {
                // The first remaining member in join order becomes leader; with nobody left, the
                // leader becomes null.
                this.lider = this.membros.isEmpty() ? null : this.membros.get(0);
            }
        }
    }

    private static final Map<String, List<Grupo>> REGISTROS = new LinkedHashMap<String, List<Grupo>>();

    private Grupos() {
    }

    private static List<Grupo> lista(final String espaco) {
        // Null or blank names map to the shared space, and other names are trimmed and lowercased
        // with the default locale. A missing list is created on first access, even by read-only
        // calls such as de or quantidade.
        final String chave = espaco == null || espaco.trim().isEmpty() ? COMPARTILHADO : espaco.trim().toLowerCase();
        List<Grupo> lista = REGISTROS.get(chave);
        if (lista == null) {
            lista = new ArrayList<Grupo>();
            REGISTROS.put(chave, lista);
        }
        return lista;
    }

    public static synchronized Grupo de(final String espaco, final UUID uuid) {
        if (uuid == null) {
            return null;
        }
        // Linear scan of the space's groups, returning the first that contains the UUID.
        for (final Grupo grupo : lista(espaco)) {
            if (grupo.contem(uuid)) {
                return grupo;
            }
        }
        return null;
    }

    /** Cria o grupo já com o líder dentro; {@code null} se ele já está num. */
    public static synchronized Grupo criar(final String espaco, final UUID lider) {
        if (lider == null || de(espaco, lider) != null) {
            return null;
        }
        final Grupo grupo = new Grupo(lider);
        // Stores the raw name; a blank name is kept as given, but lista maps it back to the shared
        // space, so the group is still found.
        grupo.espaco = espaco == null ? COMPARTILHADO : espaco;
        lista(espaco).add(grupo);
        return grupo;
    }

    public static synchronized void entrar(final Grupo grupo, final UUID uuid) {
        // Refuses a player already in any group of that space, this one included; invites are not
        // checked here.
        if (grupo == null || uuid == null || de(grupo.espaco, uuid) != null) {
            return;
        }
        grupo.adicionar(uuid);
    }

    /** Sai e desfaz o grupo se ficou com um membro ou menos. */
    public static synchronized void sair(final Grupo grupo, final UUID uuid) {
        if (grupo == null) {
            return;
        }
        grupo.remover(uuid);
        // With one member or none left, the group is taken out of its space: a leader leaving a
        // two-person party dissolves it, and the remaining member stays inside the unlisted Grupo
        // object.
        if (grupo.tamanho() <= 1) {
            desfazer(grupo);
        }
    }

    public static synchronized void desfazer(final Grupo grupo) {
        if (grupo == null) {
            return;
        }
        // Only unlists the group; its members and invites stay in the object.
        lista(grupo.espaco).remove(grupo);
    }

    public static synchronized List<Grupo> todos(final String espaco) {
        return new ArrayList<Grupo>(lista(espaco));
    }

    public static synchronized int quantidade(final String espaco) {
        return lista(espaco).size();
    }
}
