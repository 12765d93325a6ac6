package com.renvovan.loader.product;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Troca "useSSL=false" por "sslMode=REQUIRED" nas constantes Utf8 das classes
 * de um produto, quando o produto pede SSL no MySQL.
 *
 * Ou ligado global (com excecoes em deFora), ou listado explicitamente em comSsl.
 */
final class SslNoMysql {

    // pre-filtro byte a byte: a frase eh ASCII puro e so ESCOLHE quais classes mexe.
    private static final byte[] PISTA = "useSSL=false".getBytes(StandardCharsets.ISO_8859_1);
    /**
     * Same text as PISTA; PISTA scans raw bytes, DE is replaced in decoded strings.
     */
    private static final String DE = "useSSL=false";
    private static final String PARA = "sslMode=REQUIRED";

    // global opt-in. Usado quando o produto nao esta explicitamente em comSsl nem deFora.
    private static volatile boolean ligado;
    /**
     * Names here are matched lower-cased, as pedeSsl lower-cases before lookup.
     */
    private static volatile Set<String> deFora = new HashSet<>();
    // produtos liberados (independem do global).
    private static volatile Set<String> comSsl = new HashSet<>();

    private SslNoMysql() {}

    /**
     * Sets are replaced whole and then the flag, so readers never see a half-updated set.
     */
    static void configurar(boolean ativo, Set<String> foraDoGlobal, Set<String> comSslGrupo) {
        deFora = new HashSet<>(foraDoGlobal);
        comSsl = new HashSet<>(comSslGrupo);
        ligado = ativo;
    }

    /**
     * true se ALGUM produto pode querer sslMode.
     */
    static boolean ligado() {
        // Lets callers skip all work when neither the global flag nor any listed product asks for
        // SSL.
        return ligado || !comSsl.isEmpty();
    }

    /**
     * Produto esta com a flag ativa? Precedencia: comSsl > deFora > default (ligado global).
     */
    private static boolean pedeSsl(String produto) {
        if (produto == null) return false;
        String chave = produto.toLowerCase(Locale.ROOT);
        // A product in comSsl gets SSL even if also in deFora.
        if (comSsl.contains(chave)) return true;
        return ligado && !deFora.contains(chave);
    }

    /**
     * Reescreve uma classe trocando o texto se o produto pede SSL e a classe tem a frase,
     * senao devolve a original. Qualquer falha de leitura devolve a original igual (nao derruba nada).
     */
    static byte[] transformar(String produto, byte[] classe) {
        if (!pedeSsl(produto)) return classe;
        // Quick whole-class scan; classes without the phrase skip the pool walk.
        if (!contem(classe, PISTA)) return classe;
        try {
            byte[] novo = trocar(classe);
            return novo != null ? novo : classe;
        } catch (Throwable qualquer) {
            return classe;
        }
    }

    /**
     * Caminha o constant_pool: entrada Utf8 (tag 1) cujo texto tem a frase vira a
     * versao do sslMode. Todo o resto eh copiado byte a byte (o numero de entradas
     * do pool nao muda). Retorna null se nao tiver nada pra trocar.
     */
    private static byte[] trocar(byte[] b) {
        // Anything that is not a classfile is left untouched.
        if (u2(b, 0) != 0xCAFE || u2(b, 2) != 0xBABE) return null;

        // Pool count is one more than real entries, hence the loop from 1.
        int total = u2(b, 8);
        ByteArrayOutputStream saida = new ByteArrayOutputStream(b.length + 64);
        saida.write(b, 0, 10); // magic, versoes e tamanho do pool (ate aqui nao mexe)

        int p = 10;
        int trocas = 0;
        for (int i = 1; i < total; i++) {
            int tag = b[p] & 0xFF;
            switch (tag) {
                case 1: { // Utf8
                    int len = u2(b, p + 1);
                    if (contem(b, p + 3, p + 3 + len, PISTA)) {
                        // ISO-8859-1 maps each byte to one char, so non-ASCII modified-UTF-8 bytes
                        // round-trip unchanged.
                        String texto = new String(b, p + 3, len, StandardCharsets.ISO_8859_1);
                        byte[] novo = texto.replace(DE, PARA)
                                .getBytes(StandardCharsets.ISO_8859_1);
                        // Utf8 lengths are u2; "useSSL=false" (12) becomes "sslMode=REQUIRED"
                        // (16), 4 more bytes per hit.
                        if (novo.length > 0xFFFF) return null; // estouraria o tamanho
                        saida.write(1);
                        saida.write((novo.length >>> 8) & 0xFF);
                        saida.write(novo.length & 0xFF);
                        saida.write(novo, 0, novo.length);
                        trocas++;
                        p += 3 + len;
                    } else {
                        saida.write(b, p, 3 + len);
                        p += 3 + len;
                    }
                    continue;
                }
                case 5: // Long/Double ocupam duas posicoes
                case 6:
                    saida.write(b, p, 9);
                    // Long and Double take two pool slots, so the counter skips the unusable
                    // second slot.
                    i++; // pula a entrada-fantasma
                    p += 9;
                    break;
                case 7: // Class
                case 8: // String
                case 16: // MethodType
                case 19: // Module
                case 20: // Package
                    saida.write(b, p, 3);
                    p += 3;
                    break;
                case 15: // MethodHandle
                    saida.write(b, p, 4);
                    p += 4;
                    break;
                case 3: // Integer
                case 4: // Float
                case 9: // Field/Method/IfaceMethodref
                case 10:
                case 11:
                case 12: // NameAndType
                case 17: // Dynamic
                case 18: // InvokeDynamic
                    saida.write(b, p, 5);
                    p += 5;
                    break;
                default:
                    // Unknown tags have unknown sizes, so the walk cannot continue safely.
                    return null; // tag desconhecida: melhor deixar a original passar
            }
        }
        if (trocas == 0) return null;
        // Rest of the class references pool indexes only, which are unchanged, so it is copied as
        // is.
        saida.write(b, p, b.length - p); // flags..fim, intacto
        return saida.toByteArray();
    }

    private static boolean contem(byte[] b, byte[] pista) {
        return contem(b, 0, b.length, pista);
    }

    private static boolean contem(byte[] b, int de, int ate, byte[] pista) {
        l:
        for (int i = de; i <= ate - pista.length; i++) {
            for (int j = 0; j < pista.length; j++) {
                if (b[i + j] != pista[j]) continue l;
            }
            return true;
        }
        return false;
    }

    private static int u2(byte[] b, int p) {
        return ((b[p] & 0xFF) << 8) | (b[p + 1] & 0xFF);
    }
}
