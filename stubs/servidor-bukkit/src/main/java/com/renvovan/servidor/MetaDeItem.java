// Servidor substituto: o ItemMeta (nome, lore e dados persistentes); o livro e a cabeca sao subclasses.
package com.renvovan.servidor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class MetaDeItem implements ItemMeta {

    private String nome;
    private List<String> lore;
    private Dados dados = new Dados();

    /** O ItemFactory: o meta certo para cada material (ar nao tem meta). */
    static ItemMeta para(Material material) {
        return switch (material) {
            case AIR -> null;
            case WRITABLE_BOOK, WRITTEN_BOOK -> new Livro();
            case PLAYER_HEAD -> new Cabeca();
            default -> new MetaDeItem();
        };
    }

    @Override
    public boolean hasDisplayName() { return nome != null; }

    @Override
    public String getDisplayName() { return nome; }

    @Override
    public void setDisplayName(String name) { this.nome = name; }

    @Override
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }

    @Override
    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

    @Override
    public PersistentDataContainer getPersistentDataContainer() { return dados; }

    @Override
    public MetaDeItem clone() {
        try {
            MetaDeItem copia = (MetaDeItem) super.clone();
            copia.lore = lore == null ? null : new ArrayList<>(lore);
            copia.dados = dados.copia();
            return copia;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object outro) {
        return outro instanceof MetaDeItem m && outro.getClass() == getClass() && Objects.equals(nome, m.nome)
                && Objects.equals(lore, m.lore) && dados.valores.equals(m.dados.valores);
    }

    @Override
    public int hashCode() {
        return Objects.hash(nome, lore, dados.valores);
    }

    /** Como o item aparece para quem olha: nome e lore sem cores. */
    String descrever() {
        StringBuilder texto = new StringBuilder();
        if (nome != null) {
            texto.append(" \"").append(org.bukkit.ChatColor.stripColor(nome)).append('"');
        }
        if (lore != null && !lore.isEmpty()) {
            texto.append(" [");
            for (int i = 0; i < lore.size(); i++) {
                texto.append(i > 0 ? " | " : "").append(org.bukkit.ChatColor.stripColor(lore.get(i)));
            }
            texto.append(']');
        }
        return texto.toString();
    }

    /** Os dados persistentes, por chave. */
    static final class Dados implements PersistentDataContainer {
        private final Map<NamespacedKey, Object> valores = new HashMap<>();

        @Override
        public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
            // The complex value itself is stored, with no primitive round trip and no null check.
            // Bukkit rejects a null value and keeps only the primitive form, so there a mutable
            // value changed after set does not change what was stored.
            valores.put(key, type.getComplexType().cast(value));
        }

        @Override
        public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
            // This checks the class of the stored complex object, while Bukkit checks the stored
            // primitive. So a Byte stored through BYTE is not found by has with BOOLEAN here,
            // though Bukkit finds it.
            return type.getComplexType().isInstance(valores.get(key));
        }

        @Override
        public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
            Object valor = valores.get(key);
            return type.getComplexType().isInstance(valor) ? type.getComplexType().cast(valor) : null;
        }

        Dados copia() {
            Dados d = new Dados();
            d.valores.putAll(valores);
            return d;
        }
    }

    /** Livro e livro assinado: as paginas. */
    public static final class Livro extends MetaDeItem implements BookMeta {
        private List<String> paginas = new ArrayList<>();

        @Override
        public List<String> getPages() { return new ArrayList<>(paginas); }

        @Override
        public void setPages(List<String> pages) { this.paginas = new ArrayList<>(pages); }

        @Override
        public Livro clone() {
            Livro copia = (Livro) super.clone();
            copia.paginas = new ArrayList<>(paginas);
            return copia;
        }

        @Override
        public boolean equals(Object outro) {
            return super.equals(outro) && paginas.equals(((Livro) outro).paginas);
        }

        @Override
        public int hashCode() {
            return super.hashCode() * 31 + paginas.hashCode();
        }
    }

    /** Cabeca de jogador: o dono da skin. */
    public static final class Cabeca extends MetaDeItem implements SkullMeta {
        private String dono;

        @Override
        public boolean setOwner(String owner) {
            // This always returns true and keeps any name, whereas Bukkit returns false for a name
            // longer than 16 characters.
            this.dono = owner;
            return true;
        }

        @Override
        public boolean equals(Object outro) {
            return super.equals(outro) && Objects.equals(dono, ((Cabeca) outro).dono);
        }

        @Override
        public int hashCode() {
            return super.hashCode() * 31 + Objects.hashCode(dono);
        }
    }
}
