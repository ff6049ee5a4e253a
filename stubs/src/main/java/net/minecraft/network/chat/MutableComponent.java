// Stand-in for the host (Minecraft 1.20.1, SRG names): only what the project's code uses.
package net.minecraft.network.chat;

/** Plain text; toString gives the text, as a console would print it. */
public class MutableComponent implements Component {
    private final String text;

    MutableComponent(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        // Gives the bare text; Minecraft's toString prints a debug form with the contents and
        // style, and getString gives the plain text.
        return text;
    }
}
