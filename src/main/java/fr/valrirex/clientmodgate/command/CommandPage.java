package fr.valrirex.clientmodgate.command;

import java.util.List;
import java.util.Objects;

/**
 * One page of a console list. Pages are 1-based and hold 28 entries, the GUI's page size, so
 * "/cmg history 2" shows the same slice on the console as on GUI page 1.
 */
record CommandPage<T>(List<T> entries, int number, int pageCount, int total) {
    static final int PAGE_SIZE = 28;

    /**
     * A page past the end shows the last page, as the GUI does, and an empty list gives one empty
     * page. For example, page 5 of 29 entries is page 2, holding the 29th entry.
     */
    static <T> CommandPage<T> of(List<? extends T> items, int requestedPage) {
        Objects.requireNonNull(items, "items");
        int total = items.size();
        int pageCount = Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE);
        int number = Math.max(1, Math.min(pageCount, requestedPage));
        int start = (number - 1) * PAGE_SIZE;
        List<T> entries = List.copyOf(items.subList(start, Math.min(total, start + PAGE_SIZE)));
        return new CommandPage<>(entries, number, pageCount, total);
    }

    boolean hasNext() {
        return number < pageCount;
    }
}
