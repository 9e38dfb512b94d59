// The stand-in host's start: loads the mod as NeoForge would, runs a server with one player at 20 ticks a second (with --client the client side too) and takes the player's typed lines from standard input.
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class Launcher {
    private static final String EOF = new String("end of input");
    private static final long TICK_NANOS = 50_000_000L;

    public static void main(String[] args) throws Exception {
        boolean client = false;
        String name = "Dev";
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--client" -> client = true;
                case "--name" -> name = args[++i];
                default -> {
                    System.out.println("usage: host.Launcher [--client] [--name PLAYER]   (the game directory is the working directory)");
                    System.exit(args[i].equals("--help") ? 0 : 2);
                }
            }
        }
        Game game = Game.start(client, name, true, net.neoforged.fml.loading.FMLPaths.GAMEDIR.get().resolve(client ? "saves/world" : "world"));
        Game.Session player = game.player();
        System.out.println("[host] " + name + " joined " + player.player().level().dimension().location() + " at "
                + player.player().blockPosition().toShortString() + (client ? " (client side loaded)" : "") + "; levels: "
                + game.server().levelKeys().stream().map(k -> k.location().toString()).toList());
        usage(client, name);
        run(game, player);
        game.stop();
        System.out.println("[host] server stopped");
        Failures.summary();
        System.out.flush();
        System.exit(0);
    }

    private static void usage(boolean client, String name) {
        System.out.println("[host] type a line and press enter:");
        System.out.println("[host]   /<command>       runs the command as " + name + " (what it sends back is printed)");
        System.out.println("[host]   <text>           says it in chat (!!text for a line starting with !)");
        System.out.println("[host]   !wait <ticks>    waits that many ticks (20 a second) before the next line");
        System.out.println("[host]   !respawn         respawns the dead player (the death screen's button)");
        System.out.println("[host]   !join <name>     another player joins; !as <name> <line> types a line as them; !leave <name> takes them out");
        System.out.println("[host]   !button <n>      clicks button n of the open menu; !shift <slot> shift-clicks that slot of it");
        System.out.println("[host]   !slot <n>        holds hotbar slot n (1 to 9), as its number key does");
        if (client) {
            System.out.println("[host]   !key <name> [<ticks>]  presses the key mapping (e.g. key.jump, or the part after the last dot) for one tick or the ticks given");
            System.out.println("[host]   !keys            lists the key mappings");
            System.out.println("[host]   !screen <class> [<word>...]  opens the screen (class name, or the simple name of a mod class; words fill its text parameters); !screen alone closes it");
            System.out.println("[host]   !config <modid>  opens the mod's config screen (the mod list's Config button)");
            System.out.println("[host]   !look <yaw> <pitch>  turns the player as the mouse does (key.use and key.attack act on what it then looks at)");
            System.out.println("[host]   !tab <tab id>    lists a creative tab's items (e.g. !tab arcana:arcana)");
        } else {
            System.out.println("[host]   !use [<x> <y> <z> [face] | <entity>]   right-clicks with the held item: in the air, on a block face (up when left out), or on an entity (id, name or type)");
            System.out.println("[host]   !attack <x> <y> <z> [face] | <entity>  left-clicks: starts breaking the block, or attacks the entity");
        }
        System.out.println("[host]   end of input (Ctrl-D) stops the server");
    }

    // 20 ticks a second; one typed line before each tick (!wait holds the next ones back that many ticks).
    private static void run(Game game, Game.Session player) throws InterruptedException {
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) input.add(line);
            } catch (Exception e) {
                Failures.report("reading standard input", e);
            }
            input.add(EOF);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        int waitTicks = 0;
        boolean stopping = false;
        while (!stopping) {
            if (waitTicks > 0) {
                waitTicks--;
            } else {
                String line = input.poll();
                if (line == EOF) stopping = true;
                else if (line != null && line.strip().startsWith("!wait")) waitTicks = ticks(line);
                else if (line != null) player.line(line);
            }
            game.tick(1);
            next += TICK_NANOS;
            // Vanilla's server loop also drops its backlog once it falls more than two seconds
            // behind, but it logs a warning first, while this loop resets the schedule silently
            // and then carries on at 20 ticks a second.
            long sleep = next - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
            else if (sleep < -2_000_000_000L) next = System.nanoTime();
        }
    }

    private static int ticks(String line) {
        try {
            return Integer.parseInt(line.strip().substring("!wait".length()).strip());
        } catch (NumberFormatException e) {
            System.out.println("[host] !wait takes a number of ticks");
            return 0;
        }
    }
}
