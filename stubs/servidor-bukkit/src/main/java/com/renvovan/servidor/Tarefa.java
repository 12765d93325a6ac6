// Servidor substituto: uma tarefa do agendador. O campo "task" guarda o Runnable do plugin (o loader
// olha esse campo por reflexao para saber de quem e a tarefa).
package com.renvovan.servidor;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

final class Tarefa implements BukkitTask {

    private final Agendador agendador;
    private final int id;
    private final Plugin owner;
    private final Runnable task;
    private final boolean sync;
    /** Periodo em ticks; 0 roda uma vez so. */
    final long periodo;
    /** Tick em que roda da proxima vez. */
    volatile long proxima;
    private volatile boolean cancelada;

    Tarefa(Agendador agendador, int id, Plugin owner, Runnable task, boolean sync, long proxima, long periodo) {
        this.agendador = agendador;
        this.id = id;
        this.owner = owner;
        this.task = task;
        this.sync = sync;
        this.proxima = proxima;
        this.periodo = periodo;
    }

    void rodar() {
        try {
            task.run();
        } catch (Throwable erro) {
            owner.getLogger().log(java.util.logging.Level.WARNING, "Plugin " + owner.getName()
                    + " deu erro na tarefa " + id, erro);
        }
    }

    void marcarCancelada() {
        cancelada = true;
    }

    @Override
    public int getTaskId() { return id; }

    @Override
    public Plugin getOwner() { return owner; }

    @Override
    public boolean isSync() { return sync; }

    @Override
    public boolean isCancelled() { return cancelada; }

    @Override
    public void cancel() {
        agendador.cancelTask(id);
    }
}
