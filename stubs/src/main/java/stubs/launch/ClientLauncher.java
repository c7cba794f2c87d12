/*
 * Drives one headless client from the console. start() loads the mod once per process and opens
 * the title screen on a single scheduled client thread. Every console line goes through command().
 * All game-state work is handed to that thread through onClient() and waited for, so game objects
 * are only touched from that one thread.
 */
package stubs.launch;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.mojang.authlib.GameProfile;

import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The host's part of a game client: loads the mod, posts the client's mod-bus start events, opens
 * the title screen, ticks and renders the client every 50 ms on its one client thread, and runs
 * console commands (one a line on standard input, see PROJECT.md) on that thread, printing what
 * the game would show.
 */
public final class ClientLauncher {
    private static final Map<String, Integer> KEYS = Map.of("ESCAPE", 256, "ESC", 256, "ENTER", 257, "TAB", 258,
        "BACKSPACE", 259, "DELETE", 261, "RIGHT", 262, "LEFT", 263, "DOWN", 264, "UP", 265);
    private static boolean modLoaded;

    private final Minecraft mc = Minecraft.getInstance();
    private final ScheduledExecutorService clientThread = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "Render thread");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Starts a client (the mod is loaded once per process); close() stops its client thread.
     */
    public static synchronized ClientLauncher start(String name) throws Exception {
        return new ClientLauncher(name);
    }

    private ClientLauncher(String name) throws Exception {
        mc.setUser(name);
        // The static modLoaded flag is shared by every client in the process, each with its own
        // thread. Two clients still never load the mod twice, because start() is synchronized and
        // the constructor blocks on this task until it finishes.
        onClient(() -> {
            if (!modLoaded) {
                modLoaded = true;
                ModLoading.load(Dist.CLIENT);
                RegisterKeyMappingsEvent keys = ModLoading.MOD_BUS.post(new RegisterKeyMappingsEvent());
                ModLoading.MOD_BUS.post(new FMLClientSetupEvent());
                for (KeyMapping key : keys.getMappings()) {
                    System.out.println("[Client] Key " + keyName(key.getKey().getValue()) + ": "
                        + Component.translatable(key.getName()).getString() + " (" + key.getCategory().label().getString() + ")");
                }
            }
            mc.setScreen(new TitleScreen());
            return null;
        });
        // The real client renders frames as often as it can between its 20-per-second ticks. This
        // loop instead runs one tick and one render together every 50 ms. A RuntimeException is
        // only printed, because an exception escaping a scheduleAtFixedRate task would cancel
        // every later run.
        clientThread.scheduleAtFixedRate(() -> {
            try {
                mc.tick();
                mc.render();
            } catch (RuntimeException e) {
                System.err.println("[Client] Error in client tick: " + e);
                e.printStackTrace();
            }
        }, 50, 50, TimeUnit.MILLISECONDS);
    }

    public void close() throws InterruptedException {
        clientThread.shutdownNow();
        clientThread.awaitTermination(5, TimeUnit.SECONDS);
    }

    public static void main(String[] args) throws Exception {
        String name = "Player";
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--name")) name = args[i + 1];
        }
        ClientLauncher client = start(name);
        System.out.println("[Client] Started as " + name + ". Commands: key, screen, click, clickat, focus, type, scroll, esc,"
            + " menu, world, leave, /COMMAND, browser, clipboard, say, wait, quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank()) continue;
            System.out.println("> " + line.strip());
            if (!client.command(line)) break;
        }
        client.command("leave");
        System.exit(0);
    }

    /**
     * Runs one console command; false for quit.
     */
    public boolean command(String line) throws Exception {
        String[] parts = line.strip().split(" ", 2);
        String arg = parts.length > 1 ? parts[1].strip() : "";
        try {
            switch (parts[0]) {
                case "quit":
                    return false;
                case "wait":
                    Thread.sleep(Long.parseLong(arg));
                    break;
                case "browser":
                    browser();
                    break;
                case "say":
                    say(arg);
                    break;
                default:
                    if (parts[0].startsWith("/")) {
                        runCommand(line.strip());
                    } else {
                        onClient(() -> {
                            clientCommand(parts[0], arg);
                            mc.runTasks();
                            return null;
                        });
                    }
            }
        } catch (Exception e) {
            System.out.println("Error: " + e);
        }
        return true;
    }

    private void clientCommand(String command, String arg) throws Exception {
        Screen screen = mc.screen;
        switch (command) {
            case "key":
                mc.keyPress(new KeyEvent(keyCode(arg)));
                break;
            case "esc":
                mc.keyPress(new KeyEvent(256));
                break;
            case "screen":
                printScreen();
                break;
            case "click":
                AbstractWidget target = null;
                for (GuiEventListener child : screen == null ? List.<GuiEventListener>of() : screen.children()) {
                    if (target == null && child instanceof AbstractWidget w && w.visible && w.active
                        && Font.strip(w.getMessage().getString()).contains(arg)) target = w;
                }
                if (target == null) {
                    System.out.println("No visible, active widget labelled \"" + arg + "\"");
                } else {
                    click(target.getX() + target.getWidth() / 2, target.getY() + target.getHeight() / 2);
                }
                break;
            case "clickat":
                String[] xy = arg.split(" ");
                click(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
                break;
            case "focus":
                GuiEventListener child = screen.children().get(Integer.parseInt(arg));
                screen.setFocused(child);
                System.out.println("Focused " + describe(child));
                break;
            case "type":
                if (screen == null || screen.getFocused() == null) {
                    System.out.println("Nothing is focused (use focus N)");
                } else {
                    arg.codePoints().forEach(c -> screen.charTyped(new CharacterEvent(c)));
                    System.out.println("Now " + describe(screen.getFocused()));
                }
                break;
            case "scroll":
                String[] a = arg.split(" ");
                double x = Double.parseDouble(a[0]);
                double y = Double.parseDouble(a[1]);
                mc.mouseHandler.setPosition(x * mc.getWindow().getGuiScale(), y * mc.getWindow().getGuiScale());
                if (screen != null) screen.mouseScrolled(x, y, 0, Double.parseDouble(a[2]));
                break;
            case "menu":
                Screen menu;
                switch (arg) {
                    case "title":
                        menu = new TitleScreen();
                        break;
                    case "pause":
                        menu = new PauseScreen();
                        break;
                    case "multiplayer":
                        menu = new JoinMultiplayerScreen(screen);
                        break;
                    default:
                        throw new IllegalArgumentException("menu title|pause|multiplayer");
                }
                mc.setScreen(menu);
                break;
            case "world":
                if (mc.level != null) {
                    System.out.println("Already in a world (leave first)");
                    return;
                }
                IntegratedServer server = new IntegratedServer(new GameProfile(mc.getUserId(), mc.getUserName()), !arg.equals("nocheats"));
                server.start();
                System.out.println("[Client] Opened singleplayer world \"" + server.getMotd() + "\" (commands "
                    + (server.getWorldData().isAllowCommands() ? "on" : "off") + ")");
                mc.enterLevel(new ClientLevel(null), server, null);
                break;
            case "leave":
                if (mc.level != null) {
                    mc.level.disconnect(Component.literal("Quitting"));
                    mc.clearClientLevel(new TitleScreen());
                }
                break;
            case "clipboard":
                if (!arg.isEmpty()) mc.keyboardHandler.setClipboard(arg);
                System.out.println("Clipboard: " + mc.keyboardHandler.getClipboard());
                break;
            default:
                System.out.println("Unknown command: " + command);
        }
    }

    private void click(int x, int y) {
        mc.mouseHandler.setPosition(x * mc.getWindow().getGuiScale(), y * mc.getWindow().getGuiScale());
        Screen screen = mc.screen;
        if (screen == null) return;
        System.out.println("Click at " + x + " " + y);
        MouseButtonEvent event = new MouseButtonEvent(x, y, 0);
        if (!screen.mouseClicked(event, false)) System.out.println("(nothing there)");
        screen.mouseReleased(event);
    }

    private void printScreen() {
        GuiGraphics frame = mc.render();
        Screen screen = mc.screen;
        System.out.println(screen == null ? "Screen: none (in game)" : "Screen: " + screen.getClass().getSimpleName()
            + " \"" + Font.strip(screen.getTitle().getString()) + "\" (" + screen.width + "x" + screen.height + ")");
        System.out.println("Drawn:");
        for (GuiGraphics.Text text : new LinkedHashSet<>(frame.texts)) {
            if (!text.text().isBlank()) System.out.println("  " + text.x() + "," + text.y() + "  " + text.text());
        }
        if (screen == null) return;
        System.out.println("Widgets:");
        for (int i = 0; i < screen.children().size(); i++) {
            System.out.println("  " + i + ": " + describe(screen.children().get(i)));
        }
    }

    private static String describe(GuiEventListener child) {
        if (!(child instanceof AbstractWidget w)) return child.getClass().getSimpleName();
        String label = Font.strip(w.getMessage().getString());
        String what;
        if (w instanceof EditBox box) {
            what = "editbox \"" + label + "\" value=\"" + box.getValue() + "\""
                + (box.getHint() != null ? " hint=\"" + box.getHint().getString() + "\"" : "");
        } else if (w instanceof Checkbox box) {
            what = "checkbox \"" + label + "\"" + (box.selected() ? " selected" : " unselected");
        } else if (w instanceof ObjectSelectionList<?> list) {
            what = "list (" + list.children().size() + " entries)";
        } else {
            what = "button \"" + label + "\"";
        }
        return what + " " + w.getX() + " " + w.getY() + " " + w.getWidth() + "x" + w.getHeight()
            + (w.active ? " active" : " inactive") + (w.visible ? " visible" : " hidden") + (w.isFocused() ? " focused" : "");
    }

    private static int keyCode(String name) {
        String key = name.toUpperCase();
        if (KEYS.containsKey(key)) return KEYS.get(key);
        if (key.equals("SPACE")) return 32;
        if (key.length() == 1 && Character.isLetterOrDigit(key.charAt(0))) return key.charAt(0);
        throw new IllegalArgumentException("unknown key " + name);
    }

    private static String keyName(int code) {
        return KEYS.entrySet().stream().filter(e -> e.getValue() == code).map(Map.Entry::getKey).findFirst()
            .orElse(String.valueOf((char) code));
    }

    private void runCommand(String command) {
        IntegratedServer server = mc.getSingleplayerServer();
        ServerPlayer player = server == null ? null : server.getPlayerList().getPlayerByName(mc.getUserName());
        if (player == null) {
            System.out.println("Not in a singleplayer world (use world first)");
        } else {
            server.runCommand(player.createCommandSourceStack(), command);
        }
    }

    private void browser() throws Exception {
        String uri = Util.getLastOpenedUri();
        if (uri == null) {
            System.out.println("Nothing has been opened in the browser");
            return;
        }
        OkHttpClient http = new OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).build();
        try (Response response = http.newCall(new Request.Builder().url(uri).build()).execute()) {
            System.out.println("Browser: HTTP " + response.code() + " " + response.request().url());
            String[] lines = response.body().string().split("\n");
            for (int i = 0; i < Math.min(8, lines.length); i++) System.out.println("  " + lines[i]);
        }
    }

    private void say(String text) throws Exception {
        ClientLevel level = mc.level;
        if (level == null || mc.getCurrentServer() == null) {
            System.out.println("Not connected to a server");
            return;
        }
        String answer = level.send(text);
        System.out.println(answer == null ? "[Client] The server closed the connection" : "[Server] " + answer);
    }

    private <T> T onClient(Callable<T> task) throws Exception {
        try {
            return clientThread.submit(task).get();
        } catch (ExecutionException e) {
            // An Exception thrown by the task is rethrown as itself, so command() prints the
            // original error and not the ExecutionException around it. A cause that is an Error
            // stays wrapped.
            throw e.getCause() instanceof Exception ex ? ex : e;
        }
    }
}
