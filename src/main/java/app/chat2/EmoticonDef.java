/*
 * Describes one catalog pack: its name, item count, paid flag, image extension, and whether it is
 * loaded as a default pack.
 */
package app.chat2;

public class EmoticonDef {
    public String name;
    public boolean paid;
    public String extension;
    public int count;
    public boolean defaultPack;

    public EmoticonDef(String name, int count, boolean paid, String extension, Boolean defaultPack) {
        this.name = name;
        this.count = count;
        this.paid = paid;
        this.extension = extension;
        this.defaultPack = defaultPack;
    }
}
