/*
 * Registers the /tunnel command tree with Brigadier and maps each subcommand to a handler that
 * reports back through the command source's chat feedback. Handlers read or change state held by
 * the TunnelManager and TunnelConfig singletons. Status, endpoint and stop act on the tunnel
 * directly. Login, register and the start variants hand the slow work to a new named thread and
 * return 1 at once, so that result only means the request was accepted. Server type is decided by
 * isSingleplayer: dedicated servers save start settings and allow autostart, while hosted worlds
 * use fixed defaults, and refused or invalid input returns 0 before any thread starts.
 */
package org.braretec.tunnelyrefab.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.tunnel.TunnelManager;

/**
 * /tunnel commands
 */
public class TunnelCommand {

    /**
     * Tab-completion hint only: an unquoted Brigadier string stops at characters such as @, so the
     * sample is shown inside double quotes.
     */
    private static final SuggestionProvider<CommandSourceStack> EMAIL_SUGGESTIONS = (context, builder) -> {
        builder.suggest("\"your-email@example.com\"", Component.literal("Quote email due to @ symbol"));
        return builder.buildFuture();
    };

    /**
     * Offers a quoted placeholder; the same quotable string argument lets a password with spaces
     * or symbols be typed inside quotes.
     */
    private static final SuggestionProvider<CommandSourceStack> PASSWORD_SUGGESTIONS = (context, builder) -> {
        builder.suggest("\"your-password\"", Component.literal("Your account password"));
        return builder.buildFuture();
    };

    /**
     * These three words are exactly the keys parseVisibility accepts; a suggestion without a
     * matching case there would fail with 0.
     */
    private static final SuggestionProvider<CommandSourceStack> VISIBILITY_SUGGESTIONS = (context, builder) -> {
        builder.suggest("public",   Component.literal("🌐 Anyone can join - listed in public browser"));
        builder.suggest("friends",  Component.literal("👥 Only friends can join"));
        builder.suggest("invite",   Component.literal("🔒 Most secure - invite only (default)"));
        return builder.buildFuture();
    };

    private static final SuggestionProvider<CommandSourceStack> SERVER_NAME_SUGGESTIONS = (context, builder) -> {
        // The first suggestion is read from config each time completion runs, so it follows
        // whatever name the start-with-name command last saved.
        TunnelConfig config = TunnelConfig.getInstance();
        // serverName is a greedy string, which keeps quotes as part of the name.
        builder.suggest(config.getSavedServerName(), Component.literal("Current saved server name"));
        builder.suggest("My Awesome Server", Component.literal("Example: custom server name"));
        return builder.buildFuture();
    };

