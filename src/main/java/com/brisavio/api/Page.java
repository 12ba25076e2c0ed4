/*
 * Pages through a result set lazily: each call to next runs the supplied fetch function with this
 * Page, stores the returned list as the current results and moves the offset past them. hasNext
 * stays true until a page comes back shorter than pageSize, so a full last page costs one more
 * fetch that returns empty. iterator covers only the current page, while PageIterator walks all
 * pages in order.
 */
package com.brisavio.api;

import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Page<T> implements Iterable<T> {

    public static final Logger LOGGER = LoggerFactory.getLogger(Page.class);
    protected final Long pageSize;
    protected Long offset = 0L;

    public List<T> results() {
        return results;
    }

    public boolean hasNext() {
        // Before any fetch, results is null and this reports true; with pageSize 100, a page of 37
        // ends paging.
        if (results != null && results.size() != pageSize)
            return false;
        return true;
    }

    protected List<T> results;

    public List<T> next() {
        LOGGER.debug("current results: {}", results);
        results = next.apply(this);
        LOGGER.debug("new results: {} = {}", results.size(), results);
        offset += results.size();
        LOGGER.debug("Next Offset: {} of pagesize: {}", offset, pageSize);
        return results;
    }

    protected Function<Page<T>, List<T>> next;

    public Page(Long pageSize, Long offset, Function<Page<T>, List<T>> next) {
        this.pageSize = pageSize;
        this.next = next;
        this.offset = offset;
    }

    @Override
    public Iterator<T> iterator() {
        // Fetches the first page only when none is loaded yet; a later call does not advance to
        // another page.
        if (results == null)
            results = next();
        return results.iterator();
    }

    /**
     * Returns null from next() once the last page is exhausted.
     */
    public static class PageIterator<T> implements Iterator<T> {
        Page<T> page;
        Iterator<T> currentResultsIterator;

        public PageIterator(Page<T> page) {
            this.page = page;
        }

        @Override
        public boolean hasNext() {
            // Fetches the first page, or the next one once the current page is used up.
            if (currentResultsIterator == null || !currentResultsIterator.hasNext() && page.hasNext())
                currentResultsIterator = page.next().iterator();
            return currentResultsIterator.hasNext();
        }

        @Override
        public T next() {
            return hasNext() ? currentResultsIterator.next() : null;
        }
    }
}
