// Stand-in for Minecraft's Component: a text tree (contents, style, siblings) with its factories.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.mojang.brigadier.Message;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends Message, FormattedText {
    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    @Override
    default String getString() { return FormattedText.super.getString(); }

    @Override
    default <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style parentStyle) {
        Style style = getStyle().applyTo(parentStyle);
        Optional<T> result = consumer.accept(style, getContents().resolve());
        if (result.isPresent()) return result;
        for (Component sibling : getSiblings()) {
            result = sibling.visit(consumer, style);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    default MutableComponent plainCopy() { return MutableComponent.create(getContents()); }

    default MutableComponent copy() { return new MutableComponent(getContents(), new ArrayList<>(getSiblings()), getStyle()); }

    default FormattedCharSequence getVisualOrderText() { return Language.getInstance().getVisualOrder(this); }

    static MutableComponent literal(String text) { return MutableComponent.create(PlainTextContents.create(text)); }

    static MutableComponent empty() { return MutableComponent.create(PlainTextContents.EMPTY); }

    static MutableComponent translatable(String key) { return MutableComponent.create(new TranslatableContents(key, null, null)); }

    static MutableComponent translatable(String key, Object... args) { return MutableComponent.create(new TranslatableContents(key, null, args)); }

    static MutableComponent translatableWithFallback(String key, String fallback) {
        return MutableComponent.create(new TranslatableContents(key, fallback, null));
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, fallback, args));
    }

    static MutableComponent keybind(String name) { return MutableComponent.create(new KeybindContents(name)); }

    /** Reads and writes components as JSON text (text / translate+with+fallback / keybind, style fields, extra). */
    class Serializer {
        private Serializer() {}

        /**
         * The registries argument is ignored here, and in fromJson as well; the game's serializer
         * passes it to the codec that reads and writes components.
         */
        public static String toJson(Component component, HolderLookup.Provider registries) {
            return toJsonTree(component).toString();
        }

        public static MutableComponent fromJson(String json, HolderLookup.Provider registries) {
            return json == null ? null : fromJsonTree(JsonParser.parseString(json));
        }

        public static MutableComponent fromJsonTree(JsonElement e) {
            if (e.isJsonPrimitive()) return Component.literal(e.getAsString());
            if (e.isJsonArray()) {
                MutableComponent out = null;
                for (JsonElement part : e.getAsJsonArray()) {
                    MutableComponent c = fromJsonTree(part);
                    if (out == null) out = c;
                    else out.append(c);
                }
                return out == null ? Component.empty() : out;
            }
            JsonObject o = e.getAsJsonObject();
            MutableComponent c;
            if (o.has("translate")) {
                List<Object> args = new ArrayList<>();
                if (o.has("with")) {
                    for (JsonElement a : o.getAsJsonArray("with")) {
                        if (a.isJsonPrimitive() && a.getAsJsonPrimitive().isNumber()) args.add(a.getAsNumber());
                        else if (a.isJsonPrimitive() && a.getAsJsonPrimitive().isBoolean()) args.add(a.getAsBoolean());
                        else if (a.isJsonPrimitive()) args.add(a.getAsString());
                        else args.add(fromJsonTree(a));
                    }
                }
                String fallback = o.has("fallback") ? o.get("fallback").getAsString() : null;
                c = MutableComponent.create(new TranslatableContents(o.get("translate").getAsString(), fallback, args.toArray()));
            } else if (o.has("keybind")) {
                c = Component.keybind(o.get("keybind").getAsString());
            } else {
                // An object holding score, selector or nbt content but no text key becomes an
                // empty literal here, while the game decodes those content kinds.
                c = Component.literal(o.has("text") ? o.get("text").getAsString() : "");
            }
            Style s = Style.EMPTY;
            if (o.has("color")) {
                String color = o.get("color").getAsString();
                if (color.startsWith("#")) s = s.withColor(Integer.parseInt(color.substring(1), 16));
                else {
                    net.minecraft.ChatFormatting f = net.minecraft.ChatFormatting.getByName(color);
                    if (f != null) s = s.withColor(f);
                }
            }
            if (o.has("bold")) s = s.withBold(o.get("bold").getAsBoolean());
            if (o.has("italic")) s = s.withItalic(o.get("italic").getAsBoolean());
            if (o.has("underlined")) s = s.withUnderlined(o.get("underlined").getAsBoolean());
            if (o.has("strikethrough")) s = s.withStrikethrough(o.get("strikethrough").getAsBoolean());
            if (o.has("obfuscated")) s = s.withObfuscated(o.get("obfuscated").getAsBoolean());
            if (o.has("insertion")) s = s.withInsertion(o.get("insertion").getAsString());
            if (o.has("font")) s = s.withFont(net.minecraft.resources.ResourceLocation.parse(o.get("font").getAsString()));
            if (o.has("clickEvent")) {
                JsonObject click = o.getAsJsonObject("clickEvent");
                String action = click.get("action").getAsString();
                for (ClickEvent.Action a : ClickEvent.Action.values()) {
                    if (a.getSerializedName().equals(action)) s = s.withClickEvent(new ClickEvent(a, click.get("value").getAsString()));
                }
            }
            if (o.has("hoverEvent")) {
                JsonObject hover = o.getAsJsonObject("hoverEvent");
                // Only show_text hovers are read here; show_item and show_entity hovers, which the
                // game decodes, are dropped without error.
                if (HoverEvent.Action.SHOW_TEXT.getName().equals(hover.get("action").getAsString()) && hover.has("contents")) {
                    s = s.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, fromJsonTree(hover.get("contents"))));
                }
            }
            c.setStyle(s);
            if (o.has("extra")) for (JsonElement x : o.getAsJsonArray("extra")) c.append(fromJsonTree(x));
            return c;
        }

        public static JsonObject toJsonTree(Component c) {
            JsonObject o = new JsonObject();
            ComponentContents contents = c.getContents();
            if (contents instanceof PlainTextContents p) o.addProperty("text", p.text());
            else if (contents instanceof TranslatableContents t) {
                o.addProperty("translate", t.getKey());
                if (t.getFallback() != null) o.addProperty("fallback", t.getFallback());
                if (t.getArgs().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : t.getArgs()) {
                        if (arg instanceof Component sub) with.add(toJsonTree(sub));
                        else if (arg instanceof Number n) with.add(n);
                        else if (arg instanceof Boolean b) with.add(b);
                        else with.add(String.valueOf(arg));
                    }
                    o.add("with", with);
                }
            } else if (contents instanceof KeybindContents k) o.addProperty("keybind", k.getName());
            Style s = c.getStyle();
            if (s.getColor() != null) o.addProperty("color", s.getColor().serialize());
            if (s.isBold()) o.addProperty("bold", true);
            if (s.isItalic()) o.addProperty("italic", true);
            if (s.isUnderlined()) o.addProperty("underlined", true);
            if (s.isStrikethrough()) o.addProperty("strikethrough", true);
            if (s.isObfuscated()) o.addProperty("obfuscated", true);
            if (s.getInsertion() != null) o.addProperty("insertion", s.getInsertion());
            if (!s.getFont().equals(Style.DEFAULT_FONT)) o.addProperty("font", s.getFont().toString());
            if (s.getClickEvent() != null) {
                JsonObject click = new JsonObject();
                click.addProperty("action", s.getClickEvent().getAction().getSerializedName());
                click.addProperty("value", s.getClickEvent().getValue());
                o.add("clickEvent", click);
            }
            // Only show_text hovers are written here; the game also writes item and entity hovers.
            if (s.getHoverEvent() != null && s.getHoverEvent().getValue(HoverEvent.Action.SHOW_TEXT) instanceof Component shown) {
                JsonObject hover = new JsonObject();
                hover.addProperty("action", HoverEvent.Action.SHOW_TEXT.getName());
                hover.add("contents", toJsonTree(shown));
                o.add("hoverEvent", hover);
            }
            if (!c.getSiblings().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sib : c.getSiblings()) extra.add(toJsonTree(sib));
                o.add("extra", extra);
            }
            return o;
        }
    }
}
