package com.renvovan.loader.console;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;

/**
 * Captura as linhas do console numa fila limitada, sem escrever no log do servidor.
 *
 * <p>Liga um {@link org.apache.logging.log4j.core.Appender} no logger raiz do Log4j
 * que só guarda a linha, sem cores, numa fila; quando a fila enche, as linhas mais
 * antigas saem. Sem o core do Log4j, {@link #ligar()} não faz nada.
 */
public final class CapturaDeConsole {

    private static final DateTimeFormatter HORA = DateTimeFormatter.ofPattern("HH:mm:ss");

    /**
     * Read and written from log threads without a lock; the size limit is only approximate under
     * concurrent writes.
     */
    private final Queue<String> fila = new ConcurrentLinkedQueue<>();
    /**
     * A limit of zero or less leaves the eviction loop polling an empty queue, so each line is
     * still added; the queue then keeps only the latest line at most per call.
     */
    private final int limite;

    private Appender appender;
    private Logger raiz;

    public CapturaDeConsole(int limiteDeLinhasNaFila) {
        this.limite = limiteDeLinhasNaFila;
    }
    
    public void acrescentar(String linha){
    	// Null is ignored; other lines are queued as given, with no time, level or colour cleanup.
    	if(linha==null)return;

    	enfileirar(linha);
    }

    /** Liga o appender no logger raiz. No-op se já está ligado ou sem Log4j. */
    public synchronized void ligar() {
        // A second call while on leaves the single appender in place, so no line is captured
        // twice.
        if (appender != null) return;
        try {
            raiz = (Logger) LogManager.getRootLogger();
            appender = criarAppender();
            appender.start();
            // The appender is started before being attached, so it never receives events in a
            // stopped state.
            raiz.addAppender(appender);
        } catch (Throwable semLog4j) {
            // sem o core do Log4j, a captura fica desligada.
            appender = null;
            raiz = null;
        }
    }

    /** Desliga o appender e limpa a fila. */
    public synchronized void desligar() {
        try {
            if (raiz != null && appender != null) {
                raiz.removeAppender(appender);
                appender.stop();
            }
        } catch (Throwable ignorado) {
        } finally {
            // The state is reset in finally, so a later ligar can attach a fresh appender even if
            // removal threw.
            appender = null;
            raiz = null;
            fila.clear();
        }
    }

    /** Tira até {@code max} linhas da fila, das mais antigas para as mais novas. */
    public List<String> drenar(int max) {
        List<String> saida = new ArrayList<>();
        String linha;
        // The size check comes first, so max of zero or less drains nothing and leaves the queue
        // untouched.
        while (saida.size() < max && (linha = fila.poll()) != null) {
            saida.add(linha);
        }
        return saida;
    }

    private void enfileirar(String linha) {
        while (fila.size() >= limite) fila.poll();
        fila.add(linha);
    }

    private Appender criarAppender() {
        return new AbstractAppender("RenvoVanConsole", null, null) {
            @Override
            public void append(LogEvent evento) {
                try {
                    // Any failure is swallowed here, because an exception thrown from an appender
                    // would reach the logging call itself.
                    CapturaDeConsole.this.registrar(evento);
                } catch (Throwable ignorado) {
                    // falha na captura não pode atrapalhar o log.
                }
            }
        };
    }

    private void registrar(LogEvent evento) {
        String mensagem = evento.getMessage() != null ? evento.getMessage().getFormattedMessage() : "";
        String nivel = evento.getLevel() != null ? evento.getLevel().name() : "INFO";
        // The time is when the line is captured, not the event's own timestamp.
        String hora = LocalTime.now().format(HORA);

        StringBuilder linha = new StringBuilder();
        linha.append('[').append(hora).append(' ').append(nivel).append("]: ");
        linha.append(limpar(mensagem));

        Throwable erro = evento.getThrown();
        if (erro != null)
        {
        	linha.append(" | ").append(erro.getClass().getName());
        	
        	if(erro.getMessage()!=null)
        	{
        		linha.append(": ").append(limpar(erro.getMessage()));
        	}
        }

        enfileirar(linha.toString());
    }

        /** Remove códigos de cor ({@code §} e ESC [ ... letra) da linha crua. */
    private static String limpar(String texto) {
        if (texto == null) return "";
        final char SECAO = '\u00A7';
        final char ESC = '\u001B';
        StringBuilder saida = new StringBuilder(texto.length());
        for (int i = 0; i < texto.length(); i++) {
            char c = texto.charAt(i);
            // The section sign and the character after it are skipped together; a trailing section
            // sign with nothing after it is kept.
            if (c == SECAO && i + 1 < texto.length()) { i++; continue; }
            if (c == ESC && i + 1 < texto.length() && texto.charAt(i + 1) == '[') {
                i += 2;
                while (i < texto.length() && !Character.isLetter(texto.charAt(i))) i++;
                continue;
            }
            saida.append(c);
        }
        return saida.toString();
    }
}
