package com.renvovan.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ReescritasEMenusTest {

    private static final String BANCO = "{ static final String URL = \"jdbc:mysql://127.0.0.1/loja?useSSL=false\";"
            + " public void onEnable() { getLogger().info(getName() + \" conecta em \" + URL); } }";

    @Test
    void getHolderViraOSemCopiaOSslEntraSoNoProdutoQueOPedeEOMenuOrfaoFecha() throws Exception {
        String config = "database-global:\n  ativado: true\n  host: 127.0.0.1\n  banco: loja\n  ssl: true\n"
                + "  lista-negra: [Aberto]\n";
        try (ServidorComRenvoVan s = new ServidorComRenvoVan(Map.of("plugins/RenvoVan/config.yml", config))) {
            s.servidor.executar("join ana");
            String dono = """
                    {
                        public void onEnable() {
                            InventoryHolder comCopia = () -> null, semCopia = () -> null;
                            Inventory inventario = (Inventory) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                                    new Class<?>[] {Inventory.class}, (p, m, a) -> a == null ? comCopia : semCopia);
                            getLogger().info("holder " + (inventario.getHolder() == semCopia ? "sem copia" : "com copia"));
                        }
                    }
                    """;
            String orfao = """
                    implements InventoryHolder {
                        public void onEnable() {
                            Inventory menu = Bukkit.createInventory(this, 9, "Orfao");
                            menu.setItem(0, new ItemStack(Material.STONE));
                            Bukkit.getOnlinePlayers().iterator().next().openInventory(menu);
                            throw new IllegalStateException("caiu com o menu aberto");
                        }
                        public Inventory getInventory() { return null; }
                    }
                    """;
            assertEquals(3, s.carregar(Produtos.jar("Seguro", "", BANCO), Produtos.jar("Aberto", "", BANCO),
                    Produtos.jar("Dono", "", dono), Produtos.jar("Orfao", "", orfao)));

            String saida = s.servidor.passarTicks(1);
            assertTrue(saida.contains("Seguro conecta em jdbc:mysql://127.0.0.1/loja?sslMode=REQUIRED"), saida);
            assertTrue(saida.contains("Aberto conecta em jdbc:mysql://127.0.0.1/loja?useSSL=false"), saida);
            assertTrue(saida.contains("holder sem copia"), saida);
            assertTrue(saida.contains("[ana] abriu o inventário \"Orfao\""), saida);
            String clique = s.servidor.executar("click ana 0");
            assertFalse(clique.contains("pegou"), clique);
            assertTrue(clique.contains("[ana] fechou o inventário \"Orfao\""), clique);
        }
    }
}
