/*
 * toBase64 and fromBase64 are exact inverses: an int count, then one object per slot, through
 * Bukkit's object streams. Reading depends on that layout, so both methods must change together.
 * Every failure surfaces as IOException, with ClassNotFoundException wrapped.
 */
package org.dalvilix.avstash.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Turns item arrays into Base64 text for the database and back. The array length is written
 * first, then every slot, so null slots keep their place.
 */
public final class Base64Util {

    private Base64Util() {
    }

    public static String toBase64(ItemStack[] items) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(bytes)) {
            // Writing the count first lets the reader size its array before reading any object.
            out.writeInt(items.length);
            for (ItemStack item : items) {
                out.writeObject(item);
            }
        }
        // Encoding happens after try-with-resources has closed the stream, so every buffered byte
        // is in the array.
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static ItemStack[] fromBase64(String data) throws IOException {
        try (BukkitObjectInputStream in = new BukkitObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(data)))) {
            // Example: {DIAMOND, null, BREAD} is read as the count 3, then three objects, and the
            // null slot comes back as null in place.
            ItemStack[] items = new ItemStack[in.readInt()];
            for (int i = 0; i < items.length; i++) {
                items[i] = (ItemStack) in.readObject();
            }
            return items;
        } catch (ClassNotFoundException e) {
            throw new IOException("Unable to decode class type.", e);
        }
    }
}