    /**
     * Builds one literal tree, and a node with executes runs when the input ends there: /tunnel
     * start uses the defaults, /tunnel start public uses the saved name, and a bare /tunnel
     * autostart shows status because its executes sits on the autostart node itself. The greedy
     * serverName must stay the last argument because it takes the rest of the line. The requires
     * checks hide start, autostart and stop from sources below that level, while login and
     * register do their own checks inside the handler.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("tunnel")
            .then(Commands.literal("status")
                .executes(TunnelCommand::status)
            )
            .then(Commands.literal("menu")
                .executes(TunnelCommand::openMenu)
            )
            .then(Commands.literal("login")
                .then(Commands.argument("email", StringArgumentType.string())
                    .suggests(EMAIL_SUGGESTIONS)
                    .then(Commands.argument("password", StringArgumentType.string())
                        .suggests(PASSWORD_SUGGESTIONS)
                        .executes(TunnelCommand::login)
                    )
                )
            )
            .then(Commands.literal("register")
                .then(Commands.argument("email", StringArgumentType.string())
                    .suggests(EMAIL_SUGGESTIONS)
                    .then(Commands.argument("password", StringArgumentType.string())
                        .suggests(PASSWORD_SUGGESTIONS)
                        .executes(TunnelCommand::register)
                    )
                )
            )
            .then(Commands.literal("start")
                .requires(source -> source.hasPermission(2)) // Requires permission level 2
                .executes(TunnelCommand::start)
                .then(Commands.argument("visibility", StringArgumentType.word())
                    .suggests(VISIBILITY_SUGGESTIONS)
                    .executes(TunnelCommand::startWithVisibility)
                    .then(Commands.argument("serverName", StringArgumentType.greedyString())
                        .suggests(SERVER_NAME_SUGGESTIONS)
                        .executes(TunnelCommand::startWithVisibilityAndName)
                    )
                )
            )
            .then(Commands.literal("autostart")
                .requires(source -> source.hasPermission(2)) // Requires permission level 2
                .then(Commands.literal("on")
                    .executes(TunnelCommand::autostartOn)
                )
                .then(Commands.literal("off")
                    .executes(TunnelCommand::autostartOff)
                )
                .executes(TunnelCommand::autostartStatus)
            )
            .then(Commands.literal("stop")
                .requires(source -> source.hasPermission(2)) // Requires permission level 2
                .executes(TunnelCommand::stop)
            )
            .then(Commands.literal("endpoint")
                .executes(TunnelCommand::endpoint)
            )
            .then(Commands.literal("help")
                .executes(TunnelCommand::help)
            )
        );
    }

    /**
     * Takes one status snapshot from TunnelManager and prints a line per field; the endpoint and
     * session lines are skipped while those fields are null, for example after login but before
     * any tunnel has started.
     */
    private static int status(CommandContext<CommandSourceStack> context) {
        TunnelManager.TunnelStatus status = TunnelManager.getInstance().getStatus();

        // Each message passes false, so it goes only to the calling source and is not broadcast to
        // operators.
        context.getSource().sendSuccess(() -> Component.literal("§6=== Tunnely Status ==="), false);
        context.getSource().sendSuccess(() -> Component.literal("§eAuthenticated: " +
            (status.authenticated ? "§aYes" : "§cNo")), false);
        context.getSource().sendSuccess(() -> Component.literal("§eTunnel Connected: " +
            (status.connected ? "§aYes" : "§cNo")), false);

        if (status.publicEndpoint != null) {
            context.getSource().sendSuccess(() -> Component.literal("§ePublic Endpoint: §b" + status.publicEndpoint), false);
        }

        if (status.sessionId != null) {
            context.getSource().sendSuccess(() -> Component.literal("§eSession ID: §7" + status.sessionId), false);
        }

        return 1;
    }

    /**
     * Tell the user how to open the Tunnely menu
     */
    private static int openMenu(CommandContext<CommandSourceStack> context) {
        // Only gives the key hint; nothing here opens a screen. The first text needs both an
        // entity source and a client-side level, and every other case gets the fallback text.
        if (context.getSource().getEntity() != null && context.getSource().getLevel().isClientSide()) {
            context.getSource().sendSuccess(() -> Component.literal("§e[Tunnely] Press §bU §eor use this command to open the menu"), false);
        } else {
            context.getSource().sendSuccess(() -> Component.literal("§e[Tunnely] This command must be used from the client. Press §bU §eto open the menu."), false);
        }
        return 1;
    }

    /**
     * A player other than the owner of a hosted singleplayer world. The console and the owner
     * are not guests.
     */
    private static boolean isGuest(CommandSourceStack source, boolean isDedicatedServer) {
        // The order of the checks matters: on a dedicated server the expression stops before the
        // singleplayer profile is read. A source with no entity, such as the console, is never a
        // guest; otherwise the entity's UUID string is compared with the hosting profile's id
        // string.
        return !isDedicatedServer && source.getEntity() != null
            && !source.getEntity().getStringUUID().equals(source.getServer().getSingleplayerProfile().id().toString());
    }

