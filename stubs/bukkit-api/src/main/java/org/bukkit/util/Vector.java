// Substituto da API Bukkit: org.bukkit.util.Vector (so para o construtor de PlayerInteractAtEntityEvent).
package org.bukkit.util;

/**
 * Only holds the three values, while Bukkit's Vector also has getters and vector math.
 */
public class Vector {

    protected double x;
    protected double y;
    protected double z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
