// Proxy substituto: o console. Imprime o texto das mensagens e guarda o que imprimiu (para os testes).
package com.renvovan.proxy;

import com.velocitypowered.api.command.CommandSource;

import java.io.PrintStream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

final class Console implements CommandSource {

    private final PrintStream destino;
    private final StringBuilder impresso = new StringBuilder();

    Console(PrintStream destino) {
        this.destino = destino;
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public void sendMessage(Component message) {
        StringBuilder texto = new StringBuilder();
        juntar(message, texto);
        imprimir(texto.toString());
    }

    synchronized void imprimir(String linha) {
        destino.println(linha);
        impresso.append(linha).append('\n');
        notifyAll();
    }

    /** O que foi impresso depois da posicao {@code desde}, esperando ate {@code ms} que apareca {@code trecho}. */
    synchronized String esperar(int desde, String trecho, long ms) throws InterruptedException {
        long limite = System.currentTimeMillis() + ms;
        while (impresso.indexOf(trecho, desde) < 0 && System.currentTimeMillis() < limite) {
            wait(Math.max(1, limite - System.currentTimeMillis()));
        }
        return impresso.substring(desde);
    }

    private static void juntar(Component componente, StringBuilder texto) {
        // Only TextComponent content is kept; other component kinds, colors and translations are
        // dropped, while Velocity's console renders them.
        if (componente instanceof TextComponent parte) {
            texto.append(parte.content());
        }
        for (Component filho : componente.children()) {
            juntar(filho, texto);
        }
    }
}