    /**
     * Anything that is not singleplayer counts as a dedicated server. There a login changes the
     * server-wide account, and in a hosted world the owner's account, so non-operators other than
     * the owner are refused with 0 before any network call.
     */
    private static int login(CommandContext<CommandSourceStack> context) {
        String email = StringArgumentType.getString(context, "email");
        String password = StringArgumentType.getString(context, "password");

        // Check if this is a dedicated server
        boolean isDedicatedServer = !context.getSource().getServer().isSingleplayer();
        // hasOp uses the same level that the start, autostart and stop nodes require.
        boolean hasOp = context.getSource().hasPermission(2);
        boolean isGuest = isGuest(context.getSource(), isDedicatedServer);

        // Outcomes: a dedicated-server non-op and a hosted-world guest without op are refused; the
        // world owner passes even without op because they are neither; a guest with op in a hosted
        // world passes and sees the plain message below.
        if ((isDedicatedServer || isGuest) && !hasOp) {
            // Non-admin on dedicated server, or a guest in a hosted world - show warning
            context.getSource().sendFailure(Component.literal("§c[Tunnely] Commands on multiplayer servers modify the SERVER's config, not yours!"));
            context.getSource().sendFailure(Component.literal("§e[Tunnely] To login to YOUR account, press §bU §eto open the Tunnely menu instead."));
            return 0;
        }

        // The SERVER wording is used only on dedicated servers; every source that passed the guard
        // in a hosted world gets the plain message.
        if (isDedicatedServer && hasOp) {
            context.getSource().sendSuccess(() -> Component.literal("§e[Tunnely] Logging in to the SERVER's account..."), false);
        } else {
            context.getSource().sendSuccess(() -> Component.literal("§e[Tunnely] Logging in..."), false);
        }

        // Login runs off the command thread, and the lambda keeps the context so it can report the
        // result later; the 1 returned below does not mean the login succeeded.
        new Thread(() -> {
            SupabaseClient.AuthResult result = TunnelManager.getInstance().login(email, password);

            if (result.success) {
                context.getSource().sendSuccess(() -> Component.literal("§a[Tunnely] Login successful! User ID: " + result.userId), false);
            } else {
                // result.error is printed exactly as the auth call returned it.
                context.getSource().sendFailure(Component.literal("§c[Tunnely] Login failed: " + result.error));
            }
        }, "Tunnely-Login").start();

        return 1;
    }

    private static int register(CommandContext<CommandSourceStack> context) {
        String email = StringArgumentType.getString(context, "email");
        String password = StringArgumentType.getString(context, "password");

        // Stays empty when the source has no entity, such as the console; for a player, their UUID
        // is passed on to the registration call.
        String minecraftUuid = "";
        if (context.getSource().getEntity() != null) {
            minecraftUuid = context.getSource().getEntity().getStringUUID();
        }

        // Check if this is a dedicated server
        boolean isDedicatedServer = !context.getSource().getServer().isSingleplayer();
        boolean hasOp = context.getSource().hasPermission(2);
        boolean isGuest = isGuest(context.getSource(), isDedicatedServer);

        // Same guard as login: on a dedicated server only operators may register, because the
        // account belongs to the server; in a hosted world the account is the owner's.
        if ((isDedicatedServer || isGuest) && !hasOp) {
            // Non-admin on dedicated server, or a guest in a hosted world - show warning
            context.getSource().sendFailure(Component.literal("§c[Tunnely] Commands on multiplayer servers modify the SERVER's config, not yours!"));
            context.getSource().sendFailure(Component.literal("§e[Tunnely] To register YOUR account, press §bU §eto open the Tunnely menu instead."));
            return 0;
        }

        if (isDedicatedServer && hasOp) {
            context.getSource().sendSuccess(() -> Component.literal("§e[Tunnely] Registering the SERVER's account..."), false);
        } else {
            context.getSource().sendSuccess(() -> Component.literal("§e[Tunnely] Registering account..."), false);
        }

        // The lambda can only capture effectively final locals, and minecraftUuid is reassigned
        // above, so it is copied into a final variable first.
        String finalUuid = minecraftUuid;
        new Thread(() -> {
            SupabaseClient.AuthResult result = TunnelManager.getInstance().register(email, password, finalUuid);

            if (result.success) {
                context.getSource().sendSuccess(() -> Component.literal("§a[Tunnely] Registration successful! User ID: " + result.userId), false);
            } else {
                context.getSource().sendFailure(Component.literal("§c[Tunnely] Registration failed: " + result.error));
            }
        }, "Tunnely-Register").start();

        return 1;
    }

