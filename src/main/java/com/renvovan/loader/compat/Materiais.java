package com.renvovan.loader.compat;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Busca de material em <b>texto</b>, com pedra como reserva para quando o nome não
 * existe na versão em execução. A resolução em si fica em
 * {@link com.renvovan.platform.Materiais}.
 */
public final class Materiais {

    private Materiais() {}

    /** Resolve um nome em {@link Material}; devolve {@link Material#STONE} quando não existe. */
    public static Material de(String nome) {
        // Any name the platform lookup cannot resolve, null included if it accepts null, comes
        // back as STONE, so callers never get null.
        return com.renvovan.platform.Materiais.de(nome, Material.STONE);
    }

    /** Item do material com esse nome; uma pedra quando não foi possível montar o item. */
    public static ItemStack item(String nome) {
        ItemStack item = com.renvovan.platform.Materiais.item(nome);
        // The platform lookup may return null; the fallback is a single stone.
        return item != null ? item : new ItemStack(Material.STONE);
    }
}
