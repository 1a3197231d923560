/*
 * Checks how CommandPage.of clamps its page number: a page past the end falls back to the last
 * page, and an empty list still has one empty page numbered 1.
 */
package fr.valrirex.clientmodgate.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class CommandPageTest {

    @Test
    void aPagePastTheEndShowsTheLastAndAnEmptyListHasOneEmptyPage() {
        List<Integer> items = IntStream.rangeClosed(1, 29).boxed().toList();
        // Page 5 of 29 items clamps to page 2, which holds only item 29, so a page holds 28 items
        // here.
        CommandPage<Integer> beyond = CommandPage.of(items, 5);
        assertEquals(2, beyond.number());
        assertEquals(List.of(29), beyond.entries());
        assertFalse(beyond.hasNext());

        CommandPage<Integer> empty = CommandPage.of(List.<Integer>of(), 3);
        assertEquals(1, empty.number());
        assertEquals(1, empty.pageCount());
        assertTrue(empty.entries().isEmpty());
        assertFalse(empty.hasNext());
    }
}
