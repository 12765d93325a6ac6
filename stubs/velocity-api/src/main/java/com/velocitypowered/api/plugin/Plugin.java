// Substituto da API Velocity: com.velocitypowered.api.plugin.Plugin (lida por reflexao pelo loader).
package com.velocitypowered.api.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Plugin {

    /**
     * Velocity's annotation also declares description, url, authors and dependencies.
     */
    String id();

    String name() default "";

    String version() default "";
}
