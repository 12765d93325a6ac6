// Servidor substituto: o BukkitScheduler. As tarefas sincronas rodam na thread principal, no tick em
// que vencem (20 ticks por segundo); as assincronas vencem do mesmo jeito e rodam num pool.
package com.renvovan.servidor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class Agendador implements BukkitScheduler {

    /** Tarefas agendadas por id (o loader le este campo por reflexao). */
    private final Map<Integer, Tarefa> runners = new ConcurrentHashMap<>();
    private final AtomicInteger proximoId = new AtomicInteger(1);
    private final AtomicInteger threads = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Agendador assincrono - " + threads.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    private volatile long tickAtual;

    long tickAtual() {
        return tickAtual;
    }

    /** Comeco de um tick: as tarefas agendadas a partir daqui contam deste tick. */
    void avancar(long tick) {
        tickAtual = tick;
    }

    /** Roda as sincronas vencidas neste tick e manda as assincronas vencidas ao pool. */
    void rodarVencidas() {
        long tick = tickAtual;
        List<Tarefa> vencidas = new ArrayList<>();
        for (Tarefa t : runners.values()) {
            if (t.proxima <= tick) {
                vencidas.add(t);
            }
        }
        vencidas.sort(Comparator.comparingLong((Tarefa t) -> t.proxima).thenComparingInt(Tarefa::getTaskId));
        for (Tarefa t : vencidas) {
            if (t.isCancelled()) {
                continue;
            }
            if (t.periodo > 0) {
                t.proxima = tick + t.periodo;
            } else {
                runners.remove(t.getTaskId());
            }
            if (t.isSync()) {
                t.rodar();
            } else {
                pool.execute(t::rodar);
            }
        }
    }

    private Tarefa agendar(Plugin plugin, Runnable task, boolean sync, long atraso, long periodo) {
        if (plugin == null || task == null) {
            throw new IllegalArgumentException("Plugin e tarefa nao podem ser nulos");
        }
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin desligado nao agenda tarefas");
        }
        Tarefa t = new Tarefa(this, proximoId.getAndIncrement(), plugin, task, sync,
                tickAtual + Math.max(0, atraso), periodo);
        runners.put(t.getTaskId(), t);
        return t;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return agendar(plugin, task, true, 0, 0);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return agendar(plugin, task, false, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return agendar(plugin, task, true, delay, 0);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return agendar(plugin, task, false, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period becomes 1 here, so the task repeats every tick. CraftBukkit turns only
        // 0 into 1 and runs a task with a negative period once.
        return agendar(plugin, task, true, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return agendar(plugin, task, false, delay, Math.max(1, period));
    }

    @Override
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        FutureTask<T> futuro = new FutureTask<>(task);
        agendar(plugin, futuro, true, 0, 0);
        return futuro;
    }

    @Override
    public void cancelTask(int taskId) {
        Tarefa t = runners.remove(taskId);
        if (t != null) {
            t.marcarCancelada();
        }
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Tarefa t : new ArrayList<>(runners.values())) {
            if (t.getOwner() == plugin) {
                cancelTask(t.getTaskId());
            }
        }
    }

    @Override
    public List<BukkitTask> getPendingTasks() {
        return new ArrayList<>(runners.values());
    }

    /** Na parada: cancela o que sobrou e espera um pouco as assincronas que estao rodando. */
    void encerrar() {
        for (Integer id : new ArrayList<>(runners.keySet())) {
            cancelTask(id);
        }
        pool.shutdown();
        try {
            if (!pool.awaitTermination(3, TimeUnit.SECONDS)) {
                pool.shutdownNow();
            }
        } catch (InterruptedException e) {
            pool.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
