// Substituto da API Bukkit: org.bukkit.entity.Entity, implementado pelo servidor substituto.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {

    UUID getUniqueId();

    Location getLocation();

    boolean teleport(Location location);

    List<Entity> getNearbyEntities(double x, double y, double z);

    boolean isDead();

    boolean isValid();

    void remove();

    void setCustomName(String name);

    void setCustomNameVisible(boolean flag);

    void setSilent(boolean flag);

    void setInvulnerable(boolean flag);

    void setGravity(boolean gravity);

    void setPersistent(boolean persistent);

    void setGlowing(boolean flag);

    boolean isGlowing();
}
