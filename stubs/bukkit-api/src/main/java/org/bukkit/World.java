// Substituto da API Bukkit: org.bukkit.World, implementado pelo servidor substituto.
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public interface World {

    String getName();

    List<Entity> getEntities();

    Entity spawnEntity(Location location, EntityType type);

    <T extends Entity> T spawn(Location location, Class<T> clazz);

    boolean isChunkLoaded(int x, int z);
}
