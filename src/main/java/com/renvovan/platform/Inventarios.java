package com.renvovan.platform;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Acesso a uma view de inventário aberta por reflexão, sem depender do tipo declarado.
 *
 * Recebe o objeto como {@link Object} e chama o método por REFLEXÃO, procurando primeiro em
 * {@code InventoryView} e depois na classe concreta da view.
 */
public final class Inventarios {

    /**
     * Key is concrete class name plus method name only, so parameter types are not part of the
     * key.
     */
    private static final Map<String, Method> METODOS = new ConcurrentHashMap<>();

    private Inventarios() {}

    /** O inventário de cima de um menu (a view atual), ou {@code null}. */
    public static Inventory topo(Object view) {
        // Any failure or a non-Inventory result gives null instead of an exception.
        Object r = chamar(view, "getTopInventory");
        return r instanceof Inventory ? (Inventory) r : null;
    }

    /** O título da janela: String direto, ou Component adventure convertido em texto legado. */
    public static String titulo(Object view) {
        Object r = chamar(view, "getTitle");           // devolve String
        if (r instanceof String) return (String) r;
        // Falls back to the adventure title() method when getTitle is missing or does not return a
        // String; an empty string means neither worked.
        r = chamar(view, "title");                     // devolve Component adventure
        if (r != null) {
            String t = paraTextoLegado(r);
            if (t != null) return t;
        }
        return "";
    }

    /** O jogador que tem a janela aberta, ou {@code null}. */
    public static HumanEntity jogador(Object view) {
        Object r = chamar(view, "getPlayer");
        return r instanceof HumanEntity ? (HumanEntity) r : null;
    }

    /** Define o item no cursor, se a view tiver o método {@code setCursor}. */
    public static void definirCursor(Object view, ItemStack item) {
        if (view == null) return;
        try {
            Method m = metodo(view, "setCursor", ItemStack.class);
            if (m != null) m.invoke(view, item);
        } catch (Throwable ignorado) { /* método ausente */ }
    }

    // ---- reflexão ----

    private static Object chamar(Object view, String nome) {
        if (view == null) return null;
        try {
            Method m = metodo(view, nome);
            return m == null ? null : m.invoke(view);
        } catch (Throwable ignorado) {
            return null;
        }
    }

    /** Procura o método pelo tipo {@code InventoryView} (quando existir), senão na view concreta, e faz setAccessible. */
    private static Method metodo(Object view, String nome, Class<?>... tipos) {
        String chave = view.getClass().getName() + "#" + nome;
        Method cached = METODOS.get(chave);
        if (cached != null) return cached;

        Method achado = null;
        try {
            Class<?> iv = Class.forName("org.bukkit.inventory.InventoryView");
            // Looked up on InventoryView first when the view is one, so the public interface
            // method is used instead of a possibly non-public implementation class.
            if (iv.isInstance(view)) achado = iv.getMethod(nome, tipos);
        } catch (Throwable naoDeuPeloTipo) { /* tenta na view concreta */ }

        if (achado == null) {
            try { achado = view.getClass().getMethod(nome, tipos); } // acha na view concreta
            catch (Throwable naoExiste) { return null; }
        }
        // Made accessible so invoke works even when the concrete class is not public; failures are
        // ignored.
        try { achado.setAccessible(true); } catch (Throwable ignorado) { /* segue */ }
        METODOS.put(chave, achado);
        return achado;
    }

    /** {@code LegacyComponentSerializer.legacySection().serialize(comp)} via reflexão. */
    private static String paraTextoLegado(Object component) {
        try {
            Class<?> ser = Class.forName("net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer");
            // Serializes with the section-sign legacy format; returns null when adventure is not
            // on the classpath.
            Object legacy = ser.getMethod("legacySection").invoke(null);
            Class<?> comp = Class.forName("net.kyori.adventure.text.Component");
            Object out = ser.getMethod("serialize", comp).invoke(legacy, component);
            return out instanceof String ? (String) out : null;
        } catch (Throwable semAdventure) {
            return null;
        }
    }
}
