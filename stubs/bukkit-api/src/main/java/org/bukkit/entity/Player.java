// Substituto da API Bukkit: org.bukkit.entity.Player, implementado pelo servidor substituto.
package org.bukkit.entity;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;

public interface Player extends HumanEntity, OfflinePlayer {

    @Override
    String getName();

    boolean performCommand(String command);

    void updateInventory();

    /** Paper/Spigot 1.13+. */
    void updateCommands();

    void playSound(Location location, Sound sound, float volume, float pitch);

    Spigot spigot();

    /** Mensagens com componentes do BungeeCord. */
    class Spigot {

        public void sendMessage(BaseComponent component) {
            throw new UnsupportedOperationException("Nao feito no substituto.");
        }

        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            throw new UnsupportedOperationException("Nao feito no substituto.");
        }
    }
}
