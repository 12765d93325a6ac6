// Substituto da API Bukkit: org.bukkit.persistence.PersistentDataType (so o tipo STRING).
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {

    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);

    Class<C> getComplexType();

    /** Tipo em que o valor guardado e o proprio valor. */
    class PrimitivePersistentDataType<P> implements PersistentDataType<P, P> {

        private final Class<P> complexType;

        PrimitivePersistentDataType(Class<P> primitiveType) {
            this.complexType = primitiveType;
        }

        @Override
        public Class<P> getComplexType() { return complexType; }
    }
}
