// Substituto da API Bukkit: org.bukkit.attribute.AttributeInstance (o valor base de um atributo).
package org.bukkit.attribute;

public interface AttributeInstance {

    double getBaseValue();

    void setBaseValue(double value);
}
