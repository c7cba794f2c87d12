package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for Minecraft's language table: reads the mod's assets/tunnelyrefab/lang/en_us.json.
 */
final class Language {
    private static JsonObject table;

    static synchronized String get(String key) {
        if (table == null) {
            table = new JsonObject();
            // Only this one en_us file is read, and only once; a failed read leaves the table
            // empty for good. Minecraft merges the language files of every loaded resource pack
            // and reloads them when resources reload.
            try (InputStream in = Language.class.getResourceAsStream("/assets/tunnelyrefab/lang/en_us.json")) {
                if (in != null) {
                    table = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                }
            } catch (Exception e) {
                System.err.println("[Stub] Could not read en_us.json: " + e.getMessage());
            }
        }
        return table.has(key) ? table.get(key).getAsString() : key;
    }
}
