// Servidor substituto: um inventario (menu de plugin, bancada do jogador), com dono e titulo.
package com.renvovan.servidor;

import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class Inventario implements Inventory {

    private static final int PILHA_MAXIMA = 64;

    private final InventoryHolder dono;
    private final String titulo;
    private final ItemStack[] itens;

    Inventario(InventoryHolder dono, int tamanho, String titulo) {
        this.dono = dono;
        this.titulo = titulo;
        this.itens = new ItemStack[tamanho];
    }

    public String getTitulo() { return titulo; }

    @Override
    public int getSize() { return itens.length; }

    public ItemStack getItem(int index) { return itens[index]; }

    @Override
    public void setItem(int index, ItemStack item) {
        itens[index] = item == null || item.getType() == Material.AIR ? null : item.clone();
    }

    /**
     * Every item stacks to 64 here, and the empty-slot pass puts all that is left into a single
     * slot, even beyond 64. Bukkit instead uses each material's own maximum stack size and splits
     * what is left across empty slots.
     */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> sobras = new HashMap<>();
        for (int n = 0; n < items.length; n++) {
            ItemStack item = items[n].clone();
            for (int i = 0; i < itens.length && item.getAmount() > 0; i++) {
                if (itens[i] != null && itens[i].isSimilar(item) && itens[i].getAmount() < PILHA_MAXIMA) {
                    int cabe = Math.min(PILHA_MAXIMA - itens[i].getAmount(), item.getAmount());
                    itens[i].setAmount(itens[i].getAmount() + cabe);
                    item.setAmount(item.getAmount() - cabe);
                }
            }
            for (int i = 0; i < itens.length && item.getAmount() > 0; i++) {
                if (itens[i] == null) {
                    setItem(i, item);
                    item.setAmount(0);
                }
            }
            if (item.getAmount() > 0) {
                sobras.put(n, item);
            }
        }
        return sobras;
    }

    @Override
    public void remove(ItemStack item) {
        for (int i = 0; i < itens.length; i++) {
            if (itens[i] != null && itens[i].equals(item)) {
                itens[i] = null;
            }
        }
    }

    @Override
    public ItemStack[] getContents() {
        return itens.clone();
    }

    @Override
    public InventoryHolder getHolder() { return dono; }

    @Override
    public InventoryHolder getHolder(boolean useSnapshot) { return dono; }

    /** Como o item aparece para o jogador: tipo, nome, lore e quantidade. */
    static String descrever(ItemStack item) {
        String meta = item.getItemMeta() instanceof MetaDeItem m ? m.descrever() : "";
        return item.getType() + meta + (item.getAmount() != 1 ? " x" + item.getAmount() : "");
    }
}
