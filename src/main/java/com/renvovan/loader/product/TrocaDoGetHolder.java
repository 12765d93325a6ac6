/*
 * Rewrites compiled class bytes so that interface calls to getHolder() on types under
 * org/bukkit/inventory/ become static calls to DonoDoInventario.holder(Inventory). transformar
 * first runs a cheap byte search for the method name. trocar then indexes the constant pool,
 * collects the matching InterfaceMethodref entries, patches the bytecode in a copy, and appends
 * six new pool entries. Whenever trocar returns null or throws, the caller receives the original
 * array unchanged.
 */
package com.renvovan.loader.product;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * Reescreve cada {@code invokeinterface} a um {@code getHolder()} das
 * interfaces de {@code org/bukkit/inventory/} como um {@code invokestatic} ao
 * metodo {@link DonoDoInventario#holder}, acrescentando as entradas
 * necessarias ao fim do pool de constantes.
 */
final class TrocaDoGetHolder {

    private static final String DONO = "com/renvovan/loader/product/DonoDoInventario";
    private static final String METODO = "holder";
    private static final String DESCRITOR =
        "(Lorg/bukkit/inventory/Inventory;)Lorg/bukkit/inventory/InventoryHolder;";
    private static final String GET_HOLDER = "getHolder";
    private static final String RETORNO = "()Lorg/bukkit/inventory/InventoryHolder;";
    /**
     * Any class that references getHolder holds this text in a Utf8 pool entry, so when the text
     * is absent transformar can skip parsing.
     */
    private static final byte[] PISTA = GET_HOLDER.getBytes(StandardCharsets.ISO_8859_1);

    private TrocaDoGetHolder() {
    }

    static byte[] transformar(byte[] classe) {
        if (!contem(classe, PISTA)) {
            return classe;
        }
        try {
            byte[] novo = trocar(classe);
            // trocar returns null both for classes it cannot parse and for classes with nothing to
            // replace.
            return novo != null ? novo : classe;
        } catch (Throwable qualquer) {
            // em qualquer falha segue com a classe original.
            return classe;
        }
    }

    /** {@code null} quando nao ha chamada a substituir ou a classe nao e entendida. */
    private static byte[] trocar(byte[] b) {
        // u4 returns a long so that the magic compares as a positive number; as an int it would be
        // negative.
        if (u4(b, 0) != 0xCAFEBABEL) {
            return null;
        }
        // 1) pool de constantes.
        int total = u2(b, 8);
        // Both arrays are indexed by pool slot. Slot 0 and the second slot of a long or double
        // keep tag 0, which utf8 rejects.
        int[] inicio = new int[total];
        int[] tag = new int[total];
        int p = 10;
        for (int i = 1; i < total; i++) {
            inicio[i] = p;
            tag[i] = b[p] & 0xFF;
            // Every entry length is fixed except Utf8, whose two-byte length follows the tag. An
            // unknown tag stops parsing, because later offsets could no longer be found.
            switch (tag[i]) {
                case 1:  p += 3 + u2(b, p + 1); break;
                case 3: case 4: p += 5; break;
                // Long and double entries take two pool slots, hence the extra i++.
                case 5: case 6: p += 9; i++; break;
                case 7: case 8: case 16: case 19: case 20: p += 3; break;
                case 9: case 10: case 11: case 12: case 17: case 18: p += 5; break;
                case 15: p += 4; break;
                default: return null;
            }
        }
        // This is the offset just past the last pool entry, where the new entries are inserted.
        int fimDaPool = p;

        // 2) as referencias a getHolder() das interfaces de org/bukkit/inventory/.
        Set<Integer> alvos = new HashSet<>();
        for (int i = 1; i < total; i++) {
            if (tag[i] != 11) {
                continue;
            }
            int classe = u2(b, inicio[i] + 1);
            int nat = u2(b, inicio[i] + 3);
            String dono = utf8(b, inicio, tag, u2(b, inicio[classe] + 1));
            // The owner prefix, the name and the exact descriptor must all match; for example,
            // org/bukkit/inventory/Inventory.getHolder()Lorg/bukkit/inventory/InventoryHolder;
            // qualifies.
            if (dono != null && dono.startsWith("org/bukkit/inventory/")
                && GET_HOLDER.equals(utf8(b, inicio, tag, u2(b, inicio[nat] + 1)))
                && RETORNO.equals(utf8(b, inicio, tag, u2(b, inicio[nat] + 3)))) {
                alvos.add(i);
            }
        }
        if (alvos.isEmpty()) {
            return null;
        }
        // constant_pool_count is a u2, so after adding six entries it must stay at or below
        // 0xFFFF.
        if (total + 6 > 0xFFFF) {
            return null;
        }
        // The new entries take the next six slots in this order, and step 4 must write them in the
        // same order for these indexes to hold.
        int utfDono = total;
        int classeDono = total + 1;
        int utfNome = total + 2;
        int utfDesc = total + 3;
        int nat = total + 4;
        int ref = total + 5;

        // 3) trocar a invocacao nos Code.
        byte[] copia = b.clone();
        int trocas = 0;
        // Skips access_flags, this_class and super_class to reach interfaces_count, then skips the
        // two-byte interface indexes.
        p = fimDaPool + 6;
        p += 2 + 2 * u2(b, p);
        int campos = u2(b, p);
        p += 2;
        for (int f = 0; f < campos; f++) {
            p += 6;
            p = pularAtributos(b, p);
        }
        int metodos = u2(b, p);
        p += 2;
        for (int m = 0; m < metodos; m++) {
            p += 6;
            int atributos = u2(b, p);
            p += 2;
            for (int a = 0; a < atributos; a++) {
                String nome = utf8(b, inicio, tag, u2(b, p));
                int tamanho = (int) u4(b, p + 2);
                int corpo = p + 6;
                if ("Code".equals(nome)) {
                    // A Code body begins with max_stack, max_locals and a four-byte code_length,
                    // so the bytecode starts 8 bytes in.
                    int codigo = corpo + 8;
                    int fim = codigo + (int) u4(b, corpo + 4);
                    Integer t = trocarNoCodigo(b, copia, codigo, fim, alvos, ref);
                    if (t == null) {
                        // If any single method cannot be walked, the whole class is abandoned and
                        // copia is discarded.
                        return null;
                    }
                    trocas += t;
                }
                // Advancing by the declared length skips every attribute the same way, Code
                // included.
                p = corpo + tamanho;
            }
        }
        // Matching pool entries with no call site still leave the class unchanged.
        if (trocas == 0) {
            return null;
        }

        // 4) montar a saida.
        byte[] utf1 = utf8Entrada(DONO);
        byte[] utf2 = utf8Entrada(METODO);
        byte[] utf3 = utf8Entrada(DESCRITOR);
        // These are the byte sizes of the six new entries: the three Utf8 entries, 3 for the Class
        // entry, 5 for the NameAndType and 5 for the Methodref.
        int extras = utf1.length + 3 + utf2.length + utf3.length + 5 + 5;

        byte[] saida = new byte[b.length + extras];
        // New entries go after the last existing one, so existing indexes in the copied bytecode
        // and attributes need no renumbering.
        System.arraycopy(copia, 0, saida, 0, fimDaPool);
        int q = fimDaPool;
        System.arraycopy(utf1, 0, saida, q, utf1.length);
        q += utf1.length;
        saida[q++] = 7;
        q = poe2(saida, q, utfDono);
        System.arraycopy(utf2, 0, saida, q, utf2.length);
        q += utf2.length;
        System.arraycopy(utf3, 0, saida, q, utf3.length);
        q += utf3.length;
        saida[q++] = 12;
        q = poe2(saida, q, utfNome);
        q = poe2(saida, q, utfDesc);
        // A plain Methodref is used because the target is a static method on a class.
        saida[q++] = 10;
        q = poe2(saida, q, classeDono);
        q = poe2(saida, q, nat);
        System.arraycopy(copia, fimDaPool, saida, q, b.length - fimDaPool);
        // The count is written last because the copy above brought in the old value.
        poe2(saida, 8, total + 6);
        return saida;
    }

    /**
     * Walks one method's bytecode, decoding opcodes from the unmodified b and writing patches into
     * copia at the same offsets. It returns the number of replacements, or null when an opcode has
     * no known length or the walk does not end exactly at fim.
     */
    private static Integer trocarNoCodigo(byte[] b, byte[] copia, int codigo, int fim,
                                          Set<Integer> alvos, int ref) {
        int trocas = 0;
        int pc = codigo;
        while (pc < fim) {
            int op = b[pc] & 0xFF;
            int tam;
            if (op == 0xB9) {
                if (alvos.contains(u2(b, pc + 1))) {
                    // invokeinterface is 5 bytes and invokestatic is 3, so the two trailing bytes
                    // become 0 (nop). This keeps the code length and all branch offsets unchanged,
                    // and the receiver already on the stack becomes the Inventory argument of
                    // holder.
                    copia[pc] = (byte) 0xB8;
                    poe2(copia, pc + 1, ref);
                    copia[pc + 3] = 0;
                    copia[pc + 4] = 0;
                    trocas++;
                }
                tam = 5;
            } else if (op == 0xAA) {
                // Switch operands start at the next 4-byte boundary measured from the start of the
                // code; a tableswitch at code offset 0 has 3 padding bytes, so r = pc + 4.
                int r = pc + 1 + (4 - ((pc + 1 - codigo) % 4)) % 4;
                int baixo = (int) u4(b, r + 4);
                int alto = (int) u4(b, r + 8);
                // The default, low and high fields take 12 bytes, followed by one 4-byte offset
                // per value; with low 0 and high 2 that adds 12 more bytes.
                tam = r - pc + 12 + (alto - baixo + 1) * 4;
            } else if (op == 0xAB) {
                int r = pc + 1 + (4 - ((pc + 1 - codigo) % 4)) % 4;
                int pares = (int) u4(b, r + 4);
                // The default and npairs fields take 8 bytes, followed by 8-byte match and offset
                // pairs.
                tam = r - pc + 8 + pares * 8;
            } else if (op == 0xC4) {
                // wide makes iinc 6 bytes and any other widened instruction 4 bytes.
                tam = (b[pc + 1] & 0xFF) == 0x84 ? 6 : 4;
            } else {
                tam = TAMANHO[op];
                if (tam == 0) {
                    return null;
                }
            }
            pc += tam;
        }
        return pc == fim ? trocas : null;
    }

    /**
     * Instruction length per opcode, counting the opcode byte itself. A 0 marks an unlisted
     * opcode, which makes trocarNoCodigo give up.
     */
    private static final int[] TAMANHO = new int[256];

    static {
        for (int op = 0x00; op <= 0x0F; op++) TAMANHO[op] = 1;
        TAMANHO[0x10] = 2;
        TAMANHO[0x11] = 3;
        TAMANHO[0x12] = 2;
        TAMANHO[0x13] = 3;
        TAMANHO[0x14] = 3;
        for (int op = 0x15; op <= 0x19; op++) TAMANHO[op] = 2;
        for (int op = 0x1A; op <= 0x35; op++) TAMANHO[op] = 1;
        for (int op = 0x36; op <= 0x3A; op++) TAMANHO[op] = 2;
        for (int op = 0x3B; op <= 0x83; op++) TAMANHO[op] = 1;
        TAMANHO[0x84] = 3;
        for (int op = 0x85; op <= 0x98; op++) TAMANHO[op] = 1;
        for (int op = 0x99; op <= 0xA8; op++) TAMANHO[op] = 3;
        TAMANHO[0xA9] = 2;
        for (int op = 0xAC; op <= 0xB1; op++) TAMANHO[op] = 1;
        for (int op = 0xB2; op <= 0xB8; op++) TAMANHO[op] = 3;
        TAMANHO[0xBA] = 5;
        TAMANHO[0xBB] = 3;
        TAMANHO[0xBC] = 2;
        TAMANHO[0xBD] = 3;
        TAMANHO[0xBE] = 1;
        TAMANHO[0xBF] = 1;
        TAMANHO[0xC0] = 3;
        TAMANHO[0xC1] = 3;
        TAMANHO[0xC2] = 1;
        TAMANHO[0xC3] = 1;
        TAMANHO[0xC5] = 4;
        TAMANHO[0xC6] = 3;
        TAMANHO[0xC7] = 3;
        TAMANHO[0xC8] = 5;
        TAMANHO[0xC9] = 5;
    }

    /**
     * Each attribute is a 2-byte name index plus a 4-byte length followed by that many bytes; the
     * method returns the offset after the table.
     */
    private static int pularAtributos(byte[] b, int p) {
        int n = u2(b, p);
        p += 2;
        for (int i = 0; i < n; i++) {
            p += 6 + (int) u4(b, p + 2);
        }
        return p;
    }

    /**
     * Returns null for index 0, for an index outside the pool, or for a non-Utf8 slot, so lookups
     * through the wrong kind of entry simply fail to match.
     */
    private static String utf8(byte[] b, int[] inicio, int[] tag, int indice) {
        if (indice <= 0 || indice >= inicio.length || tag[indice] != 1) {
            return null;
        }
        int p = inicio[indice];
        return new String(b, p + 3, u2(b, p + 1), StandardCharsets.ISO_8859_1);
    }

    /**
     * Builds a complete Utf8 pool entry; for example, "holder" gives 9 bytes: the tag, a two-byte
     * length and 6 characters.
     */
    private static byte[] utf8Entrada(String texto) {
        byte[] t = texto.getBytes(StandardCharsets.ISO_8859_1);
        byte[] e = new byte[3 + t.length];
        e[0] = 1;
        poe2(e, 1, t.length);
        System.arraycopy(t, 0, e, 3, t.length);
        return e;
    }

    private static boolean contem(byte[] b, byte[] pista) {
        // When b is shorter than pista, the loop never runs and the result is false.
        for (int i = 0; i <= b.length - pista.length; i++) {
            boolean ok = true;
            for (int j = 0; j < pista.length; j++) {
                if (b[i + j] != pista[j]) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                return true;
            }
        }
        return false;
    }

    private static int u2(byte[] b, int p) {
        return ((b[p] & 0xFF) << 8) | (b[p + 1] & 0xFF);
    }

    private static long u4(byte[] b, int p) {
        return (((long) (b[p] & 0xFF)) << 24) | ((b[p + 1] & 0xFF) << 16)
            | ((b[p + 2] & 0xFF) << 8) | (b[p + 3] & 0xFF);
    }

    /**
     * Writes a big-endian u2 and returns the next offset so that writes can be chained.
     */
    private static int poe2(byte[] b, int p, int valor) {
        b[p] = (byte) (valor >>> 8);
        b[p + 1] = (byte) valor;
        return p + 2;
    }
}
