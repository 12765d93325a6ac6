// Servidor substituto: appender do log4j que escreve cada linha de log na Saida, no formato do console
// do Paper ("[12:00:00 INFO]: mensagem"), sem os codigos de cor.
package com.renvovan.servidor;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.bukkit.ChatColor;

final class ConsoleDoLog extends AbstractAppender {

    private static final DateTimeFormatter HORA = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final Saida saida;

    ConsoleDoLog(Saida saida) {
        super("ServidorSubstituto", null, null, true, Property.EMPTY_ARRAY);
        this.saida = saida;
    }

    @Override
    public void append(LogEvent evento) {
        String texto = evento.getMessage() == null ? "" : evento.getMessage().getFormattedMessage();
        // The clock is read when the line is appended, whereas Paper's console pattern prints the
        // event's own timestamp.
        StringBuilder linha = new StringBuilder()
                .append('[').append(LocalTime.now().format(HORA)).append(' ').append(evento.getLevel().name())
                .append("]: ").append(ChatColor.stripColor(texto));
        if (evento.getThrown() != null) {
            StringWriter pilha = new StringWriter();
            evento.getThrown().printStackTrace(new PrintWriter(pilha));
            linha.append('\n').append(pilha.toString().stripTrailing());
        }
        saida.imprimir(linha.toString());
    }
}
