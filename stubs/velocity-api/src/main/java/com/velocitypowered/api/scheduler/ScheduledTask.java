// Substituto da API Velocity: com.velocitypowered.api.scheduler.ScheduledTask.
package com.velocitypowered.api.scheduler;

/**
 * Offers only cancel, unlike Velocity's ScheduledTask, which also reports status.
 */
public interface ScheduledTask {

    void cancel();
}
