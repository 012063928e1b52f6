package live.playerlts;

final class Source {
    public boolean checked, hasCheckBox;
    public String id;
    public String name;

    public Source(String id, String name, boolean checked) {
        this.id = id;
        this.name = name;
        this.hasCheckBox = true;
        this.checked = checked;
    }

    public Source(String id, String name) {
        this.id = id;
        this.name = name;
        this.hasCheckBox = false;
    }
}
