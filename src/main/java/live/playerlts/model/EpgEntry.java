/*
 * Immutable pair of a time text and the programme title.
 */
package live.playerlts.model;

public final class EpgEntry {
    public final String time;
    public final String program;

    public EpgEntry(String time, String program) {
        this.time = time;
        this.program = program;
    }
}
