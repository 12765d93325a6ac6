/*
 * Immutable description of a network plugin: the constructor turns a null description into an
 * empty string and null authors into an empty list, and toString returns the name-and-version
 * label.
 */
package com.renvovan.platform;

import java.util.Collections;
import java.util.List;

/**
 * Descrição de um plugin da rede: nome, versão e metadados.
 */
public final class ProductInfo {

    private final String name;
    private final String version;
    private final String description;
    private final String website;
    private final List<String> authors;

    public ProductInfo(String name, String version, String description, String website, List<String> authors) {
        this.name = name;
        this.version = version;
        this.description = description == null ? "" : description;
        this.website = website;
        // List.copyOf makes an unmodifiable copy, so later changes to the caller's list don't show
        // here, and it throws if any author is null.
        this.authors = authors == null ? Collections.<String>emptyList() : List.copyOf(authors);
    }

    public String getName() { return name; }

    public String getVersion() { return version; }

    public String getDescription() { return description; }

    public String getWebsite() { return website; }

    public List<String> getAuthors() { return authors; }

    /** Nome e versão, ex.: "BedWars v2.1". */
    public String getFullName() {
        // Null fields are concatenated as text: name "BedWars" with a null version gives "BedWars
        // vnull".
        return name + " v" + version;
    }

    @Override
    public String toString() {
        return getFullName();
    }
}
