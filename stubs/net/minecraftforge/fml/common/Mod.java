// Stand-in for Forge, the mod loader: marks the mod's class, and a class whose static @SubscribeEvent methods get Forge's events.
package net.minecraftforge.fml.common;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Mod {
    String value();

    @Retention(RetentionPolicy.RUNTIME)
    @interface EventBusSubscriber {
    }
}
