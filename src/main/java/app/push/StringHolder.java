/*
 * Holds one string, set in the constructor and only read afterwards.
 */
package app.push;

public class StringHolder {

    private String value;

    public StringHolder(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