    /**
     * Unlike the argument variants, this one has nothing to validate, so it always returns 1 and
     * leaves every outcome to the thread.
     */
    private static int start(CommandContext<CommandSourceStack> context) {
        context.getSource().sendSuccess(() -> Component.literal("§e[Tunnely] Starting tunnel..."), false);

        // Run in background thread
        new Thread(() -> {
            // Determine visibility and server name based on context
            boolean isDedicatedServer = !context.getSource().getServer().isSingleplayer();

            TunnelConfig config = TunnelConfig.getInstance();
            // Hosted worlds ignore saved settings: in singleplayer the tunnel starts invite-only
            // as "Minecraft Server", while a dedicated server uses the values last saved by the
            // argument variants.
            String visibility = isDedicatedServer ? config.getSavedVisibility() : "invite_only";
            String serverName = isDedicatedServer ? config.getSavedServerName() : "Minecraft Server";

            boolean success = TunnelManager.getInstance().initializeTunnel(
                context.getSource().getServer(),
                visibility,
                serverName
            );

            if (success) {
                context.getSource().sendSuccess(() -> Component.literal("§a[Tunnely] Tunnel started successfully!"), false);
                // The settings line is printed only on dedicated servers, where the values came
                // from config rather than the fixed defaults.
                if (isDedicatedServer) {
                    context.getSource().sendSuccess(() -> Component.literal("§7Visibility: §b" + visibility + " §7| Server name: §b" + serverName), false);
                }
            } else {
                context.getSource().sendFailure(Component.literal("§c[Tunnely] Failed to start tunnel. Check console for details."));
            }
        }, "Tunnely-Start-Command").start();

        return 1;
    }

    private static int startWithVisibility(CommandContext<CommandSourceStack> context) {
        String visibilityArg = StringArgumentType.getString(context, "visibility");
        // Checked on the command thread so bad input returns 0 before any thread is created; for
        // example "Friends" becomes "friends_only", while "private" yields null.
        String visibility = parseVisibility(visibilityArg);

        if (visibility == null) {
            context.getSource().sendFailure(Component.literal("§c[Tunnely] Invalid visibility. Use: public, friends, or invite"));
            return 0;
        }

        context.getSource().sendSuccess(() -> Component.literal("§e[Tunnely] Starting tunnel..."), false);

        new Thread(() -> {
            // Determine if this is a dedicated server
            boolean isDedicatedServer = !context.getSource().getServer().isSingleplayer();

            TunnelConfig config = TunnelConfig.getInstance();
            // Only visibility comes from the argument; the name is still the saved one on a
            // dedicated server or the fixed default in a hosted world.
            String serverName = isDedicatedServer ? config.getSavedServerName() : "Minecraft Server";

            // Save visibility to config (only for dedicated servers)
            if (isDedicatedServer) {
                // Saved before initializeTunnel runs, so autostart keeps this choice even if the
                // start then fails.
                config.setSavedVisibility(visibility);
            }

            boolean success = TunnelManager.getInstance().initializeTunnel(
                context.getSource().getServer(),
                visibility,
                serverName
            );

            if (success) {
                context.getSource().sendSuccess(() -> Component.literal("§a[Tunnely] Tunnel started successfully!"), false);
                // Unlike the no-argument start, the chosen settings are shown for both server
                // types.
                context.getSource().sendSuccess(() -> Component.literal("§7Visibility: §b" + visibility + " §7| Server name: §b" + serverName), false);
                if (isDedicatedServer) {
                    context.getSource().sendSuccess(() -> Component.literal("§7Settings saved! Use §e/tunnel autostart on §7to enable auto-start."), false);
                }
            } else {
                context.getSource().sendFailure(Component.literal("§c[Tunnely] Failed to start tunnel. Check console for details."));
            }
        }, "Tunnely-Start-Command").start();

        return 1;
    }

