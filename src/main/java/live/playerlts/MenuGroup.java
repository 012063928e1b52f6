/*
 * Holds a menu group's title and its icon, which defaults to ic_menu_send.
 */
package live.playerlts;

public final class MenuGroup {
    String title = "";
    int iconRes;

    public MenuGroup(String title) {
        this.iconRes = R.drawable.ic_menu_send;
        this.title = title;
    }
}
