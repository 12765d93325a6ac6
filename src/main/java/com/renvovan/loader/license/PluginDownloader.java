package com.renvovan.loader.license;

import com.renvovan.loader.product.ProductJar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * Baixa os plugins autorizados pela licença <b>em paralelo</b>.
 *
 * <p>Falha de um plugin NÃO derruba o lote: volta o que foi baixado e
 * loga o que faltou.
 */
public final class PluginDownloader {

    /** Downloads simultâneos no máximo. */
    private static final int PARALELISMO = 10;

    private final LicenseClient client;
    private final Logger logger;

    public PluginDownloader(LicenseClient client, Logger logger) {
        this.client = client;
        this.logger = logger;
    }

    /** Resultado do lote: jars prontos para carregar, nome do arquivo → versão real, e quantos falharam. */
    public static final class Result {
        private final List<ProductJar> jars;
        /** fileName → versão dos plugins baixados. */
        private final Map<String, String> versions;
        private final int failed;

        Result(List<ProductJar> jars, Map<String, String> versions, int failed) {
            this.jars = jars;
            this.versions = versions;
            this.failed = failed;
        }

        public List<ProductJar> getJars() { return jars; }

        public Map<String, String> getVersions() { return versions; }

        public int getFailed() { return failed; }
    }

    /**
     * Baixa todos os plugins da lista e devolve os jars na ordem da lista,
     * pulando os que falharam.
     */
    public Result fetch(List<LicensedPlugin> plugins) {
        int n = plugins.size();
        // An empty list returns at once without creating a pool.
        if (n == 0) return new Result(new ArrayList<>(), new LinkedHashMap<>(), 0);

        // Each task writes only its own slot, so results keep the input order whatever order the
        // downloads finish in. A null slot means that plugin failed.
        ProductJar[] porIndice = new ProductJar[n];
        AtomicInteger falhas = new AtomicInteger();

        // The pool never has more threads than plugins. For example, 3 plugins use 3 threads and
        // 25 plugins use 10.
        int threads = Math.min(n, PARALELISMO);
        ExecutorService pool = Executors.newFixedThreadPool(threads, r -> {
            Thread t = new Thread(r, "renvovan-download");
            // Daemon threads do not keep the JVM alive if the server shuts down mid-download.
            t.setDaemon(true);
            return t;
        });
        try {
            List<Future<?>> tarefas = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                final int idx = i;
                final LicensedPlugin plugin = plugins.get(i);
                tarefas.add(pool.submit(() -> {
                    try {
                        byte[] bytes = client.download(plugin);
                        porIndice[idx] = ProductJar.read(plugin.cacheFileName(), bytes);
                    } catch (IOException | RuntimeException e) {
                        if (LicenseClient.debug) {
                            logger.info("RenvoVan: " + plugin + " falhou: " + e.getMessage());
                        }
                        logger.severe("Não foi possível carregar " + plugin
                                + " agora. Ele entra no próximo início do servidor.");
                        falhas.incrementAndGet();
                    }
                }));
            }
            for (Future<?> tarefa : tarefas) {
                try {
                    // get() also makes each task's write to porIndice visible to this thread
                    // before the array is read below.
                    tarefa.get();
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    // Restores the interrupt flag. The remaining tasks are then abandoned through
                    // shutdownNow.
                    break;
                } catch (ExecutionException ee) {
                    // A tarefa já tratou o próprio erro; aqui é só rede de segurança.
                    logger.fine("Erro inesperado em download: " + ee.getMessage());
                }
            }
        } finally {
            // Runs on every path, so the threads never outlive the call.
            pool.shutdownNow();
        }

        List<ProductJar> jars = new ArrayList<>();
        Map<String, String> versions = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            if (porIndice[i] != null) {
                jars.add(porIndice[i]);
                // Keyed by cache file name; two plugins with the same name would overwrite each
                // other's entry.
                versions.put(porIndice[i].getFileName(), plugins.get(i).getVersion());
            }
        }
        return new Result(jars, versions, falhas.get());
    }
}
