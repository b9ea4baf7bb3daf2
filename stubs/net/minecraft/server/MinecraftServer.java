// Stand-in for the Minecraft server and Forge's loading of mods, the host program: creates the @Mod class
// named on the command line, posts Forge's events to its @SubscribeEvent methods, and runs the commands
// typed on standard input as the server console, until "stop" or the end of input.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.players.PlayerList;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

public class MinecraftServer {
    public final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final PlayerList playerList = new PlayerList();
    private final Class<?> mod;

    /** Creates the mod as Forge does, then registers its commands and starts the server. */
    public MinecraftServer(Class<?> mod) throws Exception {
        this.mod = mod;
        mod.getConstructor().newInstance();
        post(new RegisterCommandsEvent(dispatcher));
        post(new ServerStartingEvent());
    }

    /** getPlayerList */
    public PlayerList m_6846_() {
        return playerList;
    }

    public void post(Object event) throws Exception {
        if (!mod.isAnnotationPresent(Mod.EventBusSubscriber.class)) {
            return;
        }
        for (Method method : mod.getMethods()) {
            // Unlike Forge, only the mod class's own static methods get events, and only when it
            // carries @Mod.EventBusSubscriber.
            if (method.isAnnotationPresent(SubscribeEvent.class) && method.getParameterTypes()[0].isInstance(event)) {
                method.invoke(null, event);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        MinecraftServer server = new MinecraftServer(Class.forName(args[0]));
        CommandSourceStack console = new CommandSourceStack(4, null, server, System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                server.dispatcher.execute(line.trim().replaceFirst("^/", ""), console);
            } catch (IllegalArgumentException e) {
                System.out.println(e.getMessage());
            }
        }
        server.post(new ServerStoppingEvent());
        System.exit(0);
    }
}