    private static int startWithVisibilityAndName(CommandContext<CommandSourceStack> context) {
        String visibilityArg = StringArgumentType.getString(context, "visibility");
        String visibility = parseVisibility(visibilityArg);
        // Unlike visibility, the name is not checked; all remaining text, spaces included, becomes
        // the name.
        String serverName = StringArgumentType.getString(context, "serverName");

        if (visibility == null) {
            context.getSource().sendFailure(Component.literal("§c[Tunnely] Invalid visibility. Use: public, friends, or invite"));
            return 0;
        }

        context.getSource().sendSuccess(() -> Component.literal("§e[Tunnely] Starting tunnel..."), false);

        new Thread(() -> {
            // Determine if this is a dedicated server
            boolean isDedicatedServer = !context.getSource().getServer().isSingleplayer();

            TunnelConfig config = TunnelConfig.getInstance();

            // Save visibility and server name to config (only for dedicated servers)
            if (isDedicatedServer) {
                // Both settings are stored before the tunnel starts, so a failed start still
                // changes what autostart and the no-argument start will use; in a hosted world the
                // given name is used once and not saved.
                config.setSavedVisibility(visibility);
                config.setSavedServerName(serverName);
            }

            boolean success = TunnelManager.getInstance().initializeTunnel(
                context.getSource().getServer(),
                visibility,
                serverName
            );

            if (success) {
                context.getSource().sendSuccess(() -> Component.literal("§a[Tunnely] Tunnel started successfully!"), false);
                context.getSource().sendSuccess(() -> Component.literal("§7Visibility: §b" + visibility + " §7| Server name: §b" + serverName), false);
                if (isDedicatedServer) {
                    context.getSource().sendSuccess(() -> Component.literal("§7Settings saved! Use §e/tunnel autostart on §7to enable auto-start."), false);
                }
            } else {
                context.getSource().sendFailure(Component.literal("§c[Tunnely] Failed to start tunnel. Check console for details."));
            }
        }, "Tunnely-Start-Command").start();

        return 1;
    }

    private static int stop(CommandContext<CommandSourceStack> context) {
        context.getSource().sendSuccess(() -> Component.literal("§e[Tunnely] Stopping tunnel..."), false);

        // Runs on the command thread, unlike start; no result is checked, so the stopped message
        // is sent whatever the shutdown did.
        TunnelManager.getInstance().shutdownTunnel();

        context.getSource().sendSuccess(() -> Component.literal("§a[Tunnely] Tunnel stopped"), false);
        return 1;
    }

    private static int endpoint(CommandContext<CommandSourceStack> context) {
        // Null counts as no active tunnel; both branches return 1, so a missing tunnel still
        // counts as a completed command.
        String endpoint = TunnelManager.getInstance().getPublicEndpoint();

        if (endpoint != null) {
            context.getSource().sendSuccess(() -> Component.literal("§e[Tunnely] Public Endpoint: §b" + endpoint), false);
            context.getSource().sendSuccess(() -> Component.literal("§7Share this address with your friends to let them join!"), false);
        } else {
            context.getSource().sendFailure(Component.literal("§c[Tunnely] No active tunnel. Use /tunnel start to create one."));
        }

        return 1;
    }

    /**
     * Static text that is not built from the tree in register, so a new subcommand needs its own
     * line added here.
     */
    private static int help(CommandContext<CommandSourceStack> context) {
        context.getSource().sendSuccess(() -> Component.literal("§6=== Tunnely Commands ==="), false);
        context.getSource().sendSuccess(() -> Component.literal("§e/tunnel status §7- Show tunnel status"), false);
        context.getSource().sendSuccess(() -> Component.literal("§e/tunnel menu §7- Open Tunnely UI (or press U)"), false);
        context.getSource().sendSuccess(() -> Component.literal("§e/tunnel login \"email@example.com\" <password> §7- Login"), false);
        context.getSource().sendSuccess(() -> Component.literal("  §7(Quote email due to @ symbol)"), false);
        context.getSource().sendSuccess(() -> Component.literal("§e/tunnel register \"email@example.com\" <password> §7- Register"), false);
        context.getSource().sendSuccess(() -> Component.literal("§e/tunnel start [visibility] [name] §7- Start tunnel"), false);
        context.getSource().sendSuccess(() -> Component.literal("  §7Visibility: §bpublic§7, §bfriends§7, §binvite §7(default)"), false);
        context.getSource().sendSuccess(() -> Component.literal("§e/tunnel autostart [on|off] §7- Auto-start (dedicated servers)"), false);
        context.getSource().sendSuccess(() -> Component.literal("§e/tunnel stop §7- Stop tunnel"), false);
        context.getSource().sendSuccess(() -> Component.literal("§e/tunnel endpoint §7- Show public endpoint"), false);
        return 1;
    }

