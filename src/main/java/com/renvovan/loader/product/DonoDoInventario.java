package com.renvovan.loader.product;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Pega o holder de um inventario por {@code getHolder(false)} quando o servidor
 * tem esse metodo, e cai em {@code getHolder()} quando nao tem.
 */
public final class DonoDoInventario {

    /**
     * procurado is written only after semCopia. A thread that sees it true therefore also sees the
     * lookup result, and a race can only repeat the lookup.
     */
    private static volatile boolean procurado;
    private static volatile Method semCopia;

    private DonoDoInventario() {}

    /**
     * O holder do inventario. Excecoes lancadas de dentro de
     * {@code getHolder(false)} sobem sem embrulho.
     */
    public static InventoryHolder holder(Inventory inventario) {
        Method metodo = metodo();
        if (metodo != null && inventario != null) {
            try {
                // Arguments from the invoked method are unwrapped. Runtime exceptions and errors
                // thrown inside getHolder(false) reach the caller as if called directly.
                return (InventoryHolder) metodo.invoke(inventario, Boolean.FALSE);
            } catch (InvocationTargetException erro) {
                Throwable causa = erro.getCause();
                if (causa instanceof RuntimeException) throw (RuntimeException) causa;
                if (causa instanceof Error) throw (Error) causa;
            } catch (Throwable ignorado) {}
        }
        return inventario.getHolder();
    }

    private static Method metodo() {
        // The lookup runs once per class load, and the result, including "not present", is cached.
        if (!procurado) {
            try {
                semCopia = Inventory.class.getMethod("getHolder", boolean.class);
            } catch (Throwable naoTem) {
                semCopia = null;
            }
            procurado = true;
        }
        return semCopia;
    }
}
