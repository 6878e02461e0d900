/*
 * Draws the map from the midlet's 8 by 8 grid of segments, pans and zooms it from keys, and
 * handles every command from the canvas and from the search box, lists and forms it pushes. paint
 * uses scale() and the center to find the grid cells that overlap the view, then draws each
 * segment as a polyline, with the selected entry in red. A list keeps its entry indices in
 * listIndices so that a later selection maps back to an entry, and showEntry centers on that
 * entry's bounding box at the saved zoom. The settings form writes back to the midlet's fields,
 * which are then saved.
 */
import javax.microedition.lcdui.*;

// The map screen, and the listener of every screen of the program
public class MapCanvas extends Canvas implements CommandListener {

    public MobileMap midlet;
    public Display display;
    /**
     * Map coordinates of the screen center.
     */
    public int centerX;
    public int centerY;
    // 0 is the general plan, each next level twice as close
    public int zoom;
    /**
     * Index of the highlighted entry, or -1 for none; paint compares it with each segment's
     * street.
     */
    public int selected = -1;
    /**
     * Shared by all lists and replaced by each showList, so it always belongs to the last list
     * shown.
     */
    public int[] listIndices;

    public MapCanvas(MobileMap midlet) {
        this.midlet = midlet;
        this.display = Display.getDisplay(midlet);
        this.addCommand(MobileMap.searchCmd);
        this.addCommand(MobileMap.objectsCmd);
        this.addCommand(MobileMap.metroCmd);
        this.addCommand(MobileMap.generalCmd);
        this.addCommand(MobileMap.settingsCmd);
        this.addCommand(MobileMap.helpCmd);
        this.addCommand(MobileMap.aboutCmd);
        this.addCommand(MobileMap.exitCmd);
        this.setCommandListener(this);
        // The view must be set before the canvas is made current.
        this.showGeneralPlan();
        this.display.setCurrent(this);
    }

    // Map units a pixel at the zoom; at 0 the whole 0-65535 square fits the screen
    public final int scale() {
        int size = Math.min(this.getWidth(), this.getHeight());
        // Adding size rounds up: for a 240-pixel side, 65775 / 240 = 274 units a pixel at zoom 0,
        // and 240 * 274 covers 65535; zoom 2 gives 274 >> 2 = 68. Division binds tighter than the
        // shift.
        return (65535 + size) / size >> this.zoom;
    }

    public final void showGeneralPlan() {
        this.centerX = 32768;
        this.centerY = 32768;
        this.zoom = 0;
        this.repaint();
    }

    public void paint(Graphics g) {
        int width = this.getWidth();
        int height = this.getHeight();
        int scale = this.scale();
        // left and top are the map coordinates of the screen's top-left corner.
        int left = this.centerX - width / 2 * scale;
        int top = this.centerY - height / 2 * scale;
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);

        // Each cell spans 8192 units (>> 13). Cells outside 0-7 are clamped away, e.g. left = -100
        // gives -1, which becomes 0.
        for(int cellX = Math.max(0, left >> 13); cellX <= Math.min(7, (left + width * scale) >> 13); ++cellX) {
            for(int cellY = Math.max(0, top >> 13); cellY <= Math.min(7, (top + height * scale) >> 13); ++cellY) {
                Segment[] cell = this.midlet.grid[cellX][cellY];

                for(int k = 0; k < cell.length; ++k) {
                    Segment segment = cell[k];
                    // Metro stations (type 7) are hidden while showMetro is 0, but a selected
                    // station is still drawn.
                    if(this.midlet.streets[segment.street].type == 7 && this.midlet.showMetro == 0 && segment.street != this.selected) {
                        continue;
                    }

                    g.setColor(segment.street == this.selected ? 0xFF0000 : 0);
                    // Coordinates are stored as shorts, so masking with 65535 reads them as
                    // unsigned 0-65535.
                    int x = ((segment.xs[0] & 65535) - left) / scale;
                    int y = ((segment.ys[0] & 65535) - top) / scale;
                    if(segment.xs.length == 1) {
                        // A one-point segment is drawn as a 5 by 5 square centered on the point.
                        g.fillRect(x - 2, y - 2, 5, 5);
                    }

                    for(int p = 1; p < segment.xs.length; ++p) {
                        int nextX = ((segment.xs[p] & 65535) - left) / scale;
                        int nextY = ((segment.ys[p] & 65535) - top) / scale;
                        g.drawLine(x, y, nextX, nextY);
                        x = nextX;
                        y = nextY;
                    }
                }
            }
        }

