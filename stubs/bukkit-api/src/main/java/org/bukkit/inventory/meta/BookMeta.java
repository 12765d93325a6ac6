// Substituto da API Bukkit: org.bukkit.inventory.meta.BookMeta (paginas de um livro).
package org.bukkit.inventory.meta;

import java.util.List;

public interface BookMeta extends ItemMeta {

    List<String> getPages();

    void setPages(List<String> pages);

    @Override
    BookMeta clone();
}
