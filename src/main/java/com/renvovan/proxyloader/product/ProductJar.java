/*
 * Holds a product jar fully unpacked in memory as an ordered map from entry path to bytes. The map
 * is built once by read and then wrapped unmodifiable.
 */
package com.renvovan.proxyloader.product;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Jar de um produto lido inteiro para a memoria. */
public final class ProductJar {

    private final String fileName;
    private final Map<String, byte[]> entries;

    private ProductJar(String fileName, Map<String, byte[]> entries) {
        this.fileName = fileName;
        this.entries = entries;
    }

    /** Le todas as entries do jar, sem os diretorios; falha se nao houver nenhuma. */
    public static ProductJar read(String fileName, byte[] bytes) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream jar = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            ZipEntry entry;
            while ((entry = jar.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                // readAllBytes reads only to the end of the current entry. A repeated path
                // replaces the earlier bytes but keeps its first position.
                entries.put(entry.getName(), jar.readAllBytes());
            }
        }
        // An archive holding only directories, or with no readable entry, ends here with an
        // IOException.
        if (entries.isEmpty()) {
            throw new IOException(fileName + " veio vazio ou corrompido");
        }
        return new ProductJar(fileName, Collections.unmodifiableMap(entries));
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Returns the stored array itself, or null when the path is absent. The map cannot be changed,
     * but the array contents can.
     */
    public byte[] getEntry(String path) {
        return entries.get(path);
    }

    public InputStream openEntry(String path) {
        byte[] data = entries.get(path);
        return data == null ? null : new ByteArrayInputStream(data);
    }

    public Map<String, byte[]> getEntries() {
        return entries;
    }
}