    /**
     * Map the visibility argument to its internal value, or null if unknown.
     */
    private static String parseVisibility(String arg) {
        // Case is ignored, and the result is the internal value passed to initializeTunnel and
        // saved in config, not the typed word; for example "INVITE" returns "invite_only".
        switch (arg.toLowerCase()) {
            case "public":
                return "public";
            case "friends":
                return "friends_only";
            case "invite":
                return "invite_only";
            default:
                return null;
        }
    }

    /**
     * Turn autostart ON for dedicated servers.
     */
    private static int autostartOn(CommandContext<CommandSourceStack> context) {
        // Check if this is a dedicated server
        boolean isDedicatedServer = !context.getSource().getServer().isSingleplayer();

        // Singleplayer is refused with 0 and the flag is left unchanged.
        if (!isDedicatedServer) {
            context.getSource().sendFailure(Component.literal("§c[Tunnely] Auto-start is only available for dedicated servers"));
            return 0;
        }

        TunnelConfig config = TunnelConfig.getInstance();
        config.setAutoStartTunnel(true);

        context.getSource().sendSuccess(() -> Component.literal("§a[Tunnely] Auto-start enabled!"), false);
        context.getSource().sendSuccess(() -> Component.literal("§7Tunnel will automatically start when server starts"), false);
        // Shows the settings autostart will use, which are the ones the start variants last saved
        // on this server.
        context.getSource().sendSuccess(() -> Component.literal("§7Visibility: §b" + config.getSavedVisibility() +
            " §7| Server name: §b" + config.getSavedServerName()), false);

        return 1;
    }

    /**
     * Turn autostart OFF.
     */
    private static int autostartOff(CommandContext<CommandSourceStack> context) {
        // There is no server-type check here, so the flag can be cleared from any world, including
        // ones where it cannot be set.
        TunnelConfig config = TunnelConfig.getInstance();
        config.setAutoStartTunnel(false);

        context.getSource().sendSuccess(() -> Component.literal("§e[Tunnely] Auto-start disabled"), false);

        return 1;
    }

    /**
     * Check autostart status.
     */
    private static int autostartStatus(CommandContext<CommandSourceStack> context) {
        boolean isDedicatedServer = !context.getSource().getServer().isSingleplayer();
        TunnelConfig config = TunnelConfig.getInstance();

        // In singleplayer this returns 1 with an informational line, unlike autostartOn, which
        // returns 0.
        if (!isDedicatedServer) {
            context.getSource().sendSuccess(() -> Component.literal("§e[Tunnely] Auto-start: §7Only available for dedicated servers"), false);
            return 1;
        }

        boolean enabled = config.isAutoStartTunnel();
        context.getSource().sendSuccess(() -> Component.literal("§e[Tunnely] Auto-start: " +
            (enabled ? "§aEnabled" : "§cDisabled")), false);

        // The saved settings are shown only when autostart is enabled; otherwise the line points
        // to the command that turns it on.
        if (enabled) {
            context.getSource().sendSuccess(() -> Component.literal("§7Visibility: §b" + config.getSavedVisibility() +
                " §7| Server name: §b" + config.getSavedServerName()), false);
        } else {
            context.getSource().sendSuccess(() -> Component.literal("§7Use §e/tunnel autostart on §7to enable"), false);
        }

        return 1;
    }
}
