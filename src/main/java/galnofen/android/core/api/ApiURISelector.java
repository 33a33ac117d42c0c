/*
 * Walks a fixed copy of a route's URLs with a position that only moves forward. Every method takes
 * this object's lock, so threads sharing one selector never get the same URL twice.
 */
package galnofen.android.core.api;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Hands out a route's URLs in order, one for each attempt.
 */
public class ApiURISelector implements Cloneable {

    private final List<URI> urls;
    private int position;

    public ApiURISelector(List<URI> urls) {
        // Copied, so later changes to the route's list do not reach this selector.
        this.urls = new ArrayList<URI>(urls);
    }

    public synchronized boolean hasNext() {
        return position < urls.size();
    }

    /**
     * Past the end this throws IndexOutOfBoundsException, so hasNext must be checked first.
     */
    public synchronized URI next() {
        return urls.get(position++);
    }

    @Override
    public synchronized ApiURISelector clone() {
        ApiURISelector copy = new ApiURISelector(urls);
        // The copy starts at the same position, and after that each one advances on its own.
        copy.position = position;
        return copy;
    }

    @Override
    public String toString() {
        return urls.toString();
    }
}
