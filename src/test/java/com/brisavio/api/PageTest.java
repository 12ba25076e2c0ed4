/*
 * Checks that PageIterator walks every item of an in-memory list served in pages of two, for even,
 * odd and empty lists, and that it yields null once exhausted.
 */
package com.brisavio.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

class PageTest {

    @Test
    void pageIteratorWalksEveryResultAcrossPages() {
        assertEquals(List.of(1, 2, 3, 4), walk(List.of(1, 2, 3, 4)));
        assertEquals(List.of(1, 2, 3), walk(List.of(1, 2, 3)));
        assertEquals(List.of(), walk(List.of()));
    }

    static List<Integer> walk(List<Integer> items) {
        Page<Integer> page = new Page<>(2L, 0L,
                p -> items.subList(p.offset.intValue(), (int) Math.min(p.offset + p.pageSize, items.size())));
        Iterator<Integer> it = new Page.PageIterator<>(page);
        List<Integer> walked = new ArrayList<>();
        while (it.hasNext())
            walked.add(it.next());
        assertNull(it.next());
        return walked;
    }
}
