// Stand-in for net.minecraft.network.chat.ComponentContents: the own text of a component (literal or translatable).
package net.minecraft.network.chat;

import java.util.Optional;

public interface ComponentContents {
    ComponentContents EMPTY = new net.minecraft.network.chat.contents.PlainTextContents.LiteralContents("");

    <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer);

    default <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        return visit(text -> consumer.accept(style, text));
    }
}
