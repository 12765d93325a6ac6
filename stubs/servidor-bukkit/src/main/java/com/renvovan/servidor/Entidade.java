// Servidor substituto: uma entidade do mundo (o que o servidor de verdade guarda dela e o que os
// plugins leem de volta).
package com.renvovan.servidor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public class Entidade implements Entity {

    private final UUID id;
    private final EntityType tipo;
    private final Mundo mundo;
    private Location local;
    private String nome;
    private boolean nomeVisivel;
    private volatile boolean morta;
    boolean silenciosa;
    boolean invulneravel;
    boolean gravidade = true;
    boolean persistente = true;
    boolean brilhando;

    Entidade(Mundo mundo, EntityType tipo, Location local, UUID id) {
        this.mundo = mundo;
        this.tipo = tipo;
        this.local = local.clone();
        this.id = id;
    }

    @Override
    public UUID getUniqueId() { return id; }

    @Override
    public Location getLocation() { return local.clone(); }

    @Override
    public boolean teleport(Location location) {
        // This always succeeds, even after remove(). Bukkit returns false when teleporting a dead
        // entity or one carrying passengers.
        this.local = location.clone();
        return true;
    }

    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> perto = new ArrayList<>();
        for (Entity outra : mundo.getEntities()) {
            Location l = outra.getLocation();
            if (outra != this && Math.abs(l.getX() - local.getX()) <= x && Math.abs(l.getY() - local.getY()) <= y
                    && Math.abs(l.getZ() - local.getZ()) <= z) {
                perto.add(outra);
            }
        }
        return perto;
    }

    @Override
    public boolean isDead() { return morta; }

    @Override
    public boolean isValid() { return !morta; }

    @Override
    public void remove() {
        morta = true;
        mundo.tirar(this);
    }

    @Override
    public void setCustomName(String name) { this.nome = name; }

    /** Para os testes: o nome que aparece sobre a entidade (holograma, NPC). */
    public String getCustomName() { return nome; }

    @Override
    public void setCustomNameVisible(boolean flag) { this.nomeVisivel = flag; }

    public boolean isCustomNameVisible() { return nomeVisivel; }

    @Override
    public void setSilent(boolean flag) { this.silenciosa = flag; }

    @Override
    public void setInvulnerable(boolean flag) { this.invulneravel = flag; }

    @Override
    public void setGravity(boolean gravity) { this.gravidade = gravity; }

    @Override
    public void setPersistent(boolean persistent) { this.persistente = persistent; }

    @Override
    public void setGlowing(boolean flag) { this.brilhando = flag; }

    @Override
    public boolean isGlowing() { return brilhando; }

    // Uma entidade comum nao recebe mensagens nem tem permissoes.

    @Override
    public void sendMessage(String message) {
    }

    @Override
    public String getName() { return nome != null ? nome : tipo.name(); }

    @Override
    public boolean hasPermission(String name) { return false; }

    @Override
    public String toString() {
        return tipo + (nome == null ? "" : " \"" + nome + "\"") + " em " + local.getX() + "," + local.getY() + ","
                + local.getZ();
    }
}
