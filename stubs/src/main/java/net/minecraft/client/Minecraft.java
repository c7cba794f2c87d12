package net.minecraft.client;

import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Stand-in for Minecraft's client: the current screen, the player and world while one is open
 * (a singleplayer world with its integrated server, or a server joined over its game port), a
 * 1280x720 window at GUI scale 2, and the task queue of the client thread. Whoever drives the
 * client (the launcher, a test) is the client thread: it calls tick() (tasks, screen tick)
 * and render() (screen, then the render events), and hands it input.
 */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public Screen screen;
    public LocalPlayer player;
    public ClientLevel level;
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final MouseHandler mouseHandler = new MouseHandler();
    private final Window window = new Window(1280, 720, 2);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile IntegratedServer singleplayerServer;
    private volatile ServerData currentServer;
    private volatile GuiGraphics lastFrame;
    private String userName = "Player";

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public Window getWindow() {
        return window;
    }

    /**
     * Queues a task for the client thread.
     */
    public void execute(Runnable task) {
        // Tasks are always queued, even when execute is called from the client thread. The game's
        // own execute runs such a call at once.
        tasks.add(task);
    }

    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            try {
                task.run();
            } catch (RuntimeException e) {
                System.err.println("[Client] Error in client task: " + e);
                e.printStackTrace();
            }
        }
    }

    public void setScreen(Screen next) {
        if (next == null && level == null) next = new TitleScreen();
        if (screen != null && screen != next) screen.removed();
        screen = next;
        System.out.println("[Client] Screen: " + (next == null ? "none (in game)"
            : next.getClass().getSimpleName() + " \"" + next.getTitle().getString().replaceAll("§.", "") + "\""));
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public void tick() {
        runTasks();
        if (screen != null) screen.tick();
    }

    /**
     * Draws a frame: the in-game HUD while in a world, then the screen; returns what was drawn.
     */
    public GuiGraphics render() {
        GuiGraphics graphics = new GuiGraphics();
        int mouseX = (int) (mouseHandler.xpos() / window.getGuiScale());
        int mouseY = (int) (mouseHandler.ypos() / window.getGuiScale());
        // Only the Post events are posted, for the HUD and for the screen. In NeoForge each Post
        // follows a Pre event, which is never sent here.
        if (level != null) NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
        Screen current = screen;
        if (current != null) {
            current.render(graphics, mouseX, mouseY, 0f);
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(current, graphics));
        }
        lastFrame = graphics;
        return graphics;
    }

    public GuiGraphics getLastFrame() {
        return lastFrame;
    }

    /**
     * A key press: to the open screen (Escape in a world opens the game menu), then InputEvent.Key.
     */
    public void keyPress(KeyEvent event) {
        if (screen != null) {
            screen.keyPressed(event);
        } else if (event.key() == 256) {
            setScreen(new PauseScreen());
        }
        NeoForge.EVENT_BUS.post(new InputEvent.Key(event.key(), InputConstants.PRESS));
    }

    public void setUser(String name) {
        this.userName = name;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * The offline-mode UUID of the user's name.
     */
    public UUID getUserId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + userName).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Enters a world: a singleplayer one (server given) or a server's (data given); closes the screen.
     */
    public void enterLevel(ClientLevel level, IntegratedServer server, ServerData data) {
        this.level = level;
        this.singleplayerServer = server;
        this.currentServer = data;
        this.player = new LocalPlayer(userName, getUserId());
        setScreen(null);
    }

    /**
     * Leaves the world (stopping the singleplayer server) and opens the screen given.
     */
    public void clearClientLevel(Screen next) {
        IntegratedServer server = singleplayerServer;
        level = null;
        player = null;
        singleplayerServer = null;
        currentServer = null;
        if (server != null) server.halt(false);
        setScreen(next);
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }
}
