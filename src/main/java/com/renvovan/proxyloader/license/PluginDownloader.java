/*
 * Turns a list of licensed plugins into in-memory jars. For each plugin, fetch asks the
 * LicenseClient for its bytes and parses them with ProductJar.read under the plugin's cache file
 * name. The jars, plus a version map and a name map for each file, go into a Result. An
 * IOException from either step is logged, counted and skipped, so one bad plugin does not stop the
 * rest.
 */
package com.renvovan.proxyloader.license;

import com.renvovan.loader.license.LicenseClient;
import com.renvovan.loader.license.LicensedPlugin;
import com.renvovan.proxyloader.product.ProductJar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/** Baixa e le os jars dos plugins licenciados do proxy. */
public final class PluginDownloader {

    private final LicenseClient client;
    private final Logger logger;

    public PluginDownloader(LicenseClient client, Logger logger) {
        this.client = client;
        this.logger = logger;
    }

    /** Resultado de um fetch: jars prontos para carregar, versao e nome de cada um e quantos falharam. */
    public static final class Result {
        private final List<ProductJar> jars;
        /**
         * Both maps are keyed by the jar's file name, matching getFileName of the jars in the
         * list.
         */
        private final Map<String, String> versions;
        private final Map<String, String> nomes;
        private final int failed;

        Result(List<ProductJar> jars, Map<String, String> versions,
               Map<String, String> nomes, int failed) {
            this.jars = jars;
            this.versions = versions;
            this.nomes = nomes;
            this.failed = failed;
        }

        public Map<String, String> getNomes() {
            return nomes;
        }

        public List<ProductJar> getJars() {
            return jars;
        }

        public Map<String, String> getVersions() {
            return versions;
        }

        public int getFailed() {
            return failed;
        }
    }

    /**
     * Baixa os plugins indicados. Um plugin que falha e logado e contado, sem interromper os
     * demais.
     */
    public Result fetch(List<LicensedPlugin> plugins) {
        List<ProductJar> jars = new ArrayList<>();
        Map<String, String> versions = new LinkedHashMap<>();
        Map<String, String> nomes = new LinkedHashMap<>();
        int failed = 0;
        // Each plugin has its own try block, so a failing download only raises failed. An
        // exception other than IOException is not caught here and ends the whole fetch.
        for (LicensedPlugin plugin : plugins) {
            try {
                byte[] bytes = client.download(plugin);
                ProductJar jar = ProductJar.read(plugin.cacheFileName(), bytes);
                jars.add(jar);
                // If two plugins give the same cache file name, both jars stay in the list, but
                // the second overwrites the first in these maps.
                versions.put(jar.getFileName(), plugin.getVersion());
                nomes.put(jar.getFileName(), plugin.getName());
            } catch (IOException e) {
                logger.debug(plugin + " falhou: " + e.getMessage());
                logger.error("Não foi possível carregar " + plugin
                        + " agora. Ele entra no próximo início do proxy.");
                failed++;
            }
        }
        // Result keeps these very collections and does not copy them.
        return new Result(jars, versions, nomes, failed);
    }
}
