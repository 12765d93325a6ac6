// Substituto da API Velocity: com.velocitypowered.api.command.CommandInvocation.
package com.velocitypowered.api.command;

/** Quem rodou o comando e os argumentos, sem o alias. */
public interface CommandInvocation<T> {

    CommandSource source();

    T arguments();
}
