/*
 * The NeoForge loader gives each mod its own mod event bus. This one instead hands every @Mod
 * class the single shared MOD_BUS, and finds mods and subscribers by scanning the compiled classes
 * under the org package of its own code source.
 */
package stubs.launch;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Stand-in for the NeoForge mod loader, used by both launchers: finds the @Mod and
 * @EventBusSubscriber classes among the compiled classes, constructs the mod with its mod bus,
 * and registers each subscriber's static @SubscribeEvent methods on the mod bus (mod-bus events)
 * or on NeoForge.EVENT_BUS (game events).
 */
public final class ModLoading {
    public static final IEventBus MOD_BUS = new EventBus();
    private static final java.util.Set<Class<?>> LOADED = new java.util.HashSet<>();

    private ModLoading() {}

    /**
     * Loading again (several launchers in one test JVM) adds only what is not loaded yet.
     */
    public static synchronized void load(Dist dist) throws Exception {
        Path root = Path.of(ModLoading.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<Class<?>> classes;
        try (Stream<Path> files = Files.walk(root.resolve("org"))) {
            classes = files.filter(p -> p.toString().endsWith(".class"))
                .map(p -> root.relativize(p).toString().replace('/', '.').replaceAll("\\.class$", ""))
                .map(ModLoading::classOf)
                .toList();
        }
        for (Class<?> c : classes) {
            Mod mod = c.getAnnotation(Mod.class);
            if (mod != null && LOADED.add(c)) {
                ModList.get().add(mod.value());
                c.getConstructor(IEventBus.class, ModContainer.class).newInstance(MOD_BUS, new ModContainer());
            }
        }
        for (Class<?> c : classes) {
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            if (sub != null && Arrays.asList(sub.value()).contains(dist) && LOADED.add(c)) {
                subscribe(c);
            }
        }
    }

    private static Class<?> classOf(String name) {
        try {
            return Class.forName(name, false, ModLoading.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static void subscribe(Class<?> c) {
        for (Method m : c.getDeclaredMethods()) {
            if (!m.isAnnotationPresent(SubscribeEvent.class) || !Modifier.isStatic(m.getModifiers())) continue;
            Class<? extends Event> type = (Class<? extends Event>) m.getParameterTypes()[0];
            IEventBus bus = IModBusEvent.class.isAssignableFrom(type) ? MOD_BUS : NeoForge.EVENT_BUS;
            m.setAccessible(true);
            bus.addListener(type, event -> {
                try {
                    m.invoke(null, event);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
                }
            });
        }
    }
}
