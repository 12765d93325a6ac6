// Servidor substituto: o console; o que ele recebe vai para o log do servidor.
package com.renvovan.servidor;

import java.util.logging.Logger;

import org.bukkit.command.ConsoleCommandSender;

final class Console implements ConsoleCommandSender {

    private final Logger logger;

    Console(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void sendMessage(String message) {
        for (String linha : message.split("\n", -1)) {
            logger.info(linha);
        }
    }

    @Override
    public String getName() { return "CONSOLE"; }

    /**
     * This always gives true, even for a permission declared default false, which Bukkit denies
     * its console.
     */
    @Override
    public boolean hasPermission(String name) { return true; }
}
