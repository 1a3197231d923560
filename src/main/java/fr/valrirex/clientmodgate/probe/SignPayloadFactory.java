/*
 * Builds the NBT for a sign whose front lines each render one ProbeGroup as delimiter, probe,
 * delimiter and so on, ending with a delimiter, which is the shape ProbeGroup.decode expects back.
 * Lines without a group are padded with translation components using paddingFallback, and the back
 * side gets four empty text lines. A single panel therefore carries at most four groups.
 */
package fr.valrirex.clientmodgate.probe;

import com.github.retrooper.packetevents.protocol.nbt.NBTByte;
import com.github.retrooper.packetevents.protocol.nbt.NBTCompound;
import com.github.retrooper.packetevents.protocol.nbt.NBTList;
import com.github.retrooper.packetevents.protocol.nbt.NBTString;

import fr.valrirex.clientmodgate.config.ProbeType;

import java.util.List;

/**
 * Builds the client-bound sign NBT.
 */
public final class SignPayloadFactory {
    public static final int SIGN_LINES = 4;
    /**
     * Five probes per line times four lines gives 20.
     */
    public static final int PROBES_PER_PANEL = ProbeGroup.MAX_PROBES * SIGN_LINES;

    private SignPayloadFactory() {
    }

    public static NBTCompound create(List<ProbeGroup> groups, String paddingFallback) {
        if (groups.size() > SIGN_LINES) {
            throw new IllegalArgumentException("A sign can contain at most four probe groups");
        }
        NBTList<NBTCompound> messages = NBTList.createCompoundList();
        for (ProbeGroup group : groups) {
            messages.addTag(component(group));
        }
        while (messages.size() < SIGN_LINES) {
            // Padding keys are numbered by the slot they fill; with one group the pads are
            // modgate.padding.1, .2 and .3.
            messages.addTag(translationComponent("modgate.padding." + messages.size(), paddingFallback));
        }

        NBTCompound root = new NBTCompound();
        root.setTag("front_text", side(messages));
        root.setTag("back_text", emptySide());
        root.setTag("is_waxed", new NBTByte(false));
        return root;
    }

    private static NBTCompound component(ProbeGroup group) {
        // The root has empty text and carries every piece in extra, so the rendered line is the
        // children's text concatenated.
        NBTCompound root = textComponent("");
        NBTList<NBTCompound> extra = NBTList.createCompoundList();
        extra.addTag(textComponent(group.delimiter()));
        for (ProbeLine probe : group.probes()) {
            extra.addTag(component(probe));
            extra.addTag(textComponent(group.delimiter()));
        }
        root.setTag("extra", extra);
        return root;
    }

    private static NBTCompound component(ProbeLine line) {
        // Keybind components carry no fallback; ProbeEvaluation treats the raw key as their absent
        // text.
        if (line.signature().type() == ProbeType.KEYBIND) {
            NBTCompound component = new NBTCompound();
            component.setTag("keybind", new NBTString(line.signature().key()));
            return component;
        }
        return translationComponent(line.signature().key(), line.fallback());
    }

    private static NBTCompound translationComponent(String key, String fallback) {
        NBTCompound component = new NBTCompound();
        component.setTag("translate", new NBTString(key));
        component.setTag("fallback", new NBTString(fallback));
        return component;
    }

    private static NBTCompound textComponent(String text) {
        NBTCompound component = new NBTCompound();
        component.setTag("text", new NBTString(text));
        return component;
    }

    private static NBTCompound side(NBTList<NBTCompound> messages) {
        NBTCompound side = new NBTCompound();
        side.setTag("messages", messages);
        // filtered_messages gets its own copy rather than sharing the messages list instance.
        side.setTag("filtered_messages", messages.copy());
        side.setTag("color", new NBTString("black"));
        side.setTag("has_glowing_text", new NBTByte(false));
        return side;
    }

    private static NBTCompound emptySide() {
        NBTList<NBTCompound> messages = NBTList.createCompoundList();
        for (int i = 0; i < SIGN_LINES; i++) {
            NBTCompound component = new NBTCompound();
            component.setTag("text", new NBTString(""));
            messages.addTag(component);
        }
        return side(messages);
    }
}
