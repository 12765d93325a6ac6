package com.renvovan.loader.product;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Conteudo de um JAR de produto carregado inteiramente em memoria. Serve de
 * conteudo para o ClassLoader (classes e recursos) e para ler o plugin.yml
 * sem abrir arquivo.
 */
public final class ProductJar {

    private final String fileName;
    private final Map<String, byte[]> entries;

    private ProductJar(String fileName, Map<String, byte[]> entries) {
        this.fileName = fileName;
        this.entries = entries;
    }

    /** Le as entradas (sem diretorios) de um JAR em memoria. */
    public static ProductJar read(String fileName, byte[] bytes) throws IOException {
        // Insertion order keeps jar order; a repeated entry name keeps the last bytes read.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream jar = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            ZipEntry entry;
            while ((entry = jar.getNextEntry()) != null) {
                // Directories have no bytes, so package lookups only ever hit files.
                if (entry.isDirectory()) continue;
                entries.put(entry.getName(), jar.readAllBytes());
            }
        }
        // Non-jar bytes read as zero entries, so this catches both empty and corrupt input.
        if (entries.isEmpty()) {
            throw new IOException(fileName + " veio vazio ou corrompido");
        }
        return new ProductJar(fileName, Collections.unmodifiableMap(entries));
    }

    public String getFileName() {
        return fileName;
    }

    public byte[] getEntry(String path) {
        return entries.get(path);
    }

    public InputStream openEntry(String path) {
        byte[] data = entries.get(path);
        return data == null ? null : new ByteArrayInputStream(data);
    }

    /**
     * Returned map is unmodifiable, but the byte arrays inside are shared, not copied.
     */
    public Map<String, byte[]> getEntries() {
        return entries;
    }
}
