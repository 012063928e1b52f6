/*
 * Holds the title of a full-width category row; its subtitle is always empty.
 */
package live.playerlts;

public final class HeaderItem {
    final String title;
    final String subtitle;
    public HeaderItem(String title) {
        this.subtitle = "";
        this.title = title;
    }
}
