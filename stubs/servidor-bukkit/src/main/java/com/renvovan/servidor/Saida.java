// Servidor substituto: tudo o que o servidor imprime (console e o que os jogadores recebem) passa por
// aqui, vai para a saida padrao e fica guardado para os testes lerem.
package com.renvovan.servidor;

import java.io.PrintStream;

final class Saida {

    private final PrintStream destino;
    private final StringBuilder registro = new StringBuilder();

    Saida(PrintStream destino) {
        this.destino = destino;
    }

    synchronized void imprimir(String linha) {
        destino.println(linha);
        destino.flush();
        registro.append(linha).append('\n');
    }

    synchronized int tamanho() {
        return registro.length();
    }

    synchronized String trecho(int inicio) {
        return registro.substring(Math.min(inicio, registro.length()));
    }

    synchronized String trecho(int inicio, int fim) {
        return registro.substring(inicio, fim);
    }
}
