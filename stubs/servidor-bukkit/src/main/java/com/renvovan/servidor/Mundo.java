// Servidor substituto: o unico mundo, "world", com a lista das entidades criadas nele.
package com.renvovan.servidor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public final class Mundo implements World {

    private final List<Entity> entidades = new CopyOnWriteArrayList<>();

    @Override
    public String getName() { return "world"; }

    /** As entidades vivas do mundo, jogadores inclusive. */
    @Override
    public List<Entity> getEntities() { return new ArrayList<>(entidades); }

    Location spawn() {
        return new Location(this, 0.5, 64, 0.5);
    }

    void por(Entity entidade) {
        entidades.add(entidade);
    }

    void tirar(Entity entidade) {
        entidades.remove(entidade);
    }

    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        Entidade nova = switch (type) {
            case ARMOR_STAND -> new Estatua(this, location);
            case PLAYER -> throw new IllegalArgumentException("Jogador nao nasce pelo mundo");
            default -> new EntidadeViva(this, type, location, UUID.randomUUID());
        };
        por(nova);
        return nova;
    }

    /** So suportes de armadura: e o que a plataforma cria por classe. */
    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz) {
        // Any other class throws here, while Bukkit spawns any spawnable entity class this way.
        if (clazz != ArmorStand.class) {
            throw new IllegalArgumentException("Entidade nao suportada: " + clazz.getName());
        }
        return clazz.cast(spawnEntity(location, EntityType.ARMOR_STAND));
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        // This is fixed at true; in Bukkit it depends on which chunks are loaded.
        return true;
    }
}
