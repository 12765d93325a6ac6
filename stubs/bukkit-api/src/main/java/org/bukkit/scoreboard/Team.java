// Substituto da API Bukkit: org.bukkit.scoreboard.Team.
package org.bukkit.scoreboard;

import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;

public interface Team {

    String getName();

    void setPrefix(String prefix);

    void setColor(ChatColor color);

    ChatColor getColor();

    void addEntry(String entry);

    boolean removeEntry(String entry);

    boolean hasEntry(String entry);

    @Deprecated
    void addPlayer(OfflinePlayer player);

    @Deprecated
    boolean removePlayer(OfflinePlayer player);
}
