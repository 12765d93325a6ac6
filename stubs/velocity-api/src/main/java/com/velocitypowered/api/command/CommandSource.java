// Substituto da API Velocity: com.velocitypowered.api.command.CommandSource (mensagens pela Audience do adventure).
package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSource extends Audience {

    boolean hasPermission(String permission);
}
