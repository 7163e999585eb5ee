/*
 * Builds the main menu on construction: sets order 1, then adds three chained items.
 */
package app.menu;

public class MainMenu extends MenuBase {
  public MainMenu() {
    super();
    buildMenu();
  }

  private void buildMenu() {
    setOrder(1);
    addItem(new MenuItem2(2))
      .addItem(new MenuAction())
      .addItem(new MenuItem2(1));
  }
}
