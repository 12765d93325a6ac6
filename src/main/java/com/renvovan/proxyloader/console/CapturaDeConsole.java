/*
 * Collects console output in a bounded in-memory queue so it can be drained later. ligar attaches
 * a Log4j appender to the root logger, and that appender turns each event into a timestamped line
 * with colour codes stripped. acrescentar adds lines directly, and drenar removes up to a given
 * count in arrival order. ligar and desligar are synchronized over the appender and logger fields,
 * while the queue itself is concurrent, so appends and drains need no lock.
 */
package com.renvovan.proxyloader.console;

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

/** Guarda as linhas do console numa fila limitada, para serem drenadas depois. */
public final class CapturaDeConsole {

	/**
	 * Applied to the moment a line is captured in registrar, not to the event's own timestamp.
	 */
	private static final DateTimeFormatter HORA = DateTimeFormatter.ofPattern("HH:mm:ss");

	private final Queue<String> fila = new ConcurrentLinkedQueue<>();
	/**
	 * Maximum queued lines; enfileirar evicts the oldest lines to stay under it.
	 */
	private final int limite;

	private Appender appender;
	private Logger raiz;

	public CapturaDeConsole(int limiteDeLinhasNaFila) {
		this.limite = limiteDeLinhasNaFila;
	}

	/** Log4j e opcional aqui; sem ele nao ha captura mas o comando segue vivo. */
	public synchronized void ligar() {
		// Calling it again while attached does nothing, so only one appender is added.
		if (appender != null) {
			return;
		}

		try {
			raiz = (Logger) LogManager.getRootLogger();
			appender = criarAppender();
			appender.start();
			raiz.addAppender(appender);
		} catch (Throwable semLog4j) {
			appender = null;
			raiz = null;
		}
	}

	public synchronized void desligar() {
		try {
			if (raiz != null && appender != null) {
				raiz.removeAppender(appender);
				appender.stop();
			}
		} catch (Throwable ignorado) {
			// erro ao desligar e ignorado
		} finally {
			appender = null;
			raiz = null;
			// Switching off also discards any lines not yet drained.
			fila.clear();
		}
	}

	public List<String> drenar(int max) {
		List<String> saida = new ArrayList<>();
		String linha;
		// The size check runs before poll, so once max is reached no extra line is removed and
		// lost. A max of zero or less returns an empty list.
		while (saida.size() < max && (linha = fila.poll()) != null) {
			saida.add(linha);
		}
		return saida;
	}

	/** Direto na fila, ignora o Log4j. */
	public void acrescentar(String linha) {
		if (linha == null) {
			return;
		}
		enfileirar(linha);
	}

	private void enfileirar(String linha) {
		// Drops oldest lines first. For example, with limit 3 and three queued lines, one poll
		// frees room and the new line becomes the last of three.
		while (fila.size() >= limite) {
			fila.poll();
		}
		fila.add(linha);
	}

	private Appender criarAppender() {
		// Named appender with no filter and no layout; registrar does its own formatting.
		return new AbstractAppender("RenvoVanConsole", null, null) {

			@Override
			public void append(LogEvent evento) {
				try {
					registrar(evento);
				} catch (Throwable ignorado) {
					// append nunca deixa escapar excecao para o Log4j
				}
			}
		};
	}

	private void registrar(LogEvent evento) {
		// A missing message becomes an empty text and a missing level is shown as INFO.
		String mensagem = evento.getMessage() != null ? evento.getMessage().getFormattedMessage() : "";
		String nivel = evento.getLevel() != null ? evento.getLevel().name() : "INFO";
		String hora = LocalTime.now().format(HORA);

		StringBuilder linha = new StringBuilder("[").append(hora).append(' ').append(nivel).append("]: ")
				.append(limpar(mensagem));

		// Only the exception class and cleaned message are appended, never the stack trace, so
		// each event stays one line.
		Throwable erro = evento.getThrown();
		if (erro != null) {
			linha.append(" | ").append(erro.getClass().getName());
			if (erro.getMessage() != null) {
				linha.append(": ").append(limpar(erro.getMessage()));
			}
		}

		enfileirar(linha.toString());
	}

	/** Tira os codigos de cor legados e as sequencias ANSI. */
	private static String limpar(String texto) {
		if (texto == null) {
			return "";
		}

		final char SECAO = '§';
		final char ESC = 27;

		StringBuilder saida = new StringBuilder(texto.length());

		for (int i = 0; i < texto.length(); i++) {
			char c = texto.charAt(i);

			// Drops the section sign and the code character after it. A § at the very end has
			// nothing after it and is kept.
			if (c == SECAO && i + 1 < texto.length()) {
				i++;
				continue;
			}

			// An ESC followed by "[" starts an ANSI sequence. Skipping runs to its terminating
			// letter, and continue steps past that letter. For example, ESC "[31mX" leaves "X",
			// while a sequence with no letter drops the rest of the text.
			if (c == ESC && i + 1 < texto.length() && texto.charAt(i + 1) == '[') {
				i += 2;
				while (i < texto.length() && !Character.isLetter(texto.charAt(i))) {
					i++;
				}
				continue;
			}

			saida.append(c);
		}

		return saida.toString();
	}
}
