// Substituto da API Bukkit: org.bukkit.scoreboard.Scoreboard (so os times).
package org.bukkit.scoreboard;

import java.util.Set;

public interface Scoreboard {

    Team getTeam(String teamName);

    Set<Team> getTeams();

    Team registerNewTeam(String name);
}
