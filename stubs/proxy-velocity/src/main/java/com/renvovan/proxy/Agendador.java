// Proxy substituto: o agendador. Roda as tarefas num pool de threads e as guarda pelo plugin dono.
package com.renvovan.proxy;

import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class Agendador implements Scheduler {

    private static final Logger LOG = LoggerFactory.getLogger("proxy");

    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(4, tarefa -> {
        Thread thread = new Thread(tarefa, "agendador");
        thread.setDaemon(true);
        return thread;
    });
    private final List<Tarefa> tarefas = new CopyOnWriteArrayList<>();
    private final Plugins plugins;

    Agendador(Plugins plugins) {
        this.plugins = plugins;
    }

    @Override
    public TaskBuilder buildTask(Object plugin, Runnable runnable) {
        PluginContainer dono = plugins.dono(plugin);
        return new TaskBuilder() {
            private long periodoMs;

            @Override
            public TaskBuilder repeat(long time, TimeUnit unit) {
                periodoMs = unit.toMillis(time);
                return this;
            }

            @Override
            public ScheduledTask schedule() {
                Tarefa tarefa = new Tarefa(dono);
                tarefas.add(tarefa);
                Runnable protegida = () -> {
                    try {
                        runnable.run();
                    } catch (RuntimeException | LinkageError erro) {
                        LOG.error("Erro numa tarefa de " + dono.getDescription().getId(), erro);
                    } finally {
                        if (periodoMs <= 0) {
                            tarefas.remove(tarefa);
                        }
                    }
                };
                // Velocity's builder also accepts a delay; this one has none, so the first run
                // always starts at once.
                tarefa.futuro = periodoMs > 0
                        ? pool.scheduleAtFixedRate(protegida, 0, periodoMs, TimeUnit.MILLISECONDS)
                        : pool.submit(protegida);
                return tarefa;
            }
        };
    }

    @Override
    public Collection<ScheduledTask> tasksByPlugin(Object plugin) {
        PluginContainer dono = plugins.dono(plugin);
        return tarefas.stream().filter(t -> t.dono == dono).map(t -> (ScheduledTask) t).toList();
    }

    void desligar() {
        pool.shutdownNow();
    }

    private final class Tarefa implements ScheduledTask {
        private final PluginContainer dono;
        private volatile Future<?> futuro;

        Tarefa(PluginContainer dono) {
            this.dono = dono;
        }

        @Override
        public void cancel() {
            futuro.cancel(false);
            tarefas.remove(this);
        }
    }
}