        if(this.selected >= 0) {
            g.setColor(0xFF0000);
            g.drawString(this.midlet.streets[this.selected].name, width / 2, 0, Graphics.TOP | Graphics.HCENTER);
        }
    }

    protected void keyPressed(int keyCode) {
        int scale = this.scale();
        int action = this.getGameAction(keyCode);
        // The raw key code is checked first, because '#' has no game action.
        if(keyCode == KEY_POUND) {
            if(this.zoom > 0) {
                --this.zoom;
            }
        } else if(action == UP) {
            // Each arrow shifts the view by a quarter of the screen.
            this.centerY -= this.getHeight() / 4 * scale;
        } else if(action == DOWN) {
            this.centerY += this.getHeight() / 4 * scale;
        } else if(action == LEFT) {
            this.centerX -= this.getWidth() / 4 * scale;
        } else if(action == RIGHT) {
            this.centerX += this.getWidth() / 4 * scale;
        } else if(action == FIRE && scale > 1) {
            ++this.zoom;
        }

        this.repaint();
    }

    public final void showEntry(int index) {
        Segment[] segments = this.midlet.streets[index].segments;
        // The minimums start at the largest coordinate so that the first point replaces them.
        int minX = 65535;
        int minY = 65535;
        int maxX = 0;
        int maxY = 0;

        for(int k = 0; k < segments.length; ++k) {
            for(int p = 0; p < segments[k].xs.length; ++p) {
                int x = segments[k].xs[p] & 65535;
                int y = segments[k].ys[p] & 65535;
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
            }
        }

        this.centerX = (minX + maxX) / 2;
        this.centerY = (minY + maxY) / 2;
        // The zoom comes from the settings whatever the entry's size.
        this.zoom = this.midlet.entryZoom;
        this.selected = index;
        this.display.setCurrent(this);
    }

    public final void show(Screen screen, Command command) {
        screen.addCommand(command);
        // Every pushed screen gets Back, which returns to the map.
        screen.addCommand(MobileMap.backCmd);
        screen.setCommandListener(this);
        this.display.setCurrent(screen);
    }

    public final void showList(String title, int[] indices, int count) {
        List list = new List(title, Choice.IMPLICIT);

        for(int k = 0; k < count; ++k) {
            list.append(this.midlet.streets[indices[k]].name, null);
        }

        // The array is kept whole; count only limits what is listed.
        this.listIndices = indices;
        this.show(list, MobileMap.selectCmd);
    }

    public final void showText(String title, String text) {
        this.show(new Form(title, new Item[] {new StringItem(null, text)}), MobileMap.backCmd);
    }

    public void commandAction(Command command, Displayable screen) {
        // The specific commands are tested first; any other command falls through to the TextBox
        // or List branches below.
        if(command == MobileMap.exitCmd) {
            this.midlet.quit();
        } else if(command == MobileMap.backCmd) {
            this.display.setCurrent(this);
        } else if(command == MobileMap.generalCmd) {
            this.showGeneralPlan();
        } else if(command == MobileMap.searchCmd) {
            this.show(new TextBox("Поиск", "", 40, TextField.ANY), MobileMap.selectCmd);
        } else if(command == MobileMap.objectsCmd) {
            this.showList("Объекты", this.midlet.type8Indices, this.midlet.type8Count);
        } else if(command == MobileMap.metroCmd) {
            this.showList("Станции метро", this.midlet.type7Indices, this.midlet.type7Count);
        } else if(command == MobileMap.settingsCmd) {
            ChoiceGroup metro = new ChoiceGroup("Станции метро на карте", Choice.EXCLUSIVE, new String[] {"Нет", "Да"}, null);
            metro.setSelectedIndex(this.midlet.showMetro, true);
            // Each choice's index equals the zoom level it names.
            ChoiceGroup scale = new ChoiceGroup("Масштаб", Choice.EXCLUSIVE, new String[] {"0", "1", "2", "3", "4"}, null);
            scale.setSelectedIndex(this.midlet.entryZoom, true);
            this.show(new Form("Настройки", new Item[] {metro, scale}), MobileMap.saveCmd);
        } else if(command == MobileMap.saveCmd) {
            // saveCmd is only added to the settings form, whose items are the metro choice
            // followed by the zoom choice.
            Form form = (Form)screen;
            this.midlet.showMetro = (byte)((ChoiceGroup)form.get(0)).getSelectedIndex();
            this.midlet.entryZoom = (byte)((ChoiceGroup)form.get(1)).getSelectedIndex();
            this.midlet.saveSettings();
            this.display.setCurrent(this);
        } else if(command == MobileMap.helpCmd) {
            this.showText("Помощь", "Стрелки: сдвиг\n5: ближе\n#: дальше\nМеню: поиск, списки, общий план, настройки");
        } else if(command == MobileMap.aboutCmd) {
            this.showText("О программе", "MobileMap\nОбъектов: " + this.midlet.streets.length);
        } else if(screen instanceof TextBox) {
            String text = MobileMap.toLower(((TextBox)screen).getString());
            int[] found = new int[this.midlet.streets.length];
            int count = 0;

            // Collects the run of consecutive entries that begin with the text, starting at the
            // index findStreet returns.
            for(int index = this.midlet.findStreet(text); index < found.length && this.midlet.streets[index].name.startsWith(text); ++index) {
                found[count++] = index;
            }

            // Empty text counts as no result even though every name starts with it.
            if(count == 0 || text.length() == 0) {
                // After the alert, the display returns to the search box.
                this.display.setCurrent(new Alert("Поиск", "Ничего не найдено", null, AlertType.INFO), screen);
            } else {
                this.showList("Поиск", found, count);
            }
        } else {
            // The list row index is mapped through listIndices to an entry index.
            this.showEntry(this.listIndices[((List)screen).getSelectedIndex()]);
        }
    }
}
