// Servidor substituto: o placar principal, so com os times (a plataforma usa times para a cor do brilho).
package com.renvovan.servidor;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

public final class Placar implements ScoreboardManager, Scoreboard {

    private final Map<String, Time> times = new LinkedHashMap<>();

    @Override
    public Scoreboard getMainScoreboard() { return this; }

    @Override
    public synchronized Team getTeam(String teamName) { return times.get(teamName); }

    @Override
    public synchronized Set<Team> getTeams() { return new HashSet<>(times.values()); }

    @Override
    public synchronized Team registerNewTeam(String name) {
        if (times.containsKey(name)) {
            throw new IllegalArgumentException("O time " + name + " ja existe");
        }
        Time time = new Time(name);
        times.put(name, time);
        return time;
    }

    /** Fora do pacote, como o time de um servidor de verdade: so se chega nele pela interface Team. */
    static final class Time implements Team {
        private final String nome;
        private final Set<String> entradas = new HashSet<>();
        private String prefixo = "";
        private ChatColor cor = ChatColor.RESET;

        Time(String nome) {
            this.nome = nome;
        }

        @Override
        public String getName() { return nome; }

        /**
         * A null prefix is stored as given, while Bukkit rejects it.
         */
        @Override
        public void setPrefix(String prefix) { this.prefixo = prefix; }

        @Override
        public void setColor(ChatColor color) { this.cor = color; }

        @Override
        public ChatColor getColor() { return cor; }

        /**
         * The entry is not taken off any other team it is on. In Bukkit an entry belongs to at
         * most one team per scoreboard, so adding it moves it.
         */
        @Override
        public synchronized void addEntry(String entry) { entradas.add(entry); }

        @Override
        public synchronized boolean removeEntry(String entry) { return entradas.remove(entry); }

        @Override
        public synchronized boolean hasEntry(String entry) { return entradas.contains(entry); }

        @Override
        public void addPlayer(OfflinePlayer player) { addEntry(player.getName()); }

        @Override
        public boolean removePlayer(OfflinePlayer player) { return removeEntry(player.getName()); }

        @Override
        public String toString() {
            return nome + " " + cor.name() + " '" + prefixo + "' " + entradas;
        }
    }
}
