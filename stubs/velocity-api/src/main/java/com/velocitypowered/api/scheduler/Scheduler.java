// Substituto da API Velocity: com.velocitypowered.api.scheduler.Scheduler.
package com.velocitypowered.api.scheduler;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

public interface Scheduler {

    TaskBuilder buildTask(Object plugin, Runnable runnable);

    Collection<ScheduledTask> tasksByPlugin(Object plugin);

    /**
     * Has no delay method, unlike Velocity's TaskBuilder.
     */
    interface TaskBuilder {

        TaskBuilder repeat(long time, TimeUnit unit);

        ScheduledTask schedule();
    }
}
