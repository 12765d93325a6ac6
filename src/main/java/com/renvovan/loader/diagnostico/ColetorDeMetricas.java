package com.renvovan.loader.diagnostico;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;

/**
 * Coleta o retrato do servidor: jogadores e TPS lidos do Bukkit, CPU e RAM lidas do
 * sistema numa thread própria. Valores indisponíveis ficam em -1.
 */
public final class ColetorDeMetricas {

    /** Os valores coletados num instante. */
    public static final class Retrato {
        public final int jogadores, maxJogadores;
        public final double tps;            // até 20
        public final int cpu;               // 0-100
        public final int ramUsadaMb, ramMaxMb;
        Retrato(int jogadores, int maxJogadores, double tps, int cpu, int ramUsadaMb, int ramMaxMb) {
            this.jogadores = jogadores; this.maxJogadores = maxJogadores; this.tps = tps;
            this.cpu = cpu; this.ramUsadaMb = ramUsadaMb; this.ramMaxMb = ramMaxMb;
        }
    }

    /**
     * Written by the server thread and the metrics thread and read elsewhere; volatile gives
     * readers the latest values without a lock.
     */
    private volatile int jogadores, maxJogadores;
    /**
     * Starts at -1, meaning not yet read, as with cpu; player and RAM fields start at 0.
     */
    private volatile double tps = -1;
    private volatile int cpu = -1;
    private volatile int ramUsadaMb, ramMaxMb;

    /** Intervalo entre as leituras de CPU e RAM. */
    private static final long SEGUNDOS_ENTRE_LEITURAS_DO_SISTEMA = 10;
    private ScheduledExecutorService leitorDoSistema;

    /** Lê jogadores e TPS do servidor. */
    public void atualizarDoServidor() {
        try {
            jogadores = Bukkit.getOnlinePlayers().size();
            maxJogadores = Bukkit.getMaxPlayers();
        } catch (Throwable ignorado) {}

        tps = lerTps();
    }

    /** Lê CPU e RAM do processo. */
    public void atualizarDoSistema() {
        cpu = lerCpu();
        Runtime rt = Runtime.getRuntime();
        long usada = rt.totalMemory() - rt.freeMemory();
        // sem limite de heap definido, usa o total alocado
        long max = rt.maxMemory();
        // Long.MAX_VALUE means the heap has no limit; the allocated total is used instead, so the
        // MB value is not huge.
        if (max == Long.MAX_VALUE) max = rt.totalMemory();
        // The long is divided before the cast to int; 3_221_225_472 bytes gives 3072 MB.
        ramUsadaMb = (int) (usada / (1024 * 1024));
        ramMaxMb = (int) (max / (1024 * 1024));
    }

    /** Inicia a leitura periódica de CPU e RAM numa thread daemon. No-op se já iniciada. */
    public synchronized void iniciarLeituraDoSistema() {
        if (leitorDoSistema != null) return;
        // A single daemon thread at minimum priority, so the readings never hold up shutdown or
        // compete with the game thread.
        leitorDoSistema = Executors.newSingleThreadScheduledExecutor(tarefa -> {
            Thread th = new Thread(tarefa, "RenvoVan-Metricas");
            th.setDaemon(true);
            th.setPriority(Thread.MIN_PRIORITY);
            return th;
        });
        // The first reading runs at once, and the delay counts from the end of each run. The
        // try/catch matters because an exception would cancel every later run.
        leitorDoSistema.scheduleWithFixedDelay(
                () -> { try { atualizarDoSistema(); } catch (Throwable ignorado) {} },
                0, SEGUNDOS_ENTRE_LEITURAS_DO_SISTEMA, TimeUnit.SECONDS);
    }

    /** Para a leitura periódica. */
    public synchronized void pararLeituraDoSistema() {
        if (leitorDoSistema == null) return;
        // shutdownNow interrupts a reading in progress; the field is cleared so the reader can be
        // started again.
        leitorDoSistema.shutdownNow();
        leitorDoSistema = null;
    }

    /** Os últimos valores lidos. */
    public Retrato retrato() {
        return new Retrato(jogadores, maxJogadores, tps, cpu, ramUsadaMb, ramMaxMb);
    }

    /** TPS do último minuto, limitado a 20 e arredondado a duas casas; -1 se indisponível. */
    private double lerTps() {
        try {
            double[] t = Bukkit.getTPS();
            if (t == null || t.length <= 0) return -1;
            double v = t[0];
            // Values above 20 become exactly 20; others keep two decimals, 19.876 giving 19.88.
            return v > 20 ? 20 : Math.round(v * 100.0) / 100.0;
        } catch (Throwable ignorado) {
            return -1;
        }
    }

    // leitura anterior, base para a carga entre duas leituras
    private long cpuAnteriorNs = -1, relogioAnteriorNs;

    /**
     * Carga de CPU do processo (0-100) desde a leitura anterior, dividida pelos núcleos;
     * -1 na primeira leitura ou sem o bean da JVM.
     */
    private synchronized int lerCpu() {
        try {
            OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
            if (!(osBean instanceof com.sun.management.OperatingSystemMXBean sunBean)) {
                return -1;
            }
            long cpuAgora = sunBean.getProcessCpuTime();
            long agora = System.nanoTime();
            if (cpuAgora < 0) return -1;
            // The previous values are read before the new ones are stored, so each call measures
            // from the call before it.
            long cpuAntes = cpuAnteriorNs, relogioAntes = relogioAnteriorNs;
            cpuAnteriorNs = cpuAgora;
            relogioAnteriorNs = agora;
            long decorrido = agora - relogioAntes;
            // The first call only records the base and returns -1; the next reading, 10 seconds
            // later by default, gives the first load.
            if (cpuAntes < 0 || decorrido <= 0) return -1;   // primeira leitura: sem base
            int nucleos = Math.max(1, Runtime.getRuntime().availableProcessors());
            // CPU time across all cores over elapsed time times cores: 8 s of CPU in 10 s on 4
            // cores gives 0.2, i.e. 20.
            double carga = (cpuAgora - cpuAntes) / (decorrido * (double) nucleos);
            return (int) Math.round(Math.max(0, Math.min(1, carga)) * 100);
        } catch (Throwable ignorado) {
            return -1;
        }
    }
}
