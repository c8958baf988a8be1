/*
 * Holds a filterable, scrollable list for a terminal screen: all entries, the subset matching the
 * search, a selection stored as a key string, and the first shown row. Callers set rows to the
 * window height and pass entries whenever data changes; filtering is then reapplied with the
 * stored query. Every change ends in clamp, so top stays between zero and the last full page.
 * Changes to the selection call reveal to scroll it into view.
 */
package mivitec.firesupport.client.screen;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

public final class TerminalListState<T> {
    private final Function<T, String> key;
    private final Function<T, String> searchText;
    private List<T> all = List.of();
    private List<T> visible = List.of();
    private String query = "";
    /**
     * The selection is held as a key, so it survives replaced entries as long as an item with that
     * key remains, even one hidden by the filter.
     */
    private String selected;
    private int top;
    private int rows = 1;

    public TerminalListState(Function<T, String> key, Function<T, String> searchText) {
        this.key = key;
        this.searchText = searchText;
    }

    public void entries(List<T> entries) {
        all = List.copyOf(entries);
        filter(query);
        // Drops the selection when no new entry has its key.
        if (selected != null && selected() == null) selected = null;
    }

    public void rows(int value) {
        rows = Math.max(1, value);
        clamp();
    }

    public List<T> visible() {
        return visible;
    }

    public int top() {
        return top;
    }

    public int maxTop() {
        return Math.max(0, visible.size() - rows);
    }

    public String query() {
        return query;
    }

    public T selected() {
        // Searches all entries rather than the visible ones, so a selection hidden by the filter
        // is still returned.
        return all.stream().filter(item -> key.apply(item).equals(selected)).findFirst().orElse(null);
    }

    public boolean choose(String id) {
        if (all.stream().noneMatch(item -> key.apply(item).equals(id))) return false;
        selected = id;
        reveal();
        return true;
    }

    public void filter(String value) {
        query = value;
        // The query is normalised and split on whitespace. An entry shows only if its normalised
        // text contains every term, so "heavy  art" matches "Heavy Artillery". An empty query
        // gives one empty term, and every text contains it.
        var terms = normalize(value).split("\\s+");
        visible = all.stream()
            .filter(item -> {
                var text = normalize(searchText.apply(item));
                return Arrays.stream(terms).allMatch(text::contains);
            })
            .toList();
        top = 0;
        reveal();
    }

    private static String normalize(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT).strip();
    }

    public void scroll(int offset) {
        top += offset;
        clamp();
    }

    public void scrollTo(int offset) {
        top = offset;
        clamp();
    }

    public boolean navigate(int delta) {
        if (visible.isEmpty()) return false;
        var at = index();
        // If the selection is not visible, a zero or positive delta picks the first entry and a
        // negative delta picks the last. Otherwise the move stops at either end.
        var next = at < 0 ? delta >= 0 ? 0 : visible.size() - 1 : Math.max(0, Math.min(visible.size() - 1, at + delta));
        selected = key.apply(visible.get(next));
        reveal();
        return true;
    }

    public boolean edge(boolean last) {
        if (visible.isEmpty()) return false;
        selected = key.apply(visible.get(last ? visible.size() - 1 : 0));
        reveal();
        return true;
    }

    private int index() {
        for (var index = 0; index < visible.size(); index++) {
            if (key.apply(visible.get(index)).equals(selected)) return index;
        }
        return -1;
    }

    // Scroll just enough to keep the selected entry in view
    private void reveal() {
        var at = index();
        if (at >= 0) {
            if (at < top) top = at;
            if (at >= top + rows) top = at - rows + 1;
        }
        clamp();
    }

    private void clamp() {
        // maxTop is zero when all visible entries fit in rows, so top never goes negative.
        top = Math.max(0, Math.min(maxTop(), top));
    }
}
